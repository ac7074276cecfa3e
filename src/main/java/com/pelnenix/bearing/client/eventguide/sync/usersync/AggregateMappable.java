package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A row model whose user aggregate JSON names some columns differently (see AggregateDeserializer).
 */
public interface AggregateMappable {

    /**
     * @param objectName the name the row is wrapped in, e.g. "schedule_item" (null when unwrapped)
     * @return pairs of {JSON name, column}
     */
    String[][] getMappingFrom(String objectName);

    /** Sets what the row's JSON does not carry, after its values were taken. */
    void appendExtraDeserializedValues(JSONObject json, String objectName);
}
