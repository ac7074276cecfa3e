/*
 * Describes one pending server change: the HTTP method, URL, the target record's table name and
 * oid, and a timestamp. It can be turned into JSON and rebuilt with fromJson. Only the oid and
 * table name of the record are kept, and getItem resolves them back to a stored SyncObject on
 * demand.
 */
package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.JSONStringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QueuedShareItem {
	private static final String TAG = QueuedShareItem.class.getSimpleName();

	private Method _method;
	private Date _updatedAt;
	private String _url;
	private String _tableName;
	private String _oid;
	
	public static enum Method {
		PUT,
		POST,
		GET,
		DELETE
	}
	
	public QueuedShareItem(Method method, String url) {
		_url = url;
		_method = method;
		// The timestamp defaults to construction time; fromJson replaces it with the saved value.
		_updatedAt = new Date();
	}
	
	public QueuedShareItem(Method method, String url, SyncObject item) {
		this(method, url);
		_oid = item.getOid();
		_tableName = EntityMetadata.tableNameForClass(item.getClass());
	}
	
	/**
	 * Used by fromJson to rebuild an item without a SyncObject; no values are checked.
	 */
	public QueuedShareItem(Method method, String url, String oid, String tableName) {
		this(method, url);
		_oid = oid;
		_tableName = tableName;
	}
	
	public Date getUpdatedAt() {
		return _updatedAt;
	}
	
	public String getOid() {
		return _oid;
	}

	public String getTableName() {
		return _tableName;
	}
	
	public Method getMethod() {
		return _method;
	}
	
	public String getUrl() {
		return _url;
	}
	
	/**
	 * Private, so only fromJson can restore a saved timestamp.
	 */
	private void setDate(Date updatedAt) {
		_updatedAt = updatedAt;
	}

	public void setUpdateDateToCurrentDate() {
		_updatedAt = new Date();
	}

	/**
	 * Resolves the record in steps: table name to model class name, then to a fully qualified
	 * class name, then to a Class, and finally looks up the record by oid. If the class cannot be
	 * resolved, the failure is logged silently and null is returned.
	 */
	public SyncObject getItem() {
		
		String tableName = getTableName();
		String modelClassName = EntityMetadata.modelClassNameForTableName(tableName);
		String fullyQualifiedName = JSONStringUtility.stringToClassName(modelClassName);
		
		Class<? extends SyncObject> clazz = ClassUtility.classWithRelativeString(fullyQualifiedName);
		if (clazz == null) {
			ErrorTracker.logSilentException(QueuedShareItem.class, new RuntimeException("Failed to get metadata for class"));
			return null;
		}
		
		return SyncObject.findFirstByOid(clazz, getOid());
	}
	
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		
		try {
			// These keys must match the ones fromJson reads.
			json.put("table_name", _tableName);
			json.put("oid", _oid);
			json.put("url", _url);
			// The enum's name is what Method.valueOf in fromJson needs to read back.
			json.put("method", _method);
			json.put("last_updated", DateUtility.formatDatetimeForRESTURL(_updatedAt));
			
		} catch (JSONException exception) {
			// On failure the partially filled object is still returned.
			CCLogger.error(TAG, "toJSON", String.format("Error parsing json. Error message = %s", exception.getLocalizedMessage()), exception);
		}
		
		return json;
	}
	
	/**
	 * Throws JSONException if any of the five keys is missing, and Method.valueOf throws
	 * IllegalArgumentException for an unknown method name.
	 */
	public static QueuedShareItem fromJson(JSONObject json) throws JSONException {
		final String url = json.getString("url");
		final String oid = json.getString("oid");
		final String table = json.getString("table_name");
		final Date updated = DateUtility.stringToDate(json.getString("last_updated"));
		final Method method = Method.valueOf(json.getString("method"));
		
		QueuedShareItem outer = new QueuedShareItem(method, url, oid,table);
		outer.setDate(updated);
		
		return outer; 
	}
	
	@Override
	public String toString() {
		StringBuilder message = new StringBuilder();
		
		message.append("[").append("tableName=").append(_tableName);
		message.append(" oid=").append(_oid);
		message.append(" method=").append(_method);
		message.append(" url=").append(_url).append("]");
		
		return message.toString();
	}
	
	/**
	 * Two items are equal when their method, URL, oid and timestamp match, with timestamps
	 * compared as formatted by formatDatetimeForRESTURL, so times that differ only beyond that
	 * format's precision are equal. The table name is ignored.
	 */
	@Override
	public boolean equals(Object otherObject) {
		if(otherObject instanceof QueuedShareItem) {
			final QueuedShareItem otherItem = (QueuedShareItem)otherObject;
			final String otherDate = DateUtility.formatDatetimeForRESTURL(otherItem.getUpdatedAt());
			final String myDate = DateUtility.formatDatetimeForRESTURL(getUpdatedAt());
			
			return (
					this.getMethod().equals(otherItem.getMethod()) &&
					this.getUrl().equals(otherItem.getUrl()) &&
					myDate.equals(otherDate) && 
					this.getOid().equals(otherItem.getOid())
					
					);
		} else {
			// For any other type, or for null, Object identity gives false.
			return super.equals(otherObject);
		}
	}
	
	
}
