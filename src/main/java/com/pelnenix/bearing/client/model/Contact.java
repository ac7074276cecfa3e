/*
 * Models a contact row in the "contacts" table, keeping each field under a column key through
 * inherited put and getAsString calls. A MECARD QR string is first split into a key/value map, and
 * that map is then turned into a Contact marked as a scanned, accepted, received contact. Status
 * travels with the object through JSON, and a sync response's nested "contact" object is parsed
 * and then inserted or updated by oid. Equality and hashing rest only on the oid, display name and
 * display email columns.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "contacts")
public class Contact extends ContactablePerson implements Parcelable, IUpSyncable {

  private static final String TAG = Contact.class.getSimpleName();

  /**
   * Rebuilds contacts from a Parcel through the Parcel constructor, which hands all reading to the
   * superclass.
   */
  public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
    public Contact createFromParcel(Parcel in) {
      return new Contact(in);
    }

    public Contact[] newArray(int size) {
      return new Contact[size];
    }
  };

  @Override
  public String getSocialDataEntityTableName() {
    // Matches the tableName in the class annotation.
    return "contacts";
  }

  @Override
  public String getSocialDataEntityOid() {
    return getOid();
  }

  public static enum Status {
    pending,
    accepted,
    ignored,
    requested
  }

  public static enum SharedOrReceived {
    shared,
    received
  }

  public Contact(){}

  public Contact(ContentValues contentValues) {
      initialize(contentValues);
  }

  public Contact(Parcel in) {
    super(in);
  }

  /**
   * Parsing runs in two steps: the raw string becomes a key map, and the map becomes a Contact.
   */
  public static Contact fromMecard(String mecard) {
    HashMap<String, String> mecardMap = getContactInfoFromQRCode(mecard);
    return getContactFromQRCodeInfo(mecardMap);
  }

  public boolean isScannedContact() {
    // Only getContactFromQRCodeInfo sets the source "scan"; a null source counts as not scanned.
    return getSource() != null ? getSource().equals("scan") : false;
  }

  public String fullNameWithSuffix() {
    String displayName = getDisplayName();
    // A null or empty display name falls back to the name the superclass builds.
    if(TextUtils.isEmpty(displayName)) {
      displayName = super.fullNameWithSuffix();
    }
    return displayName;
  }

  protected static Contact getContactFromQRCodeInfo(HashMap<String, String> mecardMap) {
    Contact contact = new Contact();

    String name = mecardMap.get("N");
    boolean firstLastSuccess = false;
    if (name != null) {
      // "Doe,Jane" splits to ["Doe","Jane"]; "Jane Doe" has no comma, gives one element and is not
      // parsed as last, first.
      String[] nameArray = name.split(",");
      firstLastSuccess = parseNameAsLastFirst(nameArray, contact);
    }
    // NICKNAME wins. Otherwise a non-empty N that did not parse as last, first becomes the display
    // name. If it did parse, the display name is left unset.
    String displayName = mecardMap.get("NICKNAME"); // display name
    if (!TextUtils.isEmpty(displayName)) {
      contact.setDisplayName(displayName);
    } else if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(displayName) && !firstLastSuccess){
      contact.setDisplayName(name);
    } else if (!firstLastSuccess){
      // Reached when N is absent or empty: "" splits to [""], a single element, so parsing fails
      // and the display name becomes "".
      contact.setDisplayName("");
    }

    String address = mecardMap.get("ADR");
    if (address != null) {
      // Empty parts are dropped, so ",,12 Main St,Springfield" becomes "12 Main St, Springfield".
      String[] addressArray = address.split(",");
      StringBuilder builder = new StringBuilder();
      boolean hasParsedValue = false;

      // Only add comma separator after first value has been parsed
      for (String addressPart : addressArray) {
        if (addressPart.length() > 0) {
          if(hasParsedValue) {
            builder.append(", ");
          }
          builder.append(addressPart);
          hasParsedValue = true;
        }
      }

      String parsedAddress = builder.toString();
      contact.setAddress(parsedAddress);
    }

    contact.setBio(mecardMap.get("NOTE"));
    contact.setPhoneMobile(mecardMap.get("TEL"));
    // TEL2 and EMAIL2 hold the second occurrence of each key, named by the numbering in
    // getContactInfoFromQRCode.
    contact.setPhoneOther(mecardMap.get("TEL2"));
    contact.setWebsite(mecardMap.get("URL"));
    contact.setDisplayEmail(mecardMap.get("EMAIL"));
    contact.setAccountEmail(mecardMap.get("EMAIL2"));
    contact.setTwitterUrl(mecardMap.get("TWITTER"));
    // Scanned cards are stored as accepted and received with no further step.
    contact.setSource("scan");
    contact.setStatus(Status.accepted);
    contact.setSharedOrReceived(SharedOrReceived.received);

    return contact;
  }

  protected static HashMap<String, String> getContactInfoFromQRCode(String mecard) {
    // The prefix's length is cut off whether or not the prefix is there, so input shorter than it
    // throws StringIndexOutOfBoundsException.
    String[] mecardArray = mecard.substring("MECARD:".length()).split(";");

    // Multi-label types (e.g. TEL and EMAIL) need individual indices appended to their respective keys
    HashMap<String, String> mecardMap = new HashMap<String, String>();
    for (String mecardElement : mecardArray) {
      String[] elementArray = mecardElement.split(":");

      // Parse values with colons differently
      StringBuilder builder = new StringBuilder();
      String key = elementArray[0];
      // An element with no colon keeps its key with an empty value.
      if (elementArray.length == 2) {
        builder.append(elementArray[1]);
      } else if (elementArray.length > 2) {
        builder.append(elementArray[1]);
        for (int i = 2; i < elementArray.length; i++) {
          builder.append(":" + elementArray[i]);
        }
      }
      String value = builder.toString();

      // Determine key that we will persist value at
      if (key != null && value != null) {
        String keyAppend = "";
        int keyAppendValue = 1;
        // Repeated keys get numbered suffixes: the first TEL stays "TEL", the second becomes
        // "TEL2", the third "TEL3".
        while (mecardMap.containsKey(key + keyAppend)) {
          keyAppendValue++;
          keyAppend = String.valueOf(keyAppendValue);
        }

        mecardMap.put(key + keyAppend, value);
      }
    }

    return mecardMap;
  }

  /**
   * @return the DISPLAY_NAME column
   */
  public String getDisplayName() {
    return this.getAsString("display_name");
  }

  public void setDisplayName(String displayName) {
    this.put("display_name", displayName);
  }

  @Override
  public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {

    // The cast goes through a raw LinkedHashMap. Contact columns are added after the superclass
    // columns, so insertion order keeps them last.
    LinkedHashMap<String,
        Class<? extends Object>> toReturn = (LinkedHashMap<String, Class<? extends Object>>) (LinkedHashMap) super.propertyNamesAndTypes();
    toReturn.put("is_saved", Integer.class);
    toReturn.put("display_name", String.class);
    toReturn.put("source", String.class);
    toReturn.put("status", String.class);
    toReturn.put("shared_or_received", String.class);
    return toReturn;
  }

  @Override
  public Set<String> propertyNames() {
    // The map is rebuilt on each call, so names follow propertyNamesAndTypes.
    return this.propertyNamesAndTypes().keySet();
  }

  public Class<? extends Object> propertyType(String columnName) {
    return this.propertyNamesAndTypes().get(columnName);
  }

  private static boolean parseNameAsLastFirst(String[] nameArray, Contact contact) {
    boolean parsed = false;
    // Try "Last, First"
    if (nameArray.length > 1) {
      String lastName = nameArray[0];
      if (!TextUtils.isEmpty(lastName)) {
        contact.setLastName(lastName);
      }

      if (nameArray.length > 1) {
        String firstName = nameArray[1];
        if (!TextUtils.isEmpty(firstName)) {
          contact.setFirstName(firstName);
        }
      }
      parsed = true;
    }
    return parsed;
  }

  public String getSource() {
      return this.getAsString("source");
  }

  public void setSource(String source) {
      this.put("source", source);
  }

  public void setIsSaved(Integer isSaved) {
      this.put("is_saved", isSaved);
  }

  public String getStatus() {
      return this.getAsString("status");
  }

  public Status getStatusEnum() {
	  // A null status reads as accepted. A stored string that names no Status constant makes
	  // valueOf throw IllegalArgumentException.
	  return getStatus() != null ? Status.valueOf(getStatus()) : Status.accepted;
  }

  public void setStatus(Status status) {
      // A null status stores null in the column.
      this.put("status", status == null ? null : status.name());
  }

  public String getSharedOrReceived() {
    return this.getAsString("shared_or_received");
  }

  public void setSharedOrReceived(Contact.SharedOrReceived status) {
    // status must be non-null, since name() is called on it.
    this.put("shared_or_received", status.name());
  }

  public void setStatus(String status) {
      this.put("status", status);
  }

  public void setSharedOrReceived(String status) {
    this.put("shared_or_received", status);
  }

  public void setIsLinkedInConnection(boolean isLinkedInConnection) {
    // isIgnorableColumn leaves this column out.
    this.put("is_linkedin_connection", isLinkedInConnection);
  }

  @Override
  public String toString() {
    // This identity string feeds both hashCode and equals.
    return this.getFormattedValues("oid","display_name","display_email");
  }

  @Override
  public int hashCode() {
    // Contacts with the same oid, display name and display email get the same hash.
    return this.toString().hashCode();
  }

  @Override
  public boolean equals (Object object) {
    boolean result = false;
    if (object == null) {
      // no opinion
    } else if (object == this) {
      result = true;
    } else if (object instanceof Contact) {
      Contact c = (Contact) object;
      // Two contacts match when the hashes of their formatted oid, display name and display email
      // agree.
      result=this.hashCode()==c.hashCode();
    } else {
      result = false;
    }
    return result;
  }

  public void saveWithStatus(Status status) throws Exception{
    // The status is set before save so that the saved row carries it.
    this.setStatus(status);
    this.save();
    if (DEBUG) {
      CCLogger.log(String.format("Saved contact to database : contact oid: %s contact name: %s, status : %s", this.getOid(),this.fullNameWithSuffix(), status));
    }
  }

  /**
   * Insert or replace contact into database
   * @param contact contact object to save or update existing contact
   */
  public static void insertOrUpdateContact(Contact contact) throws Exception {
    if (contact != null) {
      // An existing row with the same oid leads to update; otherwise the contact is saved as new.
      // A null contact does nothing.
      Contact existingContact = Contact.findFirstByOid(Contact.class, contact.getOid());
      if (existingContact != null) {
        contact.update();
      } else {
        contact.save();
      }

      if (DEBUG) {
        CCLogger.log(String.format("Contact.insertOrUpdateContact : %s contact in database : contact oid: %s contact name: %s, status : %s",
            (existingContact != null ?  "Updated" :  "Inserted"),
            contact.getOid(), contact.fullNameWithSuffix(), contact.getStatus()));
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject object = null;
    try {
      // If the status put throws, the superclass object comes back without status. If the
      // superclass throws, null comes back.
      object = super.toJSON();
      object.put("status", this.getStatus());
    } catch (JSONException e) {
      CCLogger.error(TAG, "toJSON", "Invalid JSON stored in database for contact. Exception occurred : ", e);
    }
    return object;
  }

  public static Contact fromJSON(JSONObject jsonObject) throws JSONException {
    Contact toReturn = null;
    // A null argument or JSONObject.NULL yields null.
    if (jsonObject != null && !JSONObject.NULL.equals(jsonObject)) {
      try {
          ContentValues values = jsonToContentValues(jsonObject);
          // Status is copied on its own, to match toJSON, which adds it apart from the superclass
          // fields.
          if (jsonObject.has("status")) {
            values.put("status", jsonObject.getString("status"));
          }
          toReturn = new Contact(values);
      } catch (JSONException e) {
          CCLogger.error(TAG, "fromJSON", "failed to parse object from JSON.",e);
      }
    }
    return toReturn;
  }

  @Override
  public JSONObject getSyncable() {
    // Always null.
    return null;
  }

  @Override
  public void onSyncSuccess(Object response) {
    Contact contact = null;
    try {

      // A missing "contact" key makes optJSONObject return null, fromJSON then returns null, and
      // nothing is stored.
      if (response instanceof JSONObject) {
        contact = fromJSON(((JSONObject) response).optJSONObject("contact"));
      }
    } catch (JSONException e) {
      CCLogger.error(TAG, "onSyncSuccess", "failed to save contact!", e);
    }

    if (contact != null) {
      try {
        insertOrUpdateContact(contact);
      } catch (Exception e) {
        CCLogger.error(TAG, "onSyncSuccess", String.format("failed to insert or update contact. response = %s. Error message = %s", response, e.getLocalizedMessage()), e);
      }
    }
  }

    @Override
    protected boolean isIgnorableColumn(String colName) {
        // Keeps the LinkedIn flag out of the columns the superclass handles.
        return super.isIgnorableColumn(colName) || "is_linkedin_connection".equals(colName);
    }

}
