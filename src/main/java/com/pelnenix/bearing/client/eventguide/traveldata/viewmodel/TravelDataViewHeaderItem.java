/*
 * Immutable value object for the icon and date that head one booking. Instances are built only
 * through the Builder, which copies its fields into the constructor.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.viewmodel;

import java.util.Calendar;

/**
 * The header of a travel booking: its icon and its date.
 */
public class TravelDataViewHeaderItem {

    private final int icon;
    private final Calendar date;

    /**
     * Private, so headers can only be made with Builder.build.
     */
    private TravelDataViewHeaderItem(Builder builder) {
        this.icon = builder.icon;
        this.date = builder.date;
    }

    /** @return the drawable resource of the icon */
    public int getIcon() {
        return icon;
    }

    /** @return the date of the booking, or null when it has none */
    public Calendar getDate() {
        return date;
    }

    /**
     * Builds a header.
     */
    public static class Builder {
        /**
         * An icon never set stays 0 and a date never set stays null, which the activity shows as a
         * blank title.
         */
        private int icon;
        private Calendar date;

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder date(Calendar date) {
            this.date = date;
            return this;
        }

        public TravelDataViewHeaderItem build() {
            return new TravelDataViewHeaderItem(this);
        }
    }
}
