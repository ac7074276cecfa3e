/*
 * Holds an immutable pair of a row's value and type, and can pass through a Parcel. writeToParcel
 * writes the value and then the type. CREATOR reads them back in the same order into the
 * constructor, so the two methods must stay in step.
 */
package com.pelnenix.bearing.client.eventguide.list.position;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a {@link com.pelnenix.bearing.client.eventguide.list.PositionTracker}: a value (the
 * data index, header index or place holder code) and the row's type.
 */
public class Position implements Parcelable {

    private final int value;
    private final int type;

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt is the value and the
            // second is the type.
            return new Position(in.readInt(), in.readInt());
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    public Position(int value, int type) {
        this.value = value;
        this.type = type;
    }

    /** @return the row type: 0 = data, 1 = header, 2 = object, 3 = place holder */
    public int getType() {
        return type;
    }

    public int get() {
        return value;
    }

    /** @return the value as an object */
    public Object value() {
        // Autoboxes the int into an Integer.
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(value);
        out.writeInt(type);
    }
}
