package com.pelnenix.bearing.client.global.model.list;

/**
 * A list model whose rows are split into sections under header rows.
 */
public interface ISectionedModel extends IModel {

    /**
     * @return the header text when the row at the position is a section header, otherwise null
     */
    String getHeaderStringForPosition(int position);
}
