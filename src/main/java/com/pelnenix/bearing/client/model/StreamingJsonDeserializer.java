/*
 * Parses a JSON array whose elements each wrap one record under a single type-name field, as in
 * [{"name": {...}}], and upserts the record fields that match the target table's columns.
 * deserializeAndSaveObjects reads the payload twice. First, getExistingOids runs oidsAffected to
 * gather oids and look up their stored pks. Then a second pass builds each record with
 * buildObject, checks the first wrapper name with tableNameMatches, attaches the pk, stamps
 * updated_by and saves with replace-on-conflict. The column list must be loaded by
 * initWithDatabaseTable, or the table constructor, before parsing, and every ContentValues is
 * taken from and returned to one shared recycler.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.ContentValuesRecycler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Consumes a JSON array of objects, building up objects and saving them to the db while parsing.
 * 
 * The table name of the parsed objects is checked against the table name given to the parser;
 * a mismatch throws a SyncException.
 */
public class StreamingJsonDeserializer {
	private static final String TAG = StreamingJsonDeserializer.class.getSimpleName();
	/**
	 * Gates the verbose per-token logging in both parsing loops.
	 */
	public static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
	
	/** Column names of the target table */
	private List<String> columns;
	private DatabaseQueryHelper databaseQueryHelper;
	private ContentValuesRecycler recycler;
	
	/**
	 * Target table for queries and inserts; when null, tableNameMatches accepts any wrapper name.
	 */
	String tableName;
	
	/**
	 * One factory per instance; each parsing method creates and closes its own parser from it.
	 */
	private JsonFactory jfactory;
	
	/**
	 * Leaves columns null, so buildObject returns null for every record until
	 * initWithDatabaseTable is called, and nothing is collected or saved.
	 */
	public StreamingJsonDeserializer() {
		jfactory = new JsonFactory();
	}
	
	public StreamingJsonDeserializer(String tableName) {
		jfactory = new JsonFactory();
		this.tableName = tableName;
		initWithDatabaseTable(tableName);
	}
	
	/** Lazily created helpers */
	public DatabaseQueryHelper getDatabaseQueryHelper() {
		if (databaseQueryHelper == null) {
			databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
		}
		
		return databaseQueryHelper;
	}
	
	public ContentValuesRecycler getContentValuesRecycler() {
		if (recycler == null) {
			recycler = new ContentValuesRecycler();
		}
		
		return recycler;
	}
	
	/**
	 * Sets the target table and loads its column names.
	 */
	public void initWithDatabaseTable(String tableName) {
		String s = tableName;
		this.tableName = s;
		
		// An unreadable table gives an empty list rather than null, so records still parse but
		// keep only filter fields such as oid.
		columns = columnsForTable(s);
	}
	
	List<String> columnsForTable(String tableName) {
		if (tableName == null) {
			return Collections.emptyList();
		}
		
		DatabaseQueryHelper helper = StorageManager.getInstance().
				getDatabaseQueryHelper();
		
		List<String> columns = null;
		// LIMIT 1 is enough because only the cursor's column names are read, and SQLite reports
		// those even when the table has no rows.
		String query = String.format("SELECT * FROM %s LIMIT 1", tableName);
		
		Cursor cursor = null;
		try {
			cursor = helper.cursorForRawQuery(query);
			if (cursor == null) {
				columns = Collections.emptyList();
			} else {
				String[] columnNames = cursor.getColumnNames();
				columns = Arrays.asList(columnNames);
			}
		} catch (DatabaseException ignored) {
			// A failed query is treated like a missing table and yields an empty column list.
			columns = Collections.emptyList();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return columns;
	}
	
	/**
	 * Collects the oids of all objects in the given JSON array.
	 */
	protected List<String> oidsAffected(String data) throws SyncException {
		JsonParser jParser = null;
		List<String> toReturn = null;
		
		try {
			jParser = jfactory.createParser(data);
			
			// A payload that does not start with an array yields an empty list.
			if (jParser.nextToken() == JsonToken.START_ARRAY) {
				while(jParser.nextToken() != JsonToken.END_ARRAY) {
					if (DEBUG) {
						CCLogger.verbose(TAG, "deserializeAndSaveObjects: ",
								"current=" + jParser.getText());
					}
					
					if (jParser.getCurrentToken() == JsonToken.START_OBJECT) {
						// Steps from the wrapper's START_OBJECT onto its type-name field, so
						// buildObject's next token is the inner record object.
						jParser.nextToken();
						
						// Passing oid as a filter keeps it even when it is not a table column; its
						// value is stored as a string whatever its JSON type.
						ContentValues v = buildObject(jParser, "oid");
						if (v != null) {
							if (toReturn == null) {
								toReturn = new ArrayList<String>();
							}
							
							String oid = v.getAsString("oid");
							
							// A record without an oid adds null here.
							toReturn.add(oid);
							
							// Only the oid is needed, so the record goes back to the recycler at
							// once.
							getContentValuesRecycler().recycle(v);
						}
					}
					
					// Consumes the wrapper's END_OBJECT, so the loop's next token is the following
					// element or the array end.
					if (jParser.nextToken() == JsonToken.END_OBJECT && DEBUG) {
						CCLogger.verbose(TAG, "deserializeAndSaveObjects: ", "end_object");
					}
				}
			}
			
		} catch (IOException ioEx) {
			// A parse error stops collection, and the oids gathered so far are still returned.
			CCLogger.error(TAG, "oidsAffected: ","encountered error " + ioEx.getMessage());
		} finally {
			if (jParser != null) {
				try {
					jParser.close();
				} catch (IOException ignored){ }
			}
		}
		
		if (toReturn == null) {
			toReturn = Collections.emptyList();
		}
		
		return toReturn;
	}
	
	/** 
	 * Returns the number of objects saved.
	 */
	public long deserializeAndSaveObjects(String data) throws SyncException, DatabaseException {
		JsonParser jParser = null;
		long objectsSaved = 0;
		// This runs a full first pass over the same payload before the saving pass below begins.
		Map<String, String> pkMap = getExistingOids(data);
		boolean verifiedName = false;
		
		try {
			jParser = jfactory.createParser(data);
			
			if (jParser.nextToken() == JsonToken.START_ARRAY) {
				while(jParser.nextToken() != JsonToken.END_ARRAY) {
					
					if (DEBUG) {
						CCLogger.verbose(TAG, "deserializeAndSaveObjects: ",
								"current=" + jParser.getText());
					}
					
					if (jParser.getCurrentToken() == JsonToken.START_OBJECT) {
						jParser.nextToken();
						
						//check to see if this is the exception where table_name doesn't exist.
						if (!verifiedName) {
							// Only the first record's wrapper name is checked; a mismatch throws
							// SyncException out of this method, and the finally block still closes
							// the parser.
							tableNameMatches(jParser.getCurrentName());
							verifiedName = true;
						}
						ContentValues v = buildObject(jParser, "oid");
						if (v != null) {
							// Records whose oid has no stored row get no pk here and are inserted
							// as new rows.
							insertMatchingPk(pkMap, v);
							// Marks every saved row with S in updated_by, overwriting any
							// updated_by value from the payload.
							v.put("updated_by", "S");
							
							long rowsInserted = saveObject(v);
							
							// Only a positive insert result counts toward the returned total.
							if (rowsInserted > 0) {
								objectsSaved += 1;
							}

							getContentValuesRecycler().recycle(v);
						}
					}
					
					if (jParser.nextToken() == JsonToken.END_OBJECT && DEBUG) {
						CCLogger.verbose(TAG, "deserializeAndSaveObjects: ", "end_object");
					}
				}
			}
		} catch (IOException e) {
			// A parse error ends the pass, and the count of rows saved so far is returned.
			e.printStackTrace();
		} finally {
			if (jParser != null) {
				try {
					jParser.close();
				} catch (IOException ioEx) {
					//nothing to be done
				}
			}
		}
		
		return objectsSaved;
	}
	
	/**
	 * Finds the pk already stored for each oid in the payload, so that existing rows
	 * are replaced in place instead of being inserted again.
	 * 
	 * A failed query clears the oids collected so far.
	 */
	private Map<String,String> getExistingOids(String data) throws SyncException {
		List<String> oids = oidsAffected(data);
		
		String where = buildWhereClause(oids.size());
		
		Map<String, String> toReturn = null;
		Cursor cur = null;
		
		/** Large oid lists are queried in several chunks. */
		if (oids.size() > 500) {
			String[] oidArray = oids.toArray( new String[oids.size()] );
			// Each chunk covers up to 499 oids, so 1,200 oids give ceil(1200/499) = 3 chunks.
			int numberOfParts = (int) Math.ceil((float) oids.size() / 499f); 
			int start = 0, end=499;  //n.b. the number.
			
			for (int i=0; i<numberOfParts; i++) {
				// Clamps the last chunk. With 1,200 oids the third chunk runs from 998 to 1,200,
				// giving 202 placeholders.
				if (end > oids.size()) {
					end = oids.size();
				}
				where = buildWhereClause(end - start);
				
				try {
					cur = this.getDatabaseQueryHelper().cursorForQuery(tableName, 
						new String[] { "oid", "pk" },
						where, 
						Arrays.copyOfRange(oidArray, start, end), 
						null, null, null, DBContext.DBContextType.EVENT);
					
					if (cur == null) {
						// A null cursor abandons the lookup and returns an empty map, dropping pks
						// already gathered from earlier chunks.
						return Collections.emptyMap();
					}
					
					while (cur.moveToNext()) {
						if (toReturn==null) {
							toReturn = new HashMap<String, String>();
						}
						
						String pk = cur.getString(cur.getColumnIndex("pk"));
						String oid = cur.getString(cur.getColumnIndex("oid"));
						
						// If an oid appears in several rows, the pk of the last row read wins.
						toReturn.put(oid, pk);
					}
					
					// Both bounds advance together by 499, so each later chunk starts 499 past the
					// previous start.
					start+=499;
					end+=499;
				} catch (DatabaseException e) {
					if (toReturn != null) {
						// After a cleared map, the records are saved without stored pks.
						toReturn.clear();
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			}
		} else {
			try {
				cur = this.getDatabaseQueryHelper().cursorForQuery(tableName, 
						new String[] { "oid", "pk" },
						where, 
						oids.toArray( new String[oids.size()] ), 
						null, null, null, DBContext.DBContextType.EVENT);
				
				if (cur == null) {
					return Collections.emptyMap();
				}
				
				while (cur.moveToNext()) {
					if (toReturn==null) {
						toReturn = new HashMap<String, String>();
					}
					
					String pk = cur.getString(cur.getColumnIndex("pk"));
					String oid = cur.getString(cur.getColumnIndex("oid"));
					
					toReturn.put(oid, pk);
				}
			} catch (DatabaseException e) {
				if (toReturn != null) {
					toReturn.clear();
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			
		}
		
		// No matching rows gives an immutable empty map, which insertMatchingPk only reads.
		if (toReturn == null) {
			return Collections.emptyMap();
		}
		
		return toReturn;
	}
	
	/**
	 * Emits one ? placeholder per oid and trims the trailing comma, so 3 gives oid IN (?,?,?) and
	 * 0 gives an empty string.
	 */
	String buildWhereClause(int numOids) {
		if (numOids == 0) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder("oid IN (");
		
		for (int i=0; i<numOids; i++) {
			sb.append("?,");
		}
		
		String where = sb.toString().substring(0, sb.toString().length()-1 );
		where += ")";
		
		return where;
	}
	
	protected void tableNameMatches(String tableName) throws SyncException {
		// Converts the wrapper field name to a class name, then maps that class to its table name
		// for comparison with the target table.
		String className = StringUtility.toCamelCase(tableName, false);
		
		String tName = EntityMetadata.tableNameForClassName(className);
		if (this.tableName != null) {
			boolean matches = tName.equals(this.tableName);
			if (!matches) {
				throw new SyncException(String.format("unexpected table name %s found where %s was expected.  Class name: %s",
						tName, this.tableName, className));
			}
		}
	}
	
	/**
	 * Copies the stored pk under the pk key, replacing any pk the payload supplied.
	 */
	private boolean insertMatchingPk(Map<String, String> pkMap, ContentValues cv) { 
		boolean contains = pkMap.containsKey(cv.getAsString("oid") );
		
		if (contains) {
			cv.put("pk", pkMap.get( cv.getAsString("oid")));
		}
		
		return contains;
	}
	
	public long saveObject(ContentValues values) {
		// SQLite's CONFLICT_REPLACE deletes any existing row that clashes on a unique key and
		// inserts the new values in its place.
		return getDatabaseQueryHelper().insertWithOnConflict(
				DBContext.DBContextType.EVENT, tableName, null, 
				values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	
	private ContentValues buildObject(JsonParser jParser, String... filters) 
			throws IOException {
		
		// Null columns means no table was set up, and returning null makes both callers skip the
		// record.
		if (columns == null) {
			return null;
		}

		ContentValues contentValues = null;
		// The caller leaves the parser on the wrapper's field name, so the next token must be the
		// inner record object; otherwise a warning is logged and null is returned.
		if (jParser.nextToken() != JsonToken.START_OBJECT) {
			CCLogger.warn(TAG, "buildObject: ", "unexpected location = " + jParser.getCurrentToken());
		} else {
			contentValues = getContentValuesRecycler().obtain();
			
			List<String> filterList = null;
			if (filters != null) {
				filterList = Arrays.asList(filters);
			}
			
			while (jParser.nextToken() != JsonToken.END_OBJECT) {
				JsonToken token = jParser.getCurrentToken();
				if (token == JsonToken.FIELD_NAME) {
					String key = jParser.getCurrentName();					
					
					if (filterList != null) {
						// Filter keys are copied as strings before the column check, even when
						// they are not table columns.
						if (filterList.contains(key)) {
							jParser.nextToken();
							contentValues.put(key, jParser.getValueAsString() );
							continue;
						}
					}
					
					// Keys not in the table are passed over without reading their value. That
					// value token comes up on the next iteration, and if it is an array or object
					// it is skipped there.
					if (columns.contains(key)) {
						jParser.nextToken();
						
						if (jParser.getCurrentToken() == JsonToken.VALUE_NULL) {
							contentValues.putNull(key);
							continue;
						}
						
						if (jParser.getCurrentToken() == JsonToken.VALUE_STRING) {
							contentValues.put(key,  jParser.getValueAsString() );
							continue;
						}
						
						if (jParser.getCurrentToken() == JsonToken.VALUE_FALSE || 
							jParser.getCurrentToken() == JsonToken.VALUE_TRUE) {
							
							contentValues.put(key, jParser.getValueAsBoolean());
							continue;
						}
						
						// Only string, null, boolean and integer values are stored; a
						// floating-point value matches none of the cases and is left out of the
						// row.
						if (jParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
							contentValues.put(key, jParser.getValueAsLong() );
							continue;
						}
					}
					
					continue;
				}
				
				// skip nested arrays and objects
				if (token == JsonToken.START_ARRAY || token == JsonToken.START_OBJECT) {
					// Skipping moves to the matching end token, including any nested values inside it.
					jParser.skipChildren();
				}
			}
		}
		
		return contentValues;
	}
}
