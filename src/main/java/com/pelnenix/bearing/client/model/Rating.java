/*
 * Stores one rating value for an entity, identified by an entity table name and record oid, as a
 * keyed property record. JSON from sync is mapped onto columns through jsonToColumnMap, and
 * appendExtraDeserializedValues then fixes the table name to "activities". For upload, getSyncable
 * serializes the record and strips audit fields. postToHub sends it, and onSyncSuccess adopts the
 * oid from the response before saving. save first deletes a differently-identified rating stored
 * for the same table and record pair, so a newly synced rating replaces the older row.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject implements AggregateMappable, IUpSyncable {
  private static final String TAG = Rating.class.getSimpleName();

  /**
   * Pairs of JSON field name and column name, returned for every argument to getMappingFrom; for
   * example, an incoming "value" of 4 lands in the "rating" column.
   */
  private static String [][] jsonToColumnMap = {
      {"activity_oid", "entity_record_oid"},
      {"value", "rating"}
  };

  @Override
  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
    // Adds to the parent's ordered map, so inherited properties come first and these three follow
    // in this order.
    LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
    toReturn.put("entity_table_name", String.class);
    toReturn.put("entity_record_oid", String.class);
    toReturn.put("rating", Integer.class);

    return toReturn;
  }

  @Override
  public Set<String> propertyNames() {
    // The map is rebuilt on each call, so propertyNames and propertyType always reflect
    // propertyNamesAndTypes.
    return propertyNamesAndTypes().keySet();
  }

  @Override
  public Class<?> propertyType(String columnName) {
    return propertyNamesAndTypes().get(columnName);
  }

  public void postToHub(final HttpClientResultCallback callback) {
    CompassUriBuilder builder = new CompassUriBuilder((CompassUriBuilder.UrlType.V3_RATING_URL));
    String url = builder.toString();

    CompassHubHandler handler = new CompassHubHandler();
    // The hub creates the record from this object, and the outcome is reported through the
    // supplied callback.
    handler.doCreate(url, this, callback);
  }

  public static Rating createRatingWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
    Rating newRating = new Rating();
    newRating.setEntityTableName(entityTableName);
    newRating.setEntityRecordOid(entityRecordOid);
    newRating.setUpdatedBy("C");
    return newRating;
  }

  public static Rating findRatingWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
    Rating toReturn = SyncObject.findFirstByCriteria(Rating.class, "entity_table_name = ? and entity_record_oid = ?", new String[]{entityTableName, entityRecordOid});
    return toReturn;
  }

  public String getEntityTableName() {
    return getAsString("entity_table_name");
  }
  public void setEntityTableName(String entityTableName) {
    put("entity_table_name", entityTableName);
  }
  public String getEntityRecordOid() {
    return getAsString("entity_record_oid");
  }
  public void setEntityRecordOid(String entityRecordOid) {
    put("entity_record_oid", entityRecordOid);
  }
  public int getRating() {
    return getAsIntPrimitive("rating");
  }
  public void setRating(Integer rating) {
    put("rating", rating);
  }

  @Override
  public String[][] getMappingFrom(String s) {
    return jsonToColumnMap;
  }

  @Override
  public void appendExtraDeserializedValues(JSONObject jsonObject, String s) {
    // Set regardless of the JSON content, so every rating deserialized here is attributed to the
    // activities table.
    setEntityTableName("activities");
  }

  @Override
  public JSONObject getSyncable() {
    // toJSON nests the fields under a "rating" key, and prune edits that nested object in place,
    // so its removals show up in toReturn even though prune's return value is ignored.
    JSONObject toReturn = AggregateDeserializer.toJSON(this, "rating");

    prune(toReturn.optJSONObject("rating"));

    return toReturn;
  }

  /**
   * Removes the audit fields and the table name before upload; a null argument is returned
   * unchanged as null.
   */
  private JSONObject prune(JSONObject jsonObject) {
    if (jsonObject == null) {
      jsonObject = null;
    } else {
      jsonObject.remove("updated_at");
      jsonObject.remove("updated_by");
      jsonObject.remove("created_at");
      jsonObject.remove("entity_table_name");
    }

    return jsonObject;
  }

  @Override
  public void onSyncSuccess(Object result) {
    if (result instanceof JSONObject) {
      try {
        // Extract new oid from response
        String newOid = ((JSONObject) result).getJSONObject("rating").getString("oid");
        if (newOid != null) {
          setOid(newOid);
        }

        // A failing save is logged separately; the new oid has already been set on this object
        // even if the save fails.
        try {
          save();
        } catch (Exception e) {
          CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", result, e.getLocalizedMessage()), e);
        }
      } catch (JSONException e) {
        CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", result, e.getLocalizedMessage()), e);
      }
    }
  }

  @Override
  public long save() {
    // Only allow for a single rating based on the entity_record_oid
    Rating existingRating = findRatingWithTableNameAndEntityOid(getEntityTableName(), getEntityRecordOid());

    // For example, with a stored rating of oid "A" for activities/X and this rating holding oid
    // "B", row A is deleted before B is saved. If this rating has no oid, or the oids match,
    // nothing is deleted.
    if (existingRating != null && getOid() != null && !getOid().equals(existingRating.getOid())) {
      existingRating.delete();
    }

    return super.save();
  }


}
