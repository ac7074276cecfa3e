package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;

/**
 * A policy record with a type and JSON encoded parameters.
 */
@DatabaseTable(tableName = EntityPolicy.TABLE_NAME)
public class EntityPolicy extends SyncObject {

    /**
     * Sentinel returned by getMinimum and getMaximum when the value is missing or cannot be
     * parsed. It is mutable and public.
     */
    public static int NOT_APPLICABLE=-1;
    public EntityPolicy() {
    }

    public EntityPolicy(final ContentValues contentValues) {
        initialize(contentValues);
    }

    /**
     * Generate an object-based annotation of the properties defined for the class.
     *
     * @return A LinkedHashMap in which each entry descripbes a declared property.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds this table's columns after the inherited base properties, keeping declaration
        // order.
        final LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("policy_type", String.class);
        toReturn.put("parameters", String.class);


        return toReturn;
    }

    /**
     * Set of declared properties in the class.
     *
     * @return A set of property names.
     */
    @Override
    public Set<String> propertyNames() {
        final Set<String> toReturn = propertyNamesAndTypes().keySet();
        return toReturn;
    }

    /**
     * Get the data type of a given property.
     *
     * @param columnName is the name of the property.
     * @return the Class of the value for a given property.
     */
    @Override
    public Class<? extends Object> propertyType(final String columnName) {
        final Class<?> toReturn = propertyNamesAndTypes().get(columnName);
        return toReturn;
    }

    public String getPolicyType() {
        return this.getAsString(EntityPolicy.COLUMN_POLICY_TYPE);
    }

    public void setPolicyType(String value) {
        this.put(EntityPolicy.COLUMN_POLICY_TYPE, value);
    }

    public String getParameters() {
        return this.getAsString(EntityPolicy.COLUMN_PARAMETERS);
    }

    public void setParameters(String value) {
        this.put(EntityPolicy.COLUMN_PARAMETERS, value);
    }

    public boolean isRequiredSession() {
        return EntityPolicy.POLICY_TYPE_REQUIRED_SESSION.equals(getPolicyType());
    }

    public boolean isAssociatedSession() {
        return EntityPolicy.POLICY_TYPE_ASSOCIATED_SESSION.equals(getPolicyType());
    }

    public int getMinimum() {
        return getParamAsInt(EntityPolicy.PARAM_MINIMUM);
    }

    public int getMaximum() {
        return getParamAsInt(EntityPolicy.PARAM_MAXIMUM);
    }

    private int getParamAsInt(String name) {
        int result = NOT_APPLICABLE;
        try {
            // Any JSONException, including a missing key or invalid JSON, gives NOT_APPLICABLE.
            result = JSONObjectInstrumentation.init(getParameters()).getInt(name);
        } catch (JSONException e) {
            // Missing or malformed parameter: keep NOT_APPLICABLE.
        }
        return result;
    }

    /**
     * Counts the schedule items (less the removed ones) for activities whose activity belongs to
     * this policy through a membership row. Returns 0 if the query returns no row.
     */
    public int getNumOfScheduleItemsApplied() {
        int result = 0;
        String sql = "SELECT Count(*) FROM %s WHERE %s.%s = '%s' AND %s.%s IN " +
                "(SELECT %s.%s From %s WHERE %s.%s = ? AND %s.%s = '%s') AND (status IS NULL OR status != ?)";
        String query = String.format(sql,
                "schedule_items",
                "schedule_items",
                "entity_table_name",
                "activities",
                "schedule_items",
                "entity_record_oid",
                EntityPolicyMembership.TABLE_NAME,
                EntityPolicyMembership.COLUMN_ENTITY_OID,
                EntityPolicyMembership.TABLE_NAME,
                EntityPolicyMembership.TABLE_NAME,
                EntityPolicyMembership.COLUMN_ENTITY_POLICY_OID,
                EntityPolicyMembership.TABLE_NAME,
                EntityPolicyMembership.COLUMN_ENTITY_TYPE,
                "activities"
                                             );

        Cursor cursor = null;
        try {
            // The policy oid and the removed status are the bound parameters; everything else is
            // fixed text formatted into the query.
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, new String[]{getOid(), "deleted"});
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // Static Attributes.
    public static final String TABLE_NAME = "entity_policies";
    /**
     * Matched exactly against policy_type; these strings are identifiers and are not fetched.
     */
    public static final String POLICY_TYPE_REQUIRED_SESSION = "https://platform.example/v1/policies/types/required_session/v1";
    public static final String POLICY_TYPE_ASSOCIATED_SESSION = "https://platform.example/v1/policies/types/associated_session/v1";
    public static final String PARAM_MINIMUM = "minimum";
    public static final String PARAM_MAXIMUM = "maximum";

    // Columns in the table.
    public static final String COLUMN_POLICY_TYPE = "policy_type";
    public static final String COLUMN_PARAMETERS = "parameters";

}
