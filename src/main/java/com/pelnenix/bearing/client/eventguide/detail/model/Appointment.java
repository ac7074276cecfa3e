/*
 * Holds one appointment's display data and passes it between Android components as a Parcelable.
 * Instances come either from the Builder, whose values the private constructor copies, or from a
 * Parcel through CREATOR. writeToParcel and the Parcel constructor must keep the same field order.
 * The invitee state sits in an ObservableField, so data-bound views can react when it is set again
 * after construction.
 */
package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.Date;

public class Appointment implements Parcelable {
    private String name;
    private String location;
    private String description;
    private Date appointmentStartDateTime;
    private Date appointmentEndDateTime;
    private boolean isEditable;
    private String note;
    private boolean isMandatory;
    /**
     * Public and observable so bindings can read and watch it; the other fields have no setters
     * and stay as constructed.
     */
    public ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();

    /**
     * Copies every builder value as it stands; anything the builder never received stays null for
     * objects and false for the flags.
     */
    private Appointment(Builder builder) {
        name = builder.name;
        location = builder.location;
        description = builder.description;
        note = builder.note;
        appointmentStartDateTime = builder.appointmentStartDateTime;
        appointmentEndDateTime = builder.appointmentEndDateTime;
        isEditable = builder.isEditable;
        isMandatory = builder.isMandatory;
        appointmentState.set(builder.appointmentState);
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, then the two flags as bytes
     * (any nonzero byte means true), then the two dates as Serializable, then the state string.
     * Changing the order in one method without the other misaligns every later read.
     */
    public Appointment(Parcel source) {
        name = source.readString();
        location = source.readString();
        description = source.readString();
        note = source.readString();
        isEditable = source.readByte() != 0;
        isMandatory = source.readByte() != 0;
        appointmentStartDateTime = (Date) source.readSerializable();
        appointmentEndDateTime = (Date) source.readSerializable();
        // The state travels as the string from value() and is rebuilt into a State by State.from.
        appointmentState.set(ScheduleItemInvitee.State.from(source.readString()));
    }

    @Override
    public int describeContents() {
        // Zero because nothing written here is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(note);
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (isMandatory ? 1 : 0));
        dest.writeSerializable(appointmentStartDateTime);
        dest.writeSerializable(appointmentEndDateTime);
        dest.writeString(appointmentState.get().value());
    }

    /**
     * Android looks up this static field to rebuild Appointments from a Parcel; newArray only
     * allocates an array of nulls of the requested size.
     */
    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public Date getAppointmentStartDateTime() {
        return appointmentStartDateTime;
    }

    public Date getAppointmentEndDateTime() {
        return appointmentEndDateTime;
    }

    /**
     * Each setter stores its value and returns the same Builder, so calls can be chained before
     * build(). Every build() makes a new Appointment from the current values, so one Builder can
     * produce several.
     */
    public static class Builder {
        private String name;
        private String location;
        private String description;
        boolean isMandatory;
        private Date appointmentStartDateTime;
        private Date appointmentEndDateTime;
        private String note;
        boolean isEditable;
        private ScheduleItemInvitee.State appointmentState;

        public Appointment build() {
            return new Appointment(this);
        }

        public Builder(){}

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder appointmentStartDateTime(Date appointmentStartDateTime) {
            this.appointmentStartDateTime = appointmentStartDateTime;
            return this;
        }

        public Builder appointmentEndDateTime(Date appointmentEndDateTime) {
            this.appointmentEndDateTime = appointmentEndDateTime;
            return this;
        }

        public Builder editable(boolean isEditable) {
            this.isEditable = isEditable;
            return this;
        }

        public Builder mandatory(boolean isMandatory) {
            this.isMandatory = isMandatory;
            return this;
        }

        public Builder appointmentState(ScheduleItemInvitee.State appointmentState) {
            this.appointmentState = appointmentState;
            return this;
        }
    }
}
