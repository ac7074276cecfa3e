package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A row the user changes locally and the upsync sends to the hub.
 */
public interface IUpSyncable {

    /** @return the body to send */
    JSONObject getSyncable();

    /** Takes the hub's answer to a successful send. */
    void onSyncSuccess(Object result);
}
