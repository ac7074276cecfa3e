/*
 * Models a sponsorship level stored in the sponsorship_levels table with a name and a position,
 * kept in the SyncObject value store. The property map extends the parent's columns and drives
 * both propertyNames and propertyType. Parceling is handled by the SyncObject constructor and the
 * CREATOR.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "sponsorship_levels")
public class SponsorshipLevel extends SyncObject implements Parcelable {

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// The parent's columns come first and LinkedHashMap keeps insertion order, so name and
		// position follow them.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("name", String.class);
		toReturn.put("position", Integer.class);
		return toReturn;
	}

	@Override
	public Set<String> propertyNames() {
		// Builds the whole map again on each call, as does propertyType.
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<? extends Object> propertyType(String columnName) {
		// Returns null for a column that is neither a parent column nor name or position.
		return propertyNamesAndTypes().get(columnName);
	}

	public String getName() {
		return getAsString("name");
	}

	public void setName(String name) {
		this.put("name", name);
	}

	public int getPosition(){
		return getAsInteger("position");
	}

	public void setPosition(Integer position) {
		this.put("position", position);
	}

	public static final Parcelable.Creator<SponsorshipLevel> CREATOR = new Parcelable.Creator<SponsorshipLevel>() {
		@Override
		public SponsorshipLevel createFromParcel(Parcel p) {
			return new SponsorshipLevel(p);
		}

		@Override
		public SponsorshipLevel[] newArray(int size) {
			return new SponsorshipLevel[size];
		}
	};

	public SponsorshipLevel() {
		super();
	}

	public SponsorshipLevel(Parcel in) {
		// The parcel's contents are read entirely by SyncObject; this class adds no fields of its
		// own.
		super(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	
}
