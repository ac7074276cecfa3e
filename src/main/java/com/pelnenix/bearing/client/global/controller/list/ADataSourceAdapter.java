/*
 * Base BaseAdapter that reads its row count and items from an IModel; setModel swaps the model and
 * refreshes the list.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.model.list.IModel;

/**
 * List adapter whose rows are the rows of a model; subclasses draw them in getView.
 */
public abstract class ADataSourceAdapter extends BaseAdapter {

    private IModel model;

    public ADataSourceAdapter() {
        super();
    }

    public IModel getModel() {
        return model;
    }

    /** Shows the rows of the model (none for null). */
    public void setModel(IModel model) {
        this.model = model;
        // Notifies the list so it redraws with the new model's rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null model gives zero rows.
        return model == null ? 0 : model.getCount();
    }

    @Override
    public Object getItem(int position) {
        return model == null ? null : model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with a row when the model changes.
        return position;
    }
}
