package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Links an entity to an {@link EntityPolicy}.
 */
@DatabaseTable(tableName = EntityPolicyMembership.TABLE_NAME)
public class EntityPolicyMembership extends SyncObject {

    public EntityPolicyMembership() {
    }


    /**
     * Generate an object-based annotation of the properties defined for the class.
     *
     * @return A LinkedHashMap in which each entry descripbes a declared property.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The inherited SyncObject properties come first; the three link columns are added after
        // them.
        final LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("entity_policy_oid", String.class);
        toReturn.put("entity_type", String.class);
        toReturn.put("entity_oid", String.class);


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

    public String getEntityPolicyOid() {
        return this.getAsString(EntityPolicyMembership.COLUMN_ENTITY_POLICY_OID);
    }

    public void setEntityPolicyOid(String value) {
        this.put(EntityPolicyMembership.COLUMN_ENTITY_POLICY_OID, value);
    }

    public String getEntityType() {
        return this.getAsString(EntityPolicyMembership.COLUMN_ENTITY_TYPE);
    }

    public void setEntityType(String value) {
        this.put(EntityPolicyMembership.COLUMN_ENTITY_TYPE, value);
    }

    public String getEntityOid() {
        return this.getAsString(EntityPolicyMembership.COLUMN_ENTITY_OID);
    }

    public void setEntityOid(String value) {
        this.put(EntityPolicyMembership.COLUMN_ENTITY_OID, value);
    }


    // Static Attributes.
    public static final String TABLE_NAME = "entity_policy_memberships";

    // Columns in the table.
    public static final String COLUMN_ENTITY_POLICY_OID = "entity_policy_oid";
    /**
     * Holds a table name such as "activities"; getNumOfScheduleItemsApplied filters on that value.
     */
    public static final String COLUMN_ENTITY_TYPE = "entity_type";
    public static final String COLUMN_ENTITY_OID = "entity_oid";

}
