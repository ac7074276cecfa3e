package com.pelnenix.bearing.client.model;

/**
 * A beacon trigger of the event (a row of beacon_triggers): the class through which
 * DeletedItem applies the hub's deletions of them, and the home counts them for the beacon prompt.
 */
@DatabaseTable(tableName = "beacon_triggers")
public class BeaconTrigger extends SyncObject {
}
