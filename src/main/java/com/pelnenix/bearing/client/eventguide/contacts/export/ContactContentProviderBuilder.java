/*
 * Builds a batch of contacts-provider inserts for one contact. The first operation inserts the raw
 * contact under the account. Every other operation is a data row made through data(), which takes
 * the raw contact's id from the result of operation 0 by back reference. The list therefore only
 * works applied whole and in order, with nothing placed before the raw contact insert. Details the
 * contact lacks produce no row, except the name row, which is always written.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Contact;

import java.util.ArrayList;

/**
 * Builds the operations that write one contact into the phone's contacts: a raw contact of the
 * account and a data row for each detail the contact has.
 */
public class ContactContentProviderBuilder {

    /**
     * @param account the account the contact is kept in, or null for the phone's own contacts
     * @param groupRowId the contact group to put the contact in, or a negative number for none
     * @return the operations, to be applied as one batch
     */
    public ArrayList<ContentProviderOperation> generateContentProviderContactOperation(Account account, Contact contact,
            long groupRowId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Must stay at index 0, because every data row's back reference points at this insert's
        // result. With a null account, both account columns are null.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account == null ? null : account.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account == null ? null : account.name)
                .build());

        // Written even when every name part is empty.
        operations.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, contact.fullNameWithSuffix())
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName())
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName())
                .withValue(CommonDataKinds.StructuredName.SUFFIX, contact.getSuffix())
                .build());
        // The work email and the mobile, work and other phones each become their own row when set,
        // typed through DATA2.
        addIfPresent(operations, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS,
                contact.getDisplayEmail(), CommonDataKinds.Email.TYPE_WORK);
        addIfPresent(operations, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER,
                contact.getPhoneMobile(), CommonDataKinds.Phone.TYPE_MOBILE);
        addIfPresent(operations, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER,
                contact.getPhoneWork(), CommonDataKinds.Phone.TYPE_WORK);
        addIfPresent(operations, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER,
                contact.getPhoneOther(), CommonDataKinds.Phone.TYPE_OTHER);
        addIfPresent(operations, CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.URL,
                contact.getWebsite(), CommonDataKinds.Website.TYPE_WORK);
        addIfPresent(operations, CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.URL,
                contact.getWebsite2(), CommonDataKinds.Website.TYPE_OTHER);
        // A type of -1 makes addIfPresent skip the type column, since notes have none.
        addIfPresent(operations, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE,
                contact.getBio(), -1);
        // One row is written if either part is present; the missing part is written as given,
        // empty or null.
        if (!TextUtils.isEmpty(contact.getOrganizationName()) || !TextUtils.isEmpty(contact.getJobTitle())) {
            operations.add(data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, contact.getOrganizationName())
                    .withValue(CommonDataKinds.Organization.TITLE, contact.getJobTitle())
                    .withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }
        // State and zip code alone add no address row, and neither does address2 alone.
        if (!TextUtils.isEmpty(contact.getAddress()) || !TextUtils.isEmpty(contact.getCity())
                || !TextUtils.isEmpty(contact.getCountry())) {
            String street = contact.getAddress();
            if (!TextUtils.isEmpty(contact.getAddress2())) {
                // Example: address "1 Main St" and address2 "Suite 4" give the street "1 Main
                // St\nSuite 4"; with no address, the street is just "Suite 4".
                street = TextUtils.isEmpty(street) ? contact.getAddress2() : street + "\n" + contact.getAddress2();
            }
            operations.add(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.STREET, street)
                    .withValue(CommonDataKinds.StructuredPostal.CITY, contact.getCity())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, contact.getState())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, contact.getZipcode())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, contact.getCountry())
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .build());
        }
        // Zero is a valid group row id; only a negative value leaves the contact out of every
        // group.
        if (groupRowId >= 0) {
            operations.add(data(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupRowId)
                    .build());
        }
        // Holds at least 2 operations (the raw contact and the name) and at most 12: those two
        // plus email, three phones, two websites, note, organization, address and group.
        return operations;
    }

    /** @return an insert of a data row of the raw contact inserted first in the batch */
    private static ContentProviderOperation.Builder data(String mimeType) {
        // A back reference to result 0, the raw contact insert, supplies RAW_CONTACT_ID.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    /** Adds a data row holding the value, of the type (none when negative), unless it is empty. */
    private static void addIfPresent(ArrayList<ContentProviderOperation> operations, String mimeType, String column,
            String value, int type) {
        // Empty or null values add nothing.
        if (!TextUtils.isEmpty(value)) {
            ContentProviderOperation.Builder builder = data(mimeType).withValue(column, value);
            if (type >= 0) {
                // DATA2 is the type column of the email, phone and website kinds.
                builder.withValue(ContactsContract.Data.DATA2, type);
            }
            operations.add(builder.build());
        }
    }
}
