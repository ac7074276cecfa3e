/*
 * Adapts a model of sectioned rows to a ListView: counts and items come straight from the
 * ISectionedModel, and a row is a header exactly when the model gives it header text. getView
 * inflates and fills header rows here and hands every other row to getItemView in the subclass.
 * The two view types let the list recycle header views only for headers. Setting a model redraws
 * the list only after setNotifyDataSetChanged(true), so callers choose whether the swap is shown
 * at once.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.ISectionedModel;

/**
 * List adapter over a sectioned model: it draws header rows itself from a header layout and leaves
 * the other rows to subclasses.
 */
public abstract class SectionedListDataSourceAdapter extends BaseAdapter {

    /** View type of header rows; subclasses number their own types from 1. */
    protected static final int VIEW_TYPE_HEADER = 0;

    private final Context context;
    private final int headerLayout;
    private final int headerTitleId;
    /**
     * Null until a model is set; every method below then treats the list as empty.
     */
    private ISectionedModel sectionedModel;
    /**
     * False by default, so setSectionedModel alone does not redraw the list.
     */
    private boolean notifyDataSetChanged;

    /**
     * @param headerLayout layout of a header row
     * @param headerTitleId id of the TextView in it that shows the header text
     */
    public SectionedListDataSourceAdapter(Context context, int headerLayout, int headerTitleId) {
        this.context = context;
        this.headerLayout = headerLayout;
        this.headerTitleId = headerTitleId;
    }

    protected Context getContext() {
        return context;
    }

    public ISectionedModel getSectionedModel() {
        return sectionedModel;
    }

    /** Shows the rows of the model (none for null); redraws when set to notify. */
    public void setSectionedModel(ISectionedModel sectionedModel) {
        this.sectionedModel = sectionedModel;
        // When this is false the caller must call notifyDataSetChanged itself, or the list keeps
        // showing the rows of the old model.
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    /** Whether a new model redraws the list at once. */
    public void setNotifyDataSetChanged(boolean notifyDataSetChanged) {
        this.notifyDataSetChanged = notifyDataSetChanged;
    }

    /** @return true when the model's row at the position is a section header */
    public boolean isHeader(int position) {
        // The count check keeps a position past the end from reaching the model, so such a
        // position counts as an ordinary row.
        return sectionedModel != null && position < sectionedModel.getCount()
                && sectionedModel.getHeaderStringForPosition(position) != null;
    }

    @Override
    public int getCount() {
        return sectionedModel == null ? 0 : sectionedModel.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than asking the model about a position past its last row.
        return sectionedModel == null || position >= sectionedModel.getCount() ? null : sectionedModel.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable when rows are inserted or removed.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false so the list asks isEnabled for each row, which keeps header rows from
        // being clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public int getViewTypeCount() {
        // One type for headers and one for all other rows, which is why subclasses return 1 for
        // theirs.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isHeader(position)) {
            return getItemView(position, convertView, parent);
        }
        // A recycled view here is always a header view, because getItemViewType keeps headers in
        // their own type.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(headerLayout, parent, false);
        }
        View title = convertView.findViewById(headerTitleId);
        // A header layout whose title id is missing or is not a TextView is still shown, just
        // without its text.
        if (title instanceof TextView) {
            ((TextView) title).setText(sectionedModel.getHeaderStringForPosition(position));
        }
        return convertView;
    }

    /** @return the view of a row that is not a header */
    protected abstract View getItemView(int position, View convertView, ViewGroup parent);
}
