/*
 * Feeds a ViewPager with one fragment per date from an EventDatesModel. Each page is built by
 * instantiating the given fragment class, with its date passed as a "yyyy-MM-dd" string under
 * "selectedDate". The adapter registers itself as the model's delegate and calls
 * notifyDataSetChanged when a load finishes or fails. Because getItemPosition always answers
 * POSITION_NONE, every page is then rebuilt. As the pager's page-change listener it mainly stops
 * ancestors from stealing touches while the user drags, and it titles pages in the time zone given
 * to setTimeZone. Page state is neither saved nor restored.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SchedulePageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, IModelDelegate {
    private static final String TAG = SchedulePageAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    // ========================================== DATA ==========================================
    private final ViewPager _viewPager;
    private final Context _context;
    private Class<? extends Fragment> _clazz;
    private EventDatesModel _model;
    private TimeZone timeZone;
    /**
     * Formats each page's date argument; Locale.US keeps the digits in Western form whatever the
     * device locale, and its time zone is set in setTimeZone.
     */
    private final SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    // ========================================== CTOR ==========================================
    public SchedulePageAdapter(Fragment fragment, ViewPager pager, Class<? extends Fragment> clazz,
                               EventDatesModel model, int currentItem) {
        // The child fragment manager makes the page fragments children of the host fragment rather
        // than of the activity.
        super(fragment.getChildFragmentManager());
        _context = fragment.getActivity();
        _viewPager = pager;
        _clazz = clazz;
        // Registering here means model load callbacks reach this adapter from construction on.
        setModel(model);
        if (DEBUG) {
            // At this point the pager may not yet hold this adapter, so the title comes from
            // whatever adapter is attached, or "NO page title" if none is.
            CCLogger.log(String.format("%s.setupView - after - currentItem : %s, pageTitle : %s", TAG, currentItem, _viewPager.getAdapter() == null ? "NO page title" : _viewPager.getAdapter().getPageTitle(currentItem)));
        }
    }

    /**
     * The stored zone is used only for page titles; the argument formatter takes the selected
     * event's zone from Event rather than this parameter.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        selectedDateFormat.setTimeZone(Event.getSelectedEventTimeZone());
    }

    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // Recounts the pages and, since getItemPosition answers POSITION_NONE, recreates every
        // visible page with the newly loaded dates.
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
        // A failed load also refreshes, so the page count follows whatever the model reports after
        // failing.
        notifyDataSetChanged();
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
    }

    @Override
    public void modelDidChange(IModel model) {
    }

    // ========================================== METHODS ==========================================
    public void setModel(EventDatesModel model) {
        // The previous model is detached only when a different one comes in; passing null detaches
        // it and leaves the adapter with zero pages.
        if (_model != null && _model != model) {
            _model.removeDelegate(this);
        }
        _model = model;
        if (_model != null ) {
            _model.addDelegate(this);
        }
    }

    /**
     * The date must be non-null, because SimpleDateFormat.format rejects null.
     */
    private Bundle getArguments(Date date) {
        Bundle args = new Bundle();
        args.putString("selectedDate", selectedDateFormat.format(date));

        return args;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (DEBUG) {
            CCLogger.log(String.format("%s.startUpdate - container : %s", TAG, container));
        }
        super.startUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (DEBUG) {
            CCLogger.log(String.format("%s.instantiateItem - container : %s, position : %s", TAG, container, position));
        }
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(int position) {
        // Assumes every model item is a Date; position runs from 0 to getCount() - 1.
        Date date = (Date) _model.getItem(position);
        if (DEBUG) {
            CCLogger.log(String.format("%s.getItem - position : %s, date : %s", TAG, position, date));
        }
        // Fragment.instantiate creates the class by name, so the fragment class needs a public
        // no-argument constructor.
        Fragment fragment = Fragment.instantiate(_context, _clazz.getName(), getArguments(date));
        return fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (DEBUG) {
            CCLogger.log(String.format("%s.finishUpdate - container : %s", TAG, container));
        }
        super.finishUpdate(container);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (DEBUG) {
            CCLogger.log(String.format("%s.destroyItem - container : %s, position : %s, object : %s", TAG, container, position, object));
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        boolean result = super.isViewFromObject(view, object);
        if (DEBUG) {
            CCLogger.log(String.format("%s.isViewFromObject - view : %s, fragment : %s, super.isViewFromObject(view, object) : %s", TAG, view, object, result));
        }
        return super.isViewFromObject(view, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (DEBUG) {
            CCLogger.log(String.format("%s.setPrimaryItem - container : %s, position : %s, object : %s", TAG, container, position, object));
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Parcelable saveState() {
        if (DEBUG) {
            CCLogger.log(String.format("%s.saveState : DO NOTHING", TAG));
        }
        // Returning null means FragmentStatePagerAdapter keeps no saved fragment states, and
        // restoreState does not call super, so after recreation each page is rebuilt from the
        // model.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (DEBUG) {
            CCLogger.log(String.format("%s.restoreState - state : %s, loader : %s", TAG, state, loader));
        }
    }

    @Override
    public int getCount() {
        // With no model the pager shows zero pages instead of failing.
        return _model == null ? 0 : _model.getCount();
    }

    // ========================================== ViewPager.OnPageChangeListener ==========================================
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (DEBUG) {
            CCLogger.log(String.format("%s.onPageScrolled date : %s - position : %s, positionOffset : %s, positionOffsetPixels : %s", TAG, _model.getItem(position), position, positionOffset, positionOffsetPixels));
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (DEBUG) {
            CCLogger.log(String.format("%s.onPageSelected date : %s - position : %s", TAG, _model.getItem(position), position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        String s = state == ViewPager.SCROLL_STATE_DRAGGING ? "SCROLL_STATE_DRAGGING" : state == ViewPager.SCROLL_STATE_IDLE ? "SCROLL_STATE_IDLE" : state == ViewPager.SCROLL_STATE_SETTLING ? "SCROLL_STATE_SETTLING" : "undefined";
        if (DEBUG) {
            CCLogger.log(String.format("%s.onPageScrollStateChanged state : %s : %s", TAG, state, s));
        }
        // While dragging, the direct parent is told not to intercept touches, so horizontal swipes
        // stay with the pager; the parent must be a ViewGroup or the cast throws.
        if (ViewPager.SCROLL_STATE_DRAGGING == state) {
            // Disable any ancestor from intercepting touch events during the dragging state
            ViewGroup parent = (ViewGroup) _viewPager.getParent();
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public int getItemPosition(Object item) {
        // The inherited answer is only logged; the method always returns POSITION_NONE below.
        int position = super.getItemPosition(item);

        if (DEBUG) {
            CCLogger.log(String.format("getItemPosition - super.position : %s ", position == POSITION_NONE ? "POSITION_NONE" : position == POSITION_UNCHANGED ? "POSITION_UNCHANGED" : String.valueOf(position)));
        }
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, so pages show the current model's dates after a reload.
        return POSITION_NONE;
    }

    // ========================================== etc ==========================================
    @Override
    public CharSequence getPageTitle(int position) {
        // This formatter comes from DateUtility rather than being created here, so setting its
        // time zone changes it for any other code that uses it.
        SimpleDateFormat formatter = DateUtility.PATTERN_EVENT_DATES_HEADER;
        formatter.setTimeZone(timeZone);
        String name = formatter.format(_model.getItem(position));

        return name;
    }
}
