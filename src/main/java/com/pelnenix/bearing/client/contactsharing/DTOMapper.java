package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn hub attendee data or contact JSON into local Contact objects.
 */
public class DTOMapper
{
    private static final String TAG = DTOMapper.class.getSimpleName();
    public static final boolean DEBUG =  DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * This method will convert the attendee to a contact
     * @param contact - the attendee that will become a contact.
     */
    public static Contact getContact(Attendee contact)
    {
        Contact newContact = new Contact();

        // Set all the fields:

        newContact.setOid(contact.getContactId()); // Need to use the oid of the contact and not the attendee

        newContact.setFirstName(contact.getFirstName());
        newContact.setLastName(contact.getLastName());
        newContact.setJobTitle(contact.getJobTitle());
        newContact.setOrganizationName(contact.getOrganizationName());
        newContact.setDisplayEmail(contact.getDisplayEmail());
        newContact.setPhoneMobile(contact.getPhoneMobile()) ;
        newContact.setPhoneWork(contact.getPhoneWork());
        newContact.setPhoneOther(contact.getPhoneOther());
        newContact.setPhoneOtherType(contact.getPhoneOtherType());
        newContact.setBio(contact.getBio());
        newContact.setWebsite(contact.getWebsite());
        newContact.setWebsite2(contact.getWebsite2());
        newContact.setCompassUrl(contact.getCompassUrl());
        newContact.setAvatarUrl(contact.getAvatarUrl());
        // The remaining fields are copied one by one; a field added to Contact is not copied
        // unless it is set here.
        newContact.setIsPublic(contact.getIsPublic());
        newContact.setAddress(contact.getAddress());
        newContact.setAddress2(contact.getAddress2());
        newContact.setCity(contact.getCity());
        newContact.setZipcode(contact.getZipcode());
        newContact.setCountry(contact.getCountry());
        newContact.setSuffix(contact.getSuffix());

        return newContact;
    }

    /**
     * This method will convert the json (which holds the contact under the "contact" key) to a contact
     * @param jsonObject - the json that holds the contact that will become local.
     */
    public static Contact getContact(JSONObject jsonObject)
    {
        // Returns null if the JSON has no "contact" object or it fails to parse; callers must
        // handle null.
        Contact contact = null;

        try
        {
            contact = new Contact();

            if (DEBUG)
            {
                CCLogger.log(TAG, "getContact", String.format("jsonObject = %s", jsonObject));
            }

            // This replaces the empty Contact created above; if getJSONObject throws, the catch
            // resets contact so the method returns null.
            contact = Contact.fromJSON(jsonObject.getJSONObject("contact"));
        }
        catch ( JSONException e )
        {
            CCLogger.error(TAG, "getContact",
                            String.format("Error getting contact from json!. jsonObject = %s. Error message = %s", jsonObject, e.getLocalizedMessage()), e);
            contact = null;
        }

        return contact;
    }

}
