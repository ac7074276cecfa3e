package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.model.PersonDeserializer;
import com.pelnenix.bearing.client.model.SessionDeserializer;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A SyncTask which is responsible for syncing event content downloaded from the server
 * with the local device's database.
 */
public class DatabaseSync implements ISyncTask {
	private final static String TAG = DatabaseSync.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
	private Messenger replyTo;
	private Handler handler;
	private List<ISyncTaskCallback> callbacks = new ArrayList<>();
	private DownSyncHelper helper;

	// the date we used as the sync basis.  With the streaming API, the server will give us data since this date.
	private Date currentDownSyncBasisDate;
	/**
	 * Set when a run starts and cleared in finishedExecuting, whatever the outcome.
	 */
	final AtomicBoolean syncing = new AtomicBoolean();

	// variables for tracking sync time for analytics
	private long syncStartTime = 0;
	private int totalSyncRowCount = 0;
	protected Map<String, TableSyncStatus> tables;
	private final AtomicBoolean interrupt;

	public DatabaseSync(ISyncTaskCallback callback, AtomicBoolean interruptFlag) {
		this.addCallback(callback);
		// The flag may be null; interrupt and checkInterrupt both allow for that, and then the
		// sync cannot be interrupted.
		this.interrupt = interruptFlag;
	}

	public Date getCurrentDownSyncBasisDate() {
		return currentDownSyncBasisDate;
	}

	private void logSyncFailure(Exception syncError) {
		SyncLogger.logError(TAG, "logSyncFailure", "----- Sync failed! " + syncError.getClass().getName() + ": " + syncError.getMessage() + " -----", syncError);
		// 1 = failed sync
		finishedExecuting(1);

		// for InterruptedException errors, error tracking is not needed, because it is not
		// indicative of an error or problem with the code.
		if (!(syncError instanceof InterruptedException)) {
			ErrorTracker.logSilentException(getClass(), syncError);
		}
	}

	//region ISyncTask
	@Override
	public void sync() throws InterruptedException {
		this.sync(null);
	}

	@Override
	public void sync(Messenger replyTo) throws InterruptedException {
		CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----");
		this.replyTo = replyTo;
		// make sure the current thread has a looper for the response handler
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 1 = sync response
				if (msg.what == 1) {
					final StringResponseContainer container = (StringResponseContainer) msg.obj;
					onResponseThreaded(container);
				}
			}
		};
		this.totalSyncRowCount = 0;
		this.syncing.set(true);
		syncStartTime = System.currentTimeMillis();

		SyncLogger syncLogger = SyncLogger.getSyncLogger();
		if (syncLogger != null) {
			syncLogger.logStartTime(syncStartTime);
		}

		try {
			// An interrupt here is only logged; finishedExecuting is not called on this path.
			syncWithStreamingAPI();
		} catch (final InterruptedException e) {
			CCLogger.warn(TAG, "sync", "Sync with streaming API was interrupted.");
		}
	}

	@Override
	public void interrupt() {
		if (interrupt != null) {
			interrupt.set(true);
		}
	}
	//endregion

	//region Streaming API
	/**
	 * Gets the row counts from the streaming JSON API and requests the changes for each table.
	 */
	private void syncWithStreamingAPI() throws InterruptedException {
		helper = new DownSyncHelper();

		try {
			// check to see if rows need to be reset.  This should be done before any other down-related
			// actions are performed.
			helper.resetDownSyncRowCounts();
		} catch (InterruptedException | SyncException e) {
			logSyncFailure(e);
			return;
		}

		String databaseDownloadUrl = helper.getDatabaseDownloadUrl();
		// The basis date is captured before any request so that the same date is persisted once
		// all tables finish.
		currentDownSyncBasisDate = helper.getLastResponseDate(); //so that we determine the request date
		if (databaseDownloadUrl != null) {
			// A download URL means a full database download is handed off through the reply
			// messenger instead of per-table requests.
			SyncTaskHelper.sendBigSyncMessage(databaseDownloadUrl, this, replyTo);
			// 2 = big sync
			finishedExecuting(2);
		} else {
			totalSyncRowCount = helper.totalSyncRowCount();
			if (totalSyncRowCount == 0) {
				CCLogger.verbose(TAG, "sync", "No rows to sync.");
				// 0 = successful sync
				finishedExecuting(0);
			} else {
				tables = new HashMap<>();
				final List<SyncObject> rows = helper.getSyncRowCounts();
				for (SyncObject row : rows) {
					if (row instanceof SyncRowCount) {
						final SyncRowCount syncRowCount = (SyncRowCount) row;
						int newCount = syncRowCount.getNewCount();
						// Example: 3 new, 0 updated, 2 deleted gives needsUpdate and needsDelete
						// both true.
						boolean needsUpdate = (newCount + syncRowCount.getUpdatedCount()) > 0;
						boolean needsDelete = syncRowCount.getDeletedCount() > 0;
						tables.put(syncRowCount.getTableName(), new TableSyncStatus(needsUpdate, needsDelete));
					}
				}
				// Every table is in the map before any request, so a table finished at once (only
				// deletes) cannot end the sync while others are still to be requested.
				for (SyncObject row : rows) {
					if (row instanceof SyncRowCount) {
						final TableSyncStatus status = tables.get(((SyncRowCount) row).getTableName());
						if (status.needsUpdate) {
							// Tables needing updates fetch deletes only after their update
							// response is saved, in onResponseThreaded; tables needing only
							// deletes fetch them now.
							this.requestNewAndUpdated((SyncRowCount) row);
						} else if (status.needsDelete) {
							this.requestDeletes((SyncRowCount) row);
						}
					}
				}
			}
		}
	}

	protected boolean checkAndFinishSync() throws InterruptedException {
		// With no tables yet, or once this run has finished (requestDeletes checks before its
		// caller does), this returns true without finishing the sync or persisting the basis date.
		if (!tables.isEmpty() && syncing.get()) {
			checkInterrupt();
			// do we still have more to do?
			for (final String key : tables.keySet()) {
				// Any table not yet done ends the check; the last request to finish is the one
				// that completes the sync.
				if (tables.get(key).isDone() == false)
					return false;
			}

			// lastly we need to let the callbacks know which tables had changes
			final List<String> updatedTables = new ArrayList<>();
			for (final String tableName : tables.keySet()) {
				final TableSyncStatus status = tables.get(tableName);
				// A table that errored is left out of the changed-table list even though it counts
				// as done.
				if (status.didError == false && status.hasChanged()) {
					updatedTables.add(tableName);
				}
			}
			if (updatedTables.isEmpty() == false) {
				this.sendMessage(updatedTables);
			}

			//Let's keep track of sync time so we don't request the same info twice
			DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", this.currentDownSyncBasisDate);
			finishedExecuting(0);

			return true;
		}
		return true;
	}

	protected static class StringResponseContainer {
		String response;
		StreamingJsonDeserializer streamingJsonDeserializer;
		SyncRowCount syncRowCount;
	}

	static class TableSyncStatus {
		private final boolean needsDelete;
		private final boolean needsUpdate;
		boolean hasSyncedUpdates;
		boolean hasSyncedDeletes;
		boolean didError;

		/**
		 * Used for status of sync task of the individual table.
		 * @param needsUpdate - whether the table has received updates or creates.
		 * @param needsDelete - whether the table has received deletes.
		 */
		public TableSyncStatus(boolean needsUpdate, boolean needsDelete) {
			this.needsDelete = needsDelete;
			this.needsUpdate = needsUpdate;
		}

		/**
		 * Is the table done syncing?
		 * @return true if done.  If there were no updates or deletes, that counts as being done.
		 */
		public boolean isDone() {
			// An error marks the table done so one failed request cannot stall the whole sync.
			return didError || ( (!needsDelete || hasSyncedDeletes) && (!needsUpdate || hasSyncedUpdates) );
		}

		public boolean hasChanged() {
			return needsUpdate || needsDelete;
		}
	}

	private class SyncStringListener implements Response.Listener<String> {

		private StringResponseContainer container = new StringResponseContainer();

		public SyncStringListener(SyncRowCount syncRowCount) {
			String syncingTable = syncRowCount.getTableName();
			// The people and activities tables get their own deserializers; every other table,
			// including a null name, uses the generic one.
			if (syncingTable != null && syncingTable.equals("people")) {
				this.container.streamingJsonDeserializer = new PersonDeserializer();
			} else if (syncingTable != null && syncingTable.equals("activities")) {
				this.container.streamingJsonDeserializer = new SessionDeserializer();
			} else {
				this.container.streamingJsonDeserializer = new StreamingJsonDeserializer(syncingTable);
			}
			this.container.syncRowCount = syncRowCount;
		}

		@Override
		public void onResponse(String response) {
			SyncLogger syncLogger = SyncLogger.getSyncLogger();
			if (syncLogger != null) {
				// The response is logged only when it looks like a JSON array; it is handed to the
				// sync thread either way.
				if (response != null && response.startsWith("[") && response.endsWith("]")) {
					try {
						syncLogger.logResponse(this.container.syncRowCount.getChangesUrl(), new JSONArray(response));
					} catch (JSONException e) {
						CCLogger.warn(TAG, "onResponse", "Could not log sync response - " + e.getMessage());
					}
				} else {
					SyncLogger.logError(TAG, "onResponse", "Unexpected response = " + response);
				}
			}

			// hand the response over to the sync thread's handler
			final Message msg = Message.obtain();
			msg.what = 1;
			this.container.response = response;
			msg.obj = this.container;
			// Parsing and saving happen on the sync thread's handler rather than on the thread
			// that delivered the response.
			handler.sendMessage(msg);
		}
	}

	private void requestNewAndUpdated(final SyncRowCount row) {

		if ((row.getUpdatedCount() + row.getNewCount()) == 0)
			return;

		final Response.Listener<String> listener = new SyncStringListener(row);

		final Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Marking the error before checking lets this table count as done so the sync can
				// still finish.
				tables.get(row.getTableName()).didError = true;

				SyncLogger.logError(TAG, "requestNewAndUpdated: onErrorResponse",
						String.format("Failed to request new and updated for table = %s - statusCode=%s, message=%s", row.getTableName(),
								error.networkResponse != null ? Integer.toString(error.networkResponse.statusCode) : "unknown",
								error.networkResponse != null ? new String(error.networkResponse.data) : error.getMessage()));

				try {
					checkAndFinishSync();
				} catch (final InterruptedException e) {
					CCLogger.warn(TAG, "requestNewAndUpdated: onErrorResponse", "Check and finish sync was interrupted while requesting new and updated.");
				}
			}
		};

		StringRequest request = new NetworkQueue.CCStringRequest(row.getChangesUrl(), listener, errorListener);

		int socketTimeout = 10000;//in ms
		// 10 second timeout, 1 retry, backoff multiplier 1.0, so the second try also waits 10
		// seconds.
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
		request.setRetryPolicy(policy);

		NetworkQueue.getInstance().addToRequestQueue(request);
	}

	private void requestDeletes(final SyncRowCount syncRowCount) {
		// A table with no deletes leaves hasSyncedDeletes false; isDone still passes because
		// needsDelete is false then.
		if (syncRowCount.getDeletedCount() >= 1) {
			if (DEBUG) {
				CCLogger.verbose(TAG, "requestDeletes:", "fetching deletes for table " + syncRowCount.getTableName());
			}
			try {
				final List<DeletedItem> deletesForTable = helper.fetchDeletedFor(syncRowCount);
				final DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

				boolean saveSuccess = queryHelper.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
					@Override
					public boolean runWithDb(SQLiteDatabaseHolder db) {
						for (final DeletedItem deletedItem : deletesForTable) {
							deletedItem.deleteLocalItem(false);
							// Yielding after each delete lets other database users run during
							// large delete batches.
							db.yieldIfContendedSafely();
						}
						return true;
					}
				});

				if (saveSuccess) {
					tables.get(syncRowCount.getTableName()).hasSyncedDeletes = true;
				} else {
					tables.get(syncRowCount.getTableName()).didError = true;
				}

			} catch (SyncException | InterruptedException e) {
				tables.get(syncRowCount.getTableName()).didError = true;

				if(e instanceof SyncException) {
					SyncLogger.logError(TAG, "requestDeletes", "Failed to delete rows for table = " + syncRowCount.getTableName(), e);
				}
			}
			// Run whether the deletes were saved or failed, so the sync can still finish when
			// this was the last table.
			try {
				checkAndFinishSync();
			} catch (final InterruptedException e) {
				CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
			}
		}
	}
	//endregion

	//region Callback handling
	public void addCallback(ISyncTaskCallback callback) {
		this.callbacks.add(callback);
	}

	synchronized private void sendMessage(Object message) {
		for (ISyncTaskCallback callback : this.callbacks) {
			if (callback != null)
				callback.sendMessage(message);
		}
	}
	//endregion

	public void checkInterrupt() throws InterruptedException {
		if (interrupt != null && interrupt.get())
			throw new InterruptedException();
	}

	/**
	 * @param syncResult 0 = success, 1 = failure, 2 = big sync
	 */
	private void finishedExecuting(int syncResult) {
		long syncEndTime = System.currentTimeMillis();
		SyncLogger syncLogger = SyncLogger.getSyncLogger();
		if (syncLogger != null) {
			syncLogger.logEndTime(syncEndTime);
		}

		// release the lock, and send the message
		syncing.set(false);

		// tell analytics we finished
		long syncDuration = syncEndTime - syncStartTime;
		switch (syncResult) {
			case 2:
				AnalyticsEngine.incrementBigSyncCount();
				break;
			default:
				AnalyticsEngine.logDownSyncDuration(syncDuration);
				AnalyticsEngine.logSyncRowChanges(totalSyncRowCount);
				if (syncResult == 1) {
					AnalyticsEngine.incrementDownSyncFailureCount();
				}
				break;
		}

		SyncTaskHelper.sendDoneMessage(this, replyTo);

		CCLogger.verbose(TAG, "sync", String.format("----- Sync Finished (%s) -----", syncDuration));
	}

	protected void onResponseThreaded(StringResponseContainer container){
		// Responses arriving when no table map was built, such as after a big sync, are ignored.
		if (tables != null) {
			try {
				if (DEBUG) {
					CCLogger.verbose(TAG, "onResponse: ", "sync result returned for table " + container.syncRowCount.getTableName());
				}
				container.streamingJsonDeserializer.deserializeAndSaveObjects(container.response);
			} catch (SyncException | DatabaseException e) {
				SyncLogger.logError(TAG, "onResponseThreaded", "Error saving response for table " + container.syncRowCount.getTableName(), e);
				tables.get(container.syncRowCount.getTableName()).didError = true;
				try {
					checkAndFinishSync();
				} catch (final InterruptedException ignored) {
				}
				return;
			}
			// Deletes for this table are fetched only after its updates are saved, so a row
			// updated and then deleted ends deleted.
			tables.get(container.syncRowCount.getTableName()).hasSyncedUpdates = true;
			// Now request the deleted
			requestDeletes(container.syncRowCount);
			try {
				checkAndFinishSync();
			} catch (final InterruptedException e) {
				CCLogger.warn(TAG, "onResponseThreaded", "Check and finish sync was interrupted for response = " + container.response);
			}
		}
	}

}
