/*
 * Per-event user record in the "users" table, tagged for the APP database context. It stores the
 * access token, the raw user JSON, a previous user JSON, associated events and an ident.
 * setUserJson parses the stored JSON and copies extra.ident into the ident column, and getUserOid
 * reads extra.oid the same way. The static helpers find a profile by event_oid using a bound query
 * parameter. The selected-event lookup, the existence check and the delete helper are all built on
 * that single lookup.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DBContext (DBContext.DBContextType.APP)
@DatabaseTable(tableName = "users")
public class UserProfile extends SyncObject {

    public static final String TAG = UserProfile.class.getSimpleName();
	
	public UserProfile() {
	}

        // Appends the profile's six columns after the parent's columns, in this order.
        public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("event_oid", String.class);
        toReturn.put("access_token", String.class);
        toReturn.put("user_json", String.class);
        toReturn.put("last_user_json", String.class);
        toReturn.put("associated_events", String.class);
        toReturn.put("ident", String.class);

        return toReturn;
    }

    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }


    public String getEventOid() {
        return getAsString("event_oid");
    }

    public void setEventOid(String attributeName) {
        put("event_oid", attributeName);
    }

    public String getAccessToken() {
        return getAsString("access_token");
    }

    public void setAccessToken(String attributeName) {
        put("access_token", attributeName);
    }

    public String getUserJson() { return getAsString("user_json"); }

    // Parses user_json again on every call; returns null when the column is unset or the text is
    // not valid JSON, logging the parse failure.
    public JSONObject getUserInfoJson() {

        JSONObject json = null;
        String userJSON = getUserJson();

        if (userJSON != null) {
            try {
                json = JSONObjectInstrumentation.init(userJSON);
            } catch (JSONException e) {
                CCLogger.error(TAG, "getUserInfoJson", String.format("Error - unable to convert string in COL_USER_JSON to JSONObject. [userJSON = %s]. Error message = %s", userJSON, e.getLocalizedMessage()), e);
                json = null;
            }
        }
        return json;
    }

    // For example, user JSON {"extra":{"oid":"u1"}} yields "u1". A missing extra object or oid
    // raises JSONException, which is logged, and the method returns null.
    public String getUserOid() {
        JSONObject json = getUserInfoJson();
        String userOid = null;

        if (json != null) {
            try {
                json = json.getJSONObject("extra");
                if (json != null) {
                    userOid = json.getString("oid");
                }

            }
            catch (JSONException e) {
                CCLogger.error(TAG, "getUserOid", String.format("Error - unable to get oid from user json [userJSON = %s]", json));
            }
        }
        return userOid;
    }

    public void setIdent(String ident){
        put( "ident", ident);
    }

    public String getIdent() {
        return getAsString( "ident");
    }

    // Stores the raw string first, so the JSON is kept even when it cannot be parsed or has no
    // extra.ident; in that case ident keeps its previous value.
    public void setUserJson(String attributeName) {
        put("user_json", attributeName);
        JSONObject json = getUserInfoJson();

        if (json != null) {
            try {
                json = json.getJSONObject("extra");
                if (json != null) {
                    String ident = json.getString("ident");
                    setIdent(ident);
                }

            } catch (JSONException e) {
                CCLogger.error(TAG, "setUserJson", "Could not set ident from " + attributeName, e);
            }
        }
    }

    public void setLastUserJson(String attributeName) { put("last_user_json", attributeName); }

    public void setAssociatedEvents(String attributeName) { put("associated_events", attributeName); }

    // Returns null when no event is selected.
    public static UserProfile getSelectedEventProfile() {
        String selectedEvent = Event.getSelectedEventOid();
        return getEventProfile(selectedEvent);
    }

    public static UserProfile getEventProfile(final String eventOid) {
        UserProfile profile = null;

        if (eventOid == null) {
            profile = null;

        } else {
            Class<UserProfile> clazz = UserProfile.class;
            // Uses a "?" placeholder bound to eventOid, so the value is never spliced into the SQL
            // text.
            String colEventOid = String.format("%s = ?", "event_oid");

            profile = SyncObject.findFirstByCriteria(clazz, colEventOid, new String[] { eventOid });
        }

        return profile;
    }

    // Does a full lookup and reports only whether a row was found.
    public static boolean hasProfileForEvent(final String eventOid) {
        UserProfile profile = getEventProfile(eventOid);
        return (profile != null);
    }

    public static void deleteEventProfile(final String eventOid) {
        UserProfile profile = getEventProfile(eventOid);

        // Expects exactly one deleted row; any other count is logged as a warning and no exception
        // is thrown.
        if(profile != null && profile.delete() != 1L) {
            CCLogger.warn(TAG, "deleteEventProfile", String.format("Could not delete profile = %s", profile));
        }
    }
}
