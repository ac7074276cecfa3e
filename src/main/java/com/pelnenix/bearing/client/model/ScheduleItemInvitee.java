/*
 * Stores one invitee's answer to a schedule item as a synced row in schedule_item_invitees. The
 * row is keyed by the schedule item oid and an ident string, and its state is stored as lowercase
 * text. State converts that text to and from an enum that carries a display label, and
 * saveWithState writes the new value before persisting. For up-sync, getSyncable serializes the
 * object under "schedule_item_invitee" and strips audit timestamps from that nested object. The
 * linked schedule item is looked up on a background thread and handed to a callback.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName="schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements AggregateMappable, IUpSyncable
{
    /**
     * Receives the schedule item found by getAssociatedScheduleItem; it is invoked from
     * onPostExecute, so it runs on the main thread.
     */
    public static interface AssociatedScheduleItemCallback{public void onCallback(ScheduleItem scheduleItem);}

    /**
     * The labels for every state except NEW come from string resources, which are read once when
     * the enum class is first initialized, so a later locale change does not alter them.
     */
    public enum State
    {
        NEW         ("new",         "New"),
        PENDING     ("pending",     ApplicationDelegate.getContext().getString(R.string.universal_pending)),
        ACCEPTED    ("accepted",    ApplicationDelegate.getContext().getString(R.string.schedule_schedule_item_accept_button)),
        DECLINED    ("declined",    ApplicationDelegate.getContext().getString(R.string.schedule_schedule_item_decline_button));

        String val, displayVal;

        State(String val, String displayVal)
        {
            this.val = val;
            this.displayVal = displayVal;
        }

        public String value()
        {
            return val;
        }

        public String displayValue()
        {
            return displayVal;
        }

        /**
         * Any text other than the three known values, including null, falls through to NEW; for
         * example "accepted" gives ACCEPTED and "maybe" gives NEW.
         */
        public static State from(String state)
        {
            if (ACCEPTED.value().equals(state))
            {
                return ACCEPTED;
            }
            else if (DECLINED.value().equals(state))
            {
                return DECLINED;
            }
            else if (PENDING.value().equals(state))
            {
                return PENDING;
            }

            return NEW;
        }
    }

    public String getScheduleItemOID()
    {
        return getAsString("schedule_item_oid");
    }

    public void setScheduleItemOid(String oid)
    {
        put("schedule_item_oid", oid);
    }

    public String getIdent()
    {
        return getAsString("ident");
    }

    public void setIdent(String ident)
    {
        put("ident", ident);
    }

    /**
     * A missing or unrecognized stored state reads back as NEW rather than null.
     */
    public State getState()
    {
        String state = getAsString("state");

        return State.from(state);
    }

    public void setState(String state)
    {
        put("state", state);
    }

    /**
     * The state is written before save() so that the persisted row carries it.
     */
    public void saveWithState(State state)
    {
        setState(state.value());
        save();
    }

    public void getAssociatedScheduleItem(final AssociatedScheduleItemCallback callback)
    {
        if (callback != null)
        {
            // The database lookup runs in doInBackground, off the calling thread; only the
            // delivery of the result happens in onPostExecute.
            AsyncTask<Void, Void, ScheduleItem> getTask = new AsyncTask<Void, Void, ScheduleItem>()
            {
                @Override
                protected ScheduleItem doInBackground(Void... params)
                {
                    return findFirstByOid(ScheduleItem.class, getScheduleItemOID());
                }

                @Override
                protected void onPostExecute(ScheduleItem scheduleItem)
                {
                    if (callback != null)
                    {
                        callback.onCallback(scheduleItem);
                    }
                }
            };

            AsyncTaskInstrumentation.execute(getTask);
        }


    }

    /**
     * Adds the three invitee columns to the superclass map. Both propertyNames and propertyType
     * rebuild this map on every call, so a column added here becomes visible to both.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
    {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("schedule_item_oid", String.class);
        toReturn.put("ident", String.class);
        toReturn.put("state", String.class);
        return toReturn;
    }

    /**
     * Supplies no field mappings, whatever dictionary is asked for.
     */
    @Override
    public String [][] getMappingFrom(String dictionary)
    {
        return new String [][] {
        };
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObject, String entityName)
    {
    }

    @Override
    public Set<String> propertyNames()
    {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String s)
    {
        return propertyNamesAndTypes().get(s);
    }

    /**
     * Strips the audit timestamp fields from the serialized invitee before up-sync.
     * @param oIn
     * @return
     */
    private JSONObject prune(JSONObject oIn)
    {
        JSONObject ooToReturn = (oIn == null) ? null : oIn;

        // Removal happens on the object passed in, so the caller's JSON itself changes; a null
        // input is returned as null.
        if (ooToReturn != null)
        {
            ooToReturn.remove("updated_at");
            ooToReturn.remove("updated_by");
            ooToReturn.remove("created_at");
        }

        return ooToReturn;
    }

    @Override
    public JSONObject getSyncable()
    {
        JSONObject ooToReturn = AggregateDeserializer.toJSON(this, "schedule_item_invitee");
        // optJSONObject returns the nested object held inside ooToReturn, so prune's removals show
        // up in the returned JSON and prune's return value is not needed.
        prune(ooToReturn.optJSONObject("schedule_item_invitee"));

        return ooToReturn;
    }

    @Override
    public void onSyncSuccess(Object oIn)
    {
    }

    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid)
    {
        // Each value is escaped and then quoted, so ident o'neil becomes 'o''neil'; a null value
        // becomes the text null inside the quotes.
        return findFirstByCriteria(ScheduleItemInvitee.class, "ident = '" + escapeSql(ident) + "' AND schedule_item_oid = '" + escapeSql(scheduleItemOid) + "'");
    }

    // Doubles single quotes so a value can't break out of its SQL string literal
    private static String escapeSql(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
}
