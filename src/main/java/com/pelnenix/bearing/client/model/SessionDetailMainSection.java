/*
 * Holds the data shown in the main section of a session detail screen, built once through the
 * nested Builder and passed between Android components as a Parcelable. The parcel round trip
 * carries the thirteen strings, the four session flags and the schedule action, in one fixed order
 * shared by the parcel constructor and writeToParcel. The callback and the schedule-button flag
 * are never parceled, so an instance recreated from a parcel needs its callback set again and has
 * the button enabled. The reminder, bookmark and action values can be changed after building so
 * the screen can reflect user toggles.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

public class SessionDetailMainSection implements Parcelable{
	private String oid, tableName, sessionName, time, imageUrl, locationName, locationOid;
	private String parentName, parentOid, trackName, trackColor, codeName, iconName;
	private boolean isSubsession, hasSubsessions, hasReminder, isBookmarked;
	private AvailableAction availableScheduleAction;
	/**
	 * Not part of the parcel or the Builder, so it is null after build() or createFromParcel until
	 * setSessionDetailMainCallback is called.
	 */
	private SessionDetailMainCallback callback;
	/**
	 * Defaults to true and is neither built nor parceled, so every new or unparceled instance
	 * starts enabled until setIsScheduleButtonEnabled(false) is called.
	 */
	private boolean isScheduleButtonEnabled = true;
	
	/**
	 * Android uses this creator to rebuild instances, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<SessionDetailMainSection> CREATOR = new Parcelable.Creator<SessionDetailMainSection>() {
		@Override
		public SessionDetailMainSection createFromParcel(Parcel p) {
			return new SessionDetailMainSection(p);
		}

		@Override
		public SessionDetailMainSection[] newArray(int size) {
			return new SessionDetailMainSection[size];
		}
	};
	
	/**
	 * Reads must follow exactly the order in writeToParcel; reading one field out of order would
	 * shift every later value into the wrong field.
	 */
	protected SessionDetailMainSection(Parcel in) {
		oid = in.readString();
		tableName = in.readString();
		sessionName = in.readString();
		time = in.readString();
		imageUrl = in.readString();
		locationName = in.readString();
		locationOid = in.readString();
		parentName = in.readString();
		parentOid = in.readString();
		trackName = in.readString();
		trackColor = in.readString();
		codeName = in.readString();
		iconName = in.readString();
		// Each flag is stored as a byte and any non-zero value means true, so a written 1 reads
		// back as true and 0 as false.
		isSubsession = in.readByte() != 0;
		hasSubsessions = in.readByte() != 0;
		hasReminder = in.readByte() != 0;
		isBookmarked = in.readByte() != 0;
		// A null read passes through the cast as null, while a non-null object that is not an
		// AvailableAction throws ClassCastException.
		availableScheduleAction = AvailableAction.class.cast(in.readSerializable());
	}
	
	/**
	 * Only values held by the Builder are copied; the callback stays null and the schedule button
	 * stays enabled.
	 */
	private SessionDetailMainSection(Builder builder) {
		this.oid = builder.oid;
		this.tableName = builder.tableName;
		this.sessionName = builder.sessionName;
		this.time = builder.time;
		this.imageUrl = builder.imageUrl;
		this.locationName = builder.locationName;
		this.locationOid = builder.locationOid;
		this.parentName = builder.parentName;
		this.parentOid = builder.parentOid;
		this.trackName = builder.trackName;
		this.trackColor = builder.trackColor;
		this.codeName = builder.codeName;
		this.iconName = builder.iconName;
		this.isSubsession = builder.isSubsession;
		this.hasSubsessions = builder.hasSubsessions;
		this.hasReminder = builder.hasReminder;
		this.isBookmarked = builder.isBookmarked;
		this.availableScheduleAction = builder.availableScheduleAction;
	}

	public String getOid() {
		return oid;
	}


	public String getTableName() {
		return tableName;
	}


	public String getSessionName() {
		return sessionName;
	}


	public String getTime() {
		return time;
	}


	public String getImageUrl() {
		return imageUrl;
	}


	public String getLocationName() {
		return locationName;
	}


	public String getLocationOid() {
		return locationOid;
	}


	public String getParentName() {
		return parentName;
	}


	public String getParentOid() {
		return parentOid;
	}


	public String getTrackName() {
		return trackName;
	}

	public String getTrackColor() {
		return trackColor;
	}

	public String getCodeName() {
		return codeName;
	}
	

	public String getIconName() {
		return iconName;
	}
	
	public boolean isSubsession() {
		return isSubsession;
	}
	

	public boolean hasSubsessions() {
		return hasSubsessions;
	}
	

	public boolean hasReminder() {
		return hasReminder;
	}
	
	public void setHasReminder(boolean hasReminder) {
		this.hasReminder = hasReminder;
	}
	
	public boolean isBookmarked() {
		return isBookmarked;
	}
	
	public void setIsBookmarked(boolean isBookmarked) {
		this.isBookmarked = isBookmarked;
	}

	public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
		this.callback = callback;
	}
	
	public void setAvailableScheduleAction(AvailableAction action) {
		this.availableScheduleAction = action;
	}
	
	public AvailableAction getAvailableScheduleAction() {
		return this.availableScheduleAction;
	}
	
	public SessionDetailMainCallback getSessionDetailMainCallback() {
		return this.callback;
	}
	
	public void setIsScheduleButtonEnabled(boolean enableScheduleButton) {
		this.isScheduleButtonEnabled = enableScheduleButton;
	}
	
	public boolean isScheduleButtonEnabled() {
		return this.isScheduleButtonEnabled;
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(oid);
		dest.writeString(tableName);
		dest.writeString(sessionName);
		dest.writeString(time);
		dest.writeString(imageUrl);
		dest.writeString(locationName);
		dest.writeString(locationOid);
		dest.writeString(parentName);
		dest.writeString(parentOid);
		dest.writeString(trackName);
		dest.writeString(trackColor);
		dest.writeString(codeName);
		dest.writeString(iconName);
		// Booleans are written as 1 or 0 to match the non-zero test on the reading side.
		dest.writeByte((byte)(isSubsession ? 1 : 0));
		dest.writeByte((byte)(hasSubsessions ? 1 : 0));
		dest.writeByte((byte)(hasReminder ? 1 : 0));
		dest.writeByte((byte)(isBookmarked ? 1 : 0));
		dest.writeSerializable(availableScheduleAction);
	}

	/**
	 * Unset strings stay null and unset flags stay false.
	 */
	public static class Builder {
		private String oid, tableName, sessionName, time, imageUrl, locationName, locationOid;
		private String parentName, parentOid, trackName, trackColor, codeName, iconName;
		private boolean isSubsession, hasSubsessions, hasReminder, isBookmarked;
		/**
		 * Defaults to NO_AVAILABLE_ACTION so a built section has a non-null action unless a caller
		 * sets null later through setAvailableScheduleAction.
		 */
		private AvailableAction availableScheduleAction = AvailableAction.NO_AVAILABLE_ACTION;
		
		/**
		 * Each call creates a new instance from the builder's current values, so one builder can
		 * produce several sections.
		 */
		public SessionDetailMainSection build() {
			return new SessionDetailMainSection(this);
		}

		/**
		 * Each setter returns this so calls can be chained before build().
		 */
		public Builder oid(String oid) {
			this.oid = oid;
			return this;
		}
		
		public Builder tableName(String tableName) {
			this.tableName = tableName;
			return this;
		}


		public Builder sessionName(String sessionName) {
			this.sessionName = sessionName;
			return this;
		}


		public Builder time(String time) {
			this.time = time;
			return this;
		}


		public Builder imageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}


		public Builder locationName(String locationName) {
			this.locationName = locationName;
			return this;
		}


		public Builder locationOid(String locationOid) {
			this.locationOid = locationOid;
			return this;
		}


		public Builder parentName(String parentName) {
			this.parentName = parentName;
			return this;
		}


		public Builder parentOid(String parentOid) {
			this.parentOid = parentOid;
			return this;
		}


		public Builder trackName(String trackName) {
			this.trackName = trackName;
			return this;
		}

		public Builder trackColor(String trackColor) {
			this.trackColor = trackColor;
			return this;
		}
		
		public Builder codeName(String codeName) {
			this.codeName = codeName;
			return this;
		}
		
		public Builder iconName(String iconName) {
			this.iconName = iconName;
			return this;
		}
		
		public Builder isSubsession(boolean isSubsession) {
			this.isSubsession = isSubsession;
			return this;
		}

		public Builder hasSubsessions(boolean hasSubsessions) {
			this.hasSubsessions = hasSubsessions;
			return this;
		}

		public Builder hasReminder(boolean hasReminder) {
			this.hasReminder = hasReminder;
			return this;
		}
		
		public Builder isBookmarked(boolean isBookmarked) {
			this.isBookmarked = isBookmarked;
			return this;
		}
	}
	
}
