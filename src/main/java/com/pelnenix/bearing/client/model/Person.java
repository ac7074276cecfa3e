/*
 * Represents a people row whose text columns cover name, job, contact details and postal address.
 * Each column has a getter, and most have a setter that changes only the in-memory values until
 * the row is saved. Subclasses inherit these columns through propertyNamesAndTypes. The Parcel
 * constructor lets the row pass between Android components through SyncObject's parcelling.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;

import java.util.LinkedHashMap;

/**
 * A person of the event (a presenter, for one), a row of the people table; also the base of the
 * attendee and contact rows, which share its name, job and address columns.
 */
@DatabaseTable(tableName = "people")
public class Person extends SyncObject implements IAddress {

    /**
     * Declared explicitly because the Parcel constructor would otherwise remove the default one.
     * The finders and ObjectJSONSerializer create rows with newInstance and need it.
     */
    public Person() {
    }

    /**
     * Restores the values written by SyncObject.writeToParcel.
     */
    public Person(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Every added column is text and follows the base columns; subclasses call this and add
        // their own.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        for (String column : new String[] {"first_name", "last_name", "suffix", "display_name", "job_title",
                "organization_name", "bio", "display_email", "phone_work", "website", "twitter_url", "avatar_url", "address",
                "address2", "city", "state", "zipcode", "country"}) {
            toReturn.put(column, String.class);
        }
        return toReturn;
    }

    /** @return the job title */
    public String getTitle() {
        // A second name for getJobTitle, so setJobTitle changes what it returns.
        return getJobTitle();
    }

    /** @return the organization's name */
    public String getOrganization() {
        // A second name for getOrganizationName, so setOrganizationName changes what it returns.
        return getOrganizationName();
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public void setFirstName(String firstName) {
        // Putting null stores an explicit null, which a later save or update writes as NULL.
        put("first_name", firstName);
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public void setLastName(String lastName) {
        put("last_name", lastName);
    }

    public String getSuffix() {
        return getAsString("suffix");
    }

    public void setSuffix(String suffix) {
        put("suffix", suffix);
    }

    public String getJobTitle() {
        return getAsString("job_title");
    }

    public void setJobTitle(String jobTitle) {
        put("job_title", jobTitle);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public void setOrganizationName(String organizationName) {
        put("organization_name", organizationName);
    }

    public String getBio() {
        return getAsString("bio");
    }

    public void setBio(String bio) {
        put("bio", bio);
    }

    public String getDisplayEmail() {
        return getAsString("display_email");
    }

    public void setDisplayEmail(String displayEmail) {
        put("display_email", displayEmail);
    }

    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    public void setPhoneWork(String phoneWork) {
        put("phone_work", phoneWork);
    }

    public String getWebsite() {
        return getAsString("website");
    }

    public void setWebsite(String website) {
        put("website", website);
    }

    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public void setTwitterUrl(String twitterUrl) {
        put("twitter_url", twitterUrl);
    }

    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }

    public void setAvatarUrl(String avatarUrl) {
        put("avatar_url", avatarUrl);
    }

    @Override
    public String getAddress() {
        return getAsString("address");
    }

    public void setAddress(String address) {
        put("address", address);
    }

    @Override
    public String getAddress2() {
        return getAsString("address2");
    }

    public void setAddress2(String address2) {
        put("address2", address2);
    }

    @Override
    public String getCity() {
        return getAsString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    @Override
    public String getState() {
        return getAsString("state");
    }

    @Override
    public String getZipcode() {
        return getAsString("zipcode");
    }

    /**
     * Zip codes are declared as text, so leading zeros survive.
     */
    public void setZipcode(String zipcode) {
        put("zipcode", zipcode);
    }

    @Override
    public String getCountry() {
        return getAsString("country");
    }

    public void setCountry(String country) {
        put("country", country);
    }
}
