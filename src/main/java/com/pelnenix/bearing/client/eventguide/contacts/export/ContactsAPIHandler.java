package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsAPIHandler
{
    public static final String TAG = ContactsAPIHandler.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_CONTACTS_EXPORT;

    /*
        Returns a list of accounts present on the device with type "com.google" if available,
        otherwise, returns an array containing local phone account
     */
    public Account[] getAccounts()
    {
        AccountManager accountManager = AccountManager.get(ApplicationDelegate.getContext());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length == 0)
        {
            Account account = new Account(ApplicationDelegate.getContext().getString(R.string.contacts_my_contacts_export_action_message), "phone");
            accounts = new Account[] { account };
        }

        return accounts;
    }

    /*  Export a list of oids from the contacts page
     *  @param Context context: Current context of application
     *  @param Account account:  Account on device.  (Local device if there are no google accounts to access)
     *  @param String [oids: A list of oids to export.  Will query the contact table to pull info from given oid's
     *              Will skip a nonexistant or invalid oid
     *  @return:  A list of ContentProviderResult's, one result per applied operation, or null on failure
     *  If exports encounters an exception, it breaks out of the loop and quits the export
     */
    public List<Object> exportContacts(Context context, Account account, String... oids)
    {
        // The placeholders line up one-to-one with oids, so the oids array doubles as the
        // selection args; an oid with no matching row is simply absent from the result.
        List<Contact> contacts = (List<Contact>) SyncObject.findByCriteria(Contact.class, generateCriteriaFromArray("oid", oids).toString(), oids);
        ContactContentProviderBuilder providerBuilder = new ContactContentProviderBuilder();

        // A negative id means no group could be found or made, which happens when account is null;
        // contacts still export, just without group membership.
        long groupRowID = generateContactGroup(context, account, providerBuilder);

        if (groupRowID < 0)
        {
            CCLogger.warn(TAG, "exportContacts: failed to generate group id.  Contact will not export a group.");
        }

        // A fresh builder per export keeps state left by the group lookup out of the contact
        // operations.
        providerBuilder = new ContactContentProviderBuilder();
        List<Object> result = new ArrayList<Object>();
        for (Contact contact : contacts)
        {
            ArrayList<ContentProviderOperation> operation = providerBuilder.generateContentProviderContactOperation(account, contact, groupRowID);
            try
            {
                // Each contact is applied as its own batch, so contacts written before a failure
                // stay in the provider even though the method returns null.
                ContentProviderResult[] resultArray = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operation);
                result.addAll(Arrays.asList(resultArray));
            }
            catch (RemoteException|OperationApplicationException e)
            {
                String errorMessage = String.format("Encountered exception while exporting contacts. contact count = %s. Error message = %s", contacts.size(), e.getMessage());
                CCLogger.error(TAG, "exportContacts", errorMessage, e);
                ErrorTracker.logSilentException(this.getClass(), new Exception(errorMessage, e));
                // Any failure discards the results gathered so far and stops the loop; callers see
                // null, never a partial list.
                result = null;
                break;
            }
            catch(Exception e)
            {
                CCLogger.error(TAG, "exportContacts", String.format("Error exporting contact. context = %s, account = %s, oids = %s, contact = %s. Error message = %s",
                                                                     context, account, Arrays.toString(oids), contact, e.getLocalizedMessage()), e);
                // Lists each operation of the failing batch with its index so the bad step can be
                // located in the log.
                int i = 0;
                for (ContentProviderOperation contentProviderOperation : operation)
                {
                    CCLogger.error(TAG, "exportContacts", String.format("i = %s, operation = %s", i, contentProviderOperation));
                    i++;
                }

                ErrorTracker.logSilentException(this.getClass(), e);
                result = null;
                break;
            }
        }
        return result;
    }

    /*
        Looks up the contact group id for the account, creating the group if it does not exist
        @param context
        @Param account
        @param providerBuilder
        @return long group id
     */
    private long generateContactGroup(Context context, Account account, ContactContentProviderBuilder providerBuilder)
    {
        long groupRowID = getGroupId(context, account);
        // Only creates a group when an account exists; getGroupId already returns -1 for a null
        // account.
        if (groupRowID < 0  && account != null)
        {
            groupRowID = createContactGroup(context, account);
        }
        return groupRowID;
    }

    /* Query the Contacts Group Contentprovider
     * @param Context context: Current context of application
     * @param Account account:  Account on device.  (Local device if there are no google accounts to access)
     * @return long containing group id or -1 if there is no group found
     */
    private long getGroupId(Context context, Account account)
    {
        long rowID = -1;
        if (account == null)
        {
            return rowID;
        }

        String groupName = buildGroupName();
        StringBuilder criteria = generateCriteriaForGroup(account);
        // The selection args must stay in the order of the placeholders built by
        // generateCriteriaForGroup: title, account name, account type.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID}, criteria.toString(), new String[]{groupName, account.name, account.type}, null);
        try
        {
            if (cursor == null || cursor.getCount() <= 0)
            {
                return -1;
            }

            // If several groups match, only the first row is used.
            cursor.moveToFirst();
            rowID = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return rowID;
    }

    /*  Create a contact group tied to a given account
     *  @param Context context: Current context of application
     *  @param Account account:  Account on device.  (Local device if there are no google accounts to access)
     *        Account can't be null
     *  @return:  returns the row id of the created group
     */
    long createContactGroup(Context context, Account account)
    {
        ContentValues groupValues = new ContentValues();
        groupValues.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
        groupValues.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
        groupValues.put(ContactsContract.Groups.TITLE, buildGroupName());

        // The returned uri ends in the new row id, which parseId extracts.
        Uri result = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, groupValues);
        return ContentUris.parseId(result);
    }

    /* build group name utility method
     *  @return String group name taken from the selected event, or empty if there is none
     */
    private String buildGroupName()
    {
        // With no selected event the title is empty, so lookups and creation all use the same
        // blank title rather than failing.
        String groupName = "";
        Event event = Event.getSelectedEvent();
        if (event != null)
        {
            groupName = event.getName();
        }
        return groupName;
    }

    //generate criteria
    //@param Account account:  user's account
    //@return StringBuilder with criteria for the group.
    private StringBuilder generateCriteriaForGroup(Account account)
    {
        final StringBuilder criteria = new StringBuilder(ContactsContract.Groups.TITLE);
        criteria.append(" = ? and ");
        criteria.append(" ").append(ContactsContract.Groups.DELETED);
        // Groups marked deleted but not yet purged are skipped so a fresh group is created instead
        // of reusing one.
        criteria.append(" = 0 and ");
        criteria.append(ContactsContract.Groups.ACCOUNT_NAME);
        criteria.append(" = ? and ");
        criteria.append(ContactsContract.Groups.ACCOUNT_TYPE);
        criteria.append(" = ?");

        //the group name, account name and account type are passed as selection args in getGroupId()

        return criteria;
    }
    //utility method to combine array of String's into 1 string with a set of question marks at the end
    private StringBuilder generateCriteriaFromArray(String column, String[] givenArray)
    {
        StringBuilder result = new StringBuilder(column + " in (");
        for (int i = 0; i < givenArray.length; i++)
        {
            result.append("?,");
        }
        // Drops the trailing comma, so three values give "oid in (?,?,?)". With an empty array
        // this removes the space before the paren instead, giving "oid in(" + ")", which matches
        // no rows; callers should pass at least one value.
        result.deleteCharAt(result.toString().length()-1);
        result.append(")");
        return result;
    }

    private List<Long> filterEmailCursorByGroup(Context context, String[] contactIds, long groupRowId)
    {
        List<Long> toReturn = new ArrayList<>();

        //when checking for the email within the groups content provider, we are looking for
        //output of the relationship.  The groups talbe is a join table only, and to retrieve
        //the email within it, we go through the data table.  To verify that an email exists
        //within a group, we want to use the  contact_id of the email and verify that the contact
        //exists within the group table
        //
        //insert into data
        //(contact_id, mimetype, data1)
        //values
        //(111, 'vnd.android.cursor.item/group_membership', id of group)
        Uri contentDataUri = ContactsContract.Data.CONTENT_URI;;
        String [] projectionArray= new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID};

        StringBuilder criteria = generateCriteriaFromArray(ContactsContract.Data.CONTACT_ID, contactIds);
        // The group id is appended as a literal, so the contact ids are the only selection args
        // and they must match the placeholders from generateCriteriaFromArray in number and order.
        criteria.append(" and ").append(ContactsContract.Data.DATA1).append(" = ").append(groupRowId);
        // Restricts data rows to group memberships, whose data1 holds the group row id.
        criteria.append(" and ").append(ContactsContract.Data.MIMETYPE).append(" = '").append(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).append("'");

        Cursor groupQuery = context.getContentResolver().query(contentDataUri, projectionArray, criteria.toString(), contactIds, null);

        toReturn.addAll(contactIdsFromQuery(groupQuery));
        // The cursor is closed only after the ids are copied out; a null cursor from the query
        // would throw here.
        groupQuery.close();

        return toReturn;
    }

    private List<Long> contactIdsFromQuery(Cursor groupQuery)
    {
        List<Long> toReturn = new ArrayList<>();
        // An empty cursor yields an empty list, since moveToFirst would otherwise read an invalid
        // row.
        if (groupQuery.getCount() > 0)
        {

            int contactIndex = groupQuery.getColumnIndex(ContactsContract.Data.CONTACT_ID);

            groupQuery.moveToFirst();
            do
            {
                long result = groupQuery.getLong(contactIndex);

                toReturn.add(result);

            }while (groupQuery.moveToNext());
        }

        return toReturn;
    }

    /**
     * Contacts with a null or empty display email are left out, so the result can be shorter than
     * the input and may be empty.
     */
    private String[] getEmails(List<Contact> contacts)
    {
        ArrayList<String> emails = new ArrayList<>();
        for (Contact contact : contacts)
        {
            String email = contact.getDisplayEmail();
            if (!StringUtility.isNullOrEmpty(email))
            {
                emails.add(email);
            }
        }

        String [] toReturn = new String[emails.size()];
        if (toReturn.length == 0)
        {
            CCLogger.warn(TAG, "getEmails: could not generate contact emails from contact list");
        }

        // The array is sized exactly, so toArray fills and returns it directly.
        return emails.toArray(toReturn);
    }

    /*
        Search system contacts list to see if contact in contacts list is already present
        @param String oid list
        @return List of oids of duplicates
     */
    public List<String> getDuplicateContacts(Context context, Account account, String ...oids)
    {
        List<String> duplicates = new ArrayList<>();
        List<Contact> contacts = (List<Contact>) SyncObject.findByCriteria(Contact.class, generateCriteriaFromArray("oid", oids).toString(), oids);
        ContactContentProviderBuilder providerBuilder = new ContactContentProviderBuilder();
        // Finding or creating the group here means only contacts already in this event's group
        // count as duplicates.
        long groupRowID = generateContactGroup(context, account, providerBuilder);

        if (groupRowID < 0)
        {
            CCLogger.warn(TAG, "exportContacts: failed to generate group id.  Contact will not export a group.");
        }

        String [] emails = getEmails(contacts);

        // Returning early avoids building an "in" clause with no placeholders.
        if (emails.length == 0)
        {
            return duplicates;
        }

        StringBuilder criteria = generateCriteriaFromArray(ContactsContract.CommonDataKinds.Email.ADDRESS, emails);

        String[] projectionArray= new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS };


        Cursor result = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projectionArray, criteria.toString(), emails, null);
        // Duplicates require two checks: the email must exist in the device contacts, and the
        // owning contact must be a member of the event group.
        if (result.getCount() > 0)
        {
            List<Long> rawContactIds = contactIdsFromQuery(result);
            String [] rawContactIdStrings = new String [rawContactIds.size()];
            for (int i = 0; i < rawContactIds.size(); i++)
            {
                rawContactIdStrings[i] = String.valueOf(rawContactIds.get(i));
            }

            // With a negative group id no membership row will match, so nothing is reported as a
            // duplicate.
            List<Long> contactIds = filterEmailCursorByGroup(context, rawContactIdStrings, groupRowID);
            int emailColumnIndex = result.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
            int contactIdColumnIndex = result.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);

            result.moveToFirst();
            List<String> duplicateEmails = new ArrayList<>();
            // The same cursor is walked a second time; contactIdsFromQuery left it at the end, so
            // it is rewound first.
            do
            {
                long rawContactId = result.getLong(contactIdColumnIndex);
                if (contactIds.contains(rawContactId))
                {
                    String email = result.getString(emailColumnIndex);
                    duplicateEmails.add(email);
                }
            }while(result.moveToNext());

            // The cursor is closed here once the emails are read; an empty result is closed below.
            result.close();

            for (Contact contact : contacts)
            {
                String email = contact.getDisplayEmail();
                // Matching is by exact email string, so every contact sharing a duplicate email is
                // reported, and differences in case are not treated as equal.
                if (duplicateEmails.contains(email))
                {
                    duplicates.add(contact.getOid());
                }
            }
        }
        else
        {
            result.close();
        }

        return  duplicates;
    }
}
