/*
 * Adds the contact columns shared by every kind of person that can be reached: phone numbers, a
 * second website, a compass URL, an account email and a public flag, all as getters and setters
 * over the row's values. Subclasses name the table and oid that notes and shares about the person
 * point at, so social data can follow the right row. fullNameWithSuffix builds a display name from
 * Person's name parts and skips any that are empty.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * A person with contact details: the columns that attendee and contact rows share beyond Person's.
 * Each kind names the row its social data (notes, shares) point at.
 */
public abstract class ContactablePerson extends Person implements IContact {

    public ContactablePerson() {
    }

    public ContactablePerson(Parcel in) {
        super(in);
    }

    /** @return the table that social data about this person point at */
    public abstract String getSocialDataEntityTableName();

    /** @return the oid that social data about this person point at */
    public abstract String getSocialDataEntityOid();

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Extends Person's columns. Every added column is text except is_public, which is a
        // Boolean.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        for (String column : new String[] {"contact_id", "ident", "phone_mobile", "phone_other", "phone_other_type",
                "website2", "compass_url", "custom_fields_search_data"}) {
            toReturn.put(column, String.class);
        }
        toReturn.put("is_public", Boolean.class);
        return toReturn;
    }

    /** @return "First Last, Suffix", leaving out the empty parts */
    public String fullNameWithSuffix() {
        // Joins in two steps so a missing part leaves no stray separator. First "Ada" and last
        // "Lovelace" with suffix "Jr." give "Ada Lovelace, Jr.". With only "Ada" and "Jr." the
        // result is "Ada, Jr.", and with no parts at all it is "".
        String name = TextUtils.join(" ", nonEmpty(getFirstName(), getLastName()));
        return TextUtils.join(", ", nonEmpty(name, getSuffix()));
    }

    /**
     * Keeps the non-empty parts in their order. TextUtils.isEmpty drops both null and "".
     */
    private static java.util.List<String> nonEmpty(String... parts) {
        java.util.List<String> toReturn = new java.util.ArrayList<String>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                toReturn.add(part);
            }
        }
        return toReturn;
    }

    /** @return the oid of the person's contact card on the hub */
    public String getContactId() {
        return getAsString("contact_id");
    }

    /** @return the person's user ident */
    public String getIdent() {
        return getAsString("ident");
    }

    public String getPhoneMobile() {
        return getAsString("phone_mobile");
    }

    public void setPhoneMobile(String phoneMobile) {
        put("phone_mobile", phoneMobile);
    }

    public String getPhoneOther() {
        return getAsString("phone_other");
    }

    public void setPhoneOther(String phoneOther) {
        put("phone_other", phoneOther);
    }

    public String getPhoneOtherType() {
        return getAsString("phone_other_type");
    }

    public void setPhoneOtherType(String phoneOtherType) {
        put("phone_other_type", phoneOtherType);
    }

    public String getWebsite2() {
        return getAsString("website2");
    }

    public void setWebsite2(String website2) {
        put("website2", website2);
    }

    public String getCompassUrl() {
        return getAsString("compass_url");
    }

    public void setCompassUrl(String compassUrl) {
        put("compass_url", compassUrl);
    }

    public String getAccountEmail() {
        return getAsString("account_email");
    }

    public void setAccountEmail(String accountEmail) {
        put("account_email", accountEmail);
    }

    /** @return whether the person shares the details with everyone, or null when unknown */
    public Boolean getIsPublic() {
        return getAsBoolean("is_public");
    }

    public void setIsPublic(Boolean isPublic) {
        put("is_public", isPublic);
    }

    /**
     * A null value, meaning unknown, counts as not public.
     */
    public boolean isPublic() {
        return Boolean.TRUE.equals(getIsPublic());
    }
}
