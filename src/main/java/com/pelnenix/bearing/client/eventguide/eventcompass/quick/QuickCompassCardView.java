/*
 * Builds a fresh QuickCompassModel on each refresh, hands it to QuickCompassHelper, and shows the
 * texts that the helper's display mode calls for. Only QUICK_COMPASS mode fills the subtitle and a
 * link. The link is kept in a field so the click listener set in the constructor can follow it.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass.quick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.eventcompass.QuickCompassModel;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The quick compass card of the event guide's home: before the event the days to its start, the
 * day before that it starts tomorrow, during it what is happening now or next (a tap opens a
 * single activity), after it that it is over.
 */
public class QuickCompassCardView extends LinearLayout implements View.OnClickListener {

    /**
     * The link followed on click. It is null unless the last refresh was in QUICK_COMPASS mode,
     * and while it is null a click does nothing.
     */
    private String nxUrl;

    public QuickCompassCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /** Shows the card for this moment. */
    public void refresh() {
        // Loads on the calling thread, because the model's loadWithMore queries the database
        // synchronously.
        QuickCompassModel model = new QuickCompassModel();
        model.loadWithMore(false);
        QuickCompassHelper helper = new QuickCompassHelper(model);
        helper.update();

        CharSequence title = null;
        CharSequence subtitle = null;
        nxUrl = null;
        switch (helper.getDisplayMode()) {
            case DAYS_AWAY:
                title = helper.getDaysAway();
                break;
            case STARTS_TOMORROW:
                title = helper.getStartsTomorrow();
                break;
            case NO_ACTIVITIES:
                title = helper.getNoActivities();
                break;
            case ITS_OVER:
                title = helper.getHasEnded();
                break;
            case QUICK_COMPASS:
                title = helper.getTitle();
                subtitle = helper.getSubtitle();
                nxUrl = helper.getNxUrl();
                break;
            default:
                break;
        }
        // When the mode gives no title, as in the default branch, the whole card is hidden.
        setVisibility(title == null ? GONE : VISIBLE);
        ((TextView) findViewById(R.id.quick_compass_title)).setText(title);
        TextView subtitleView = (TextView) findViewById(R.id.quick_compass_subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Navigation needs a GuideActivity as the context; in any other context the click does
        // nothing.
        if (nxUrl != null && getContext() instanceof GuideActivity) {
            ((GuideActivity) getContext()).handleNavigation(nxUrl, null);
        }
    }
}
