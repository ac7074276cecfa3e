/*
 * Keeps an ordered list of Position entries, each pairing an int value with an int type (0 data, 1
 * header, 2 object, 3 placeholder), and counts data and header entries separately. The add methods
 * append entries, and the query methods read them back by list index. The parcel constructor
 * restores the state written by writeToParcel. The mutex is only handed out for callers to
 * synchronize on; this class never locks it.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.list.position.Position;

import java.util.ArrayList;
import java.util.List;

public class PositionTracker implements Parcelable {

    private List<Position> positions = new ArrayList<Position>();
    private final Object mutex = new Object();

    private int dataCount;
    private int headerCount;

    public static final Creator<PositionTracker> CREATOR = new Creator<PositionTracker>(){
        @Override
        public PositionTracker createFromParcel(Parcel in) {
            return new PositionTracker(in);
        }

        @Override
        public PositionTracker[] newArray(int size) {
            return new PositionTracker[size];
        }
    };

    public PositionTracker() {}

    /**
     * Reads in the same order writeToParcel writes: dataCount, headerCount, then the list;
     * changing either order breaks the round trip.
     */
    public PositionTracker(final Parcel in) {
        dataCount = in.readInt();
        headerCount = in.readInt();
        in.readList(positions, getClass().getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(dataCount);
        out.writeInt(headerCount);
        out.writeList(positions);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Object getMutex() { return mutex; }

    // Position types: 0 = data, 1 = header, 2 = object, 3 = place holder
    public void addData(int val) {
        // Only data and header entries are counted; after addData, addHeader and addPlaceHolder,
        // size() is 3 while each count is 1.
        dataCount++;
        positions.add(new Position(val, 0));
    }

    public void addHeader(int val) {
        headerCount++;
        positions.add(new Position(val, 1));
    }

    public void addPlaceHolder(int val) {
        positions.add(new Position(val, 3));
    }

    public boolean isObject(int pos) {
        return 2 == positions.get(pos).getType();
    }

    public boolean isData(int pos) {
        return 0 == positions.get(pos).getType();
    }

    public boolean isHeader(int pos) {
        return 1 == positions.get(pos).getType();
    }

    public boolean isPlaceHolder(int pos) {
        return 3 == positions.get(pos).getType();
    }

    public int get(int pos) {
        // An index at or past the end gives -1 instead of reaching the list.
        if(positions.size() <= pos) { return -1; }

        return positions.get(pos).get();
    }

    public int getHeaderPositionAt(int pos) {
        if(positions.size() <= pos) { return -1; }

        int headerPos = -1;

        Position p = positions.get(pos);
        // Only header entries yield their value; any other type gives -1.
        if (isHeader(pos)) {
            headerPos = p.get();
        }

        return headerPos;
    }

    public Object getObjectAt(int pos) {
        // Past the end this returns a boxed -1; an in-range non-object entry gives null.
        if(positions.size() <= pos) { return -1; }

        Object obj = null;

        Position p = positions.get(pos);
        if (isObject(pos)) {
            obj = p.value();
        }

        return obj;
    }

    public Integer getPlaceHolderEnumAt(int pos) {
        // Delegates to get, so the stored value comes back whatever the entry's type.
        return get(pos);
    }

    public int size() { return positions.size(); }

    public int getHeaderCount() {
        return headerCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void clear() {
        // Counts reset with the list so they keep matching the entries added since.
        dataCount = 0;
        headerCount = 0;
        positions.clear();
    }
}
