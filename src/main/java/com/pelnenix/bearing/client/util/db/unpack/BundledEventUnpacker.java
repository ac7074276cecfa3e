/*
 * Unpacks the events bundled with the app, one event per call to next. The list of bundled events
 * is read from the app-context setting "bundledEvents" and cached, and a cursor walks it. Each
 * entry's inner "event" object becomes the selected event and is saved as an opened event. If a
 * stored Event with the same oid is already downloaded, its bundled database is inflated and
 * migrated. Otherwise the bundled database and asset archives are unzipped and the event is saved
 * as downloaded. The selected event is cleared after each entry.
 */
package com.pelnenix.bearing.client.util.db.unpack;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.BundledEventUnpackDelegate;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BundledEventUnpacker {
  private static final String TAG = BundledEventUnpacker.class.getSimpleName();
  /**
   * Cached bundled-event list; stays null while the setting is missing or not an array, so each
   * later call reads the setting again.
   */
  private JSONArray _packagedEvents;
  /**
   * Cursor into the list; it starts at -1 so the first call to next unpacks index 0.
   */
  private int _index = -1;
  
  public int getCount() {
    return (getPackagedEvents() != null)?getPackagedEvents().length():0;
  }
  
  public boolean isEmpty() {
    return getCount() <= 0;
  }
  
  /**
   * Returns false if no more events, true if more events remain or if there weren't any events
   */
  public boolean next(BundledEventUnpackDelegate delegate) {
    boolean toReturn;
    // With no readable list, the cursor is not moved and the call reports true.
    if (getPackagedEvents() == null) {
      toReturn = true;//either there's no data or we can't tell if there's data
    }
    else {
      _index++;
      // An index equal to the length passes this check and ends at the null test below, since
      // optJSONObject returns null out of range. With 2 entries, calls unpack indexes 0 and 1,
      // then return false at index 2, and at every later index. A non-object entry also ends the
      // walk.
      if (_index > getPackagedEvents().length()) {
        toReturn = false;
      }
      else {
        JSONObject event = getPackagedEvents().optJSONObject(_index);
        if (event == null) {
          toReturn = false;//no more events
        }
        else {
          toReturn = true;
          // A failed unpack returns false, the same value that marks the end of the list.
          if (!unpackEvent(event, delegate)) {
            CCLogger.error(String.format("%s:unpack failed to unpack %s", 
              getClass().getSimpleName(), event.optString("name")));
            toReturn =false;
          }
          // Cleared whether or not the unpack worked, because unpackEvent sets the selected event.
          Event.setSelectedEvent((JSONObject)null);
        }
      }
    }
    
    return toReturn;
  }
  
  protected JSONArray getPackagedEvents() {
    if (_packagedEvents == null) {
      try {
        // A value that is not a JSONArray throws ClassCastException, leaving the cache null.
        _packagedEvents = (JSONArray) SettingsHelper.settingJSONForName("bundledEvents", DBContext.DBContextType.APP);
      }
      catch (ClassCastException e) {
        CCLogger.error(String.format("%s:getPackagedEvents.  Data not in JSONArray format.  %s", 
          getClass().getSimpleName(), e));
      }
    }
    
    return _packagedEvents;
  }
  
  protected boolean unpackEvent(JSONObject event, BundledEventUnpackDelegate delegate) {
    // Entries wrap the event under the key "event"; without it the call fails before the selected
    // event is set or anything is saved.
    JSONObject unwrappedItem = event.optJSONObject("event");
    boolean toReturn;
    if (unwrappedItem == null) {
      toReturn = false;
    }
    else {
      Event.setSelectedEvent(unwrappedItem);
      OpenedEvent openedEvent = new OpenedEvent(unwrappedItem);
      // The opened event is saved before either path runs, so it stays saved even if inflation
      // fails.
      openedEvent.save();
      
      // A missing "oid" is looked up as the empty string by optString.
      Event existingEventObject = SyncObject.findFirstByOid(Event.class, unwrappedItem.optString("oid"));
      if ((existingEventObject != null) && (existingEventObject.getIsDownloaded())) {
        //path one migrateAndInflateEvent -- the event has already been downloaded
        toReturn = migrateAndInflateEvent(openedEvent.getOid(), delegate);
      }
      else {
        //path two inflateBundledEvent
        toReturn = inflateBundledEvent(openedEvent.getOid(), unwrappedItem, delegate);
      }
    }
    
    return toReturn;
  }
  
  /**
   * Attempts to restore the downloaded event onto the active DB
   * 
   * @return true if it works, false if it doesn't.
   */
  public boolean migrateAndInflateEvent(String eventOid, BundledEventUnpackDelegate delegate) {
    boolean didRestoreOk = new DatabaseManager().inflateBundledDatabaseAndMigrateDb(
      EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid), EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid),
      EventRelatedPathHelper.getBundledDatabase(eventOid), DBContext.DBContextType.EVENT, delegate);
    
    boolean toReturn;
    if (didRestoreOk) {
      toReturn = true;
    }
    else {
      toReturn = false;
      CCLogger.error("unable to successfully migrate database from bundle!");   
    }
    
    return toReturn;
  }
  
  /**
   * Unzips the bundled database and asset bundle and saves the event as downloaded
   * @return success
   */
  public boolean inflateBundledEvent(String eventOid, JSONObject eventJSON, BundledEventUnpackDelegate delegate) {
    // Stays false when the free-space check fails or the database archive cannot be unzipped.
    boolean toReturn = false;
    
    // Step 1 - check and create destination for assets directory
    String bundleDbPath = EventRelatedPathHelper.getBundledDatabase(eventOid);
    String bundleFilename = EventRelatedPathHelper.getBundledAssets(eventOid);
    String assetAbsolutePath = FileManager.getAssetAbsolutePath();
    String databaseAbsolutePath = EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid);
    File assetDir = new File(assetAbsolutePath);
    if (!assetDir.exists()) {
      // The result of mkdirs is not checked; the free-space check below runs either way.
      assetDir.mkdirs();
    }
    if (!FileManager.getInstance().pathHasFreeSpace(assetAbsolutePath)) {
      String msg = String.format("Error unpacking event at %s, not enough space", bundleDbPath);
      CCLogger.error(TAG, "inflateBundledEvent", msg);
      toReturn = false;
    }
    
    // Step 2 - unzip database file
    else if (FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(bundleDbPath, 
      databaseAbsolutePath, 
      EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid), 
      true, 
      delegate) == null) {
      
      // A null result from the database unzip stops here with false, before any asset unzip or
      // event save.
      CCLogger.error(TAG, "inflateBundledEvent: failed to unpack event database for eventOid=" + eventOid + ".  cannot continue.");
    }

    // Step 3 - unzip assets bundle to asset path
    else {
      if (delegate != null) {
        // The delegate may be null; when present it is told that assets are in use before the
        // asset unzip starts.
        delegate.setUsingAssets(true);
      }
      
      // A failed asset unzip is only logged as a warning; the event is still saved as downloaded.
      if (FileManager.getInstance().unzipZipArchiveFromPathToPath(bundleFilename, assetAbsolutePath, false, delegate) == null) {
        CCLogger.warn(TAG, "inflateBundledEvent: ", 
          String.format("failed to unpack assets bundle for %s but will continue.", eventOid));
      }
      else {
        //move the theme data from asset dir to event asset dir
        if (!moveThemeJsonToEventPath(eventOid)) {
          CCLogger.warn(TAG, "inflateEvent: failed to move theme data to event file path.");
        }
      }
      
      Event toSave = Event.fromJSON(eventJSON);
      try {
        toSave.setIsDownloaded(true);
        // The last update is set to the epoch, 0 milliseconds.
        toSave.setLastUpdate(new Date(0L));
        // Save returning -1 counts as failure.
        toReturn = toSave.save() != -1;
        // Logged whenever save returns normally, even when it returned -1.
        AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, eventOid);
      }
      catch (Exception e) {
        toReturn = false;
        CCLogger.error("Exception trying to save event " + e.getMessage());
      }
    }

    return toReturn;
  }
  
  /**
   * Copies theme.json from the shared asset folder into this event's asset folder. It returns true
   * only when the copy result is above zero, and an IOException yields false.
   */
  private boolean moveThemeJsonToEventPath(String eventOid) {
    boolean toReturn = false;
    
    //theme data in the asset dir
    File jsonBlob = new File(FileManager.getAssetAbsolutePath(), "theme.json");
    
    //destination in the event asset dir
    File destinationPath = new File(FileManager.getEventAssetAbsolutePath(eventOid), "theme.json");
    
    try {
      if (FileManager.copy(jsonBlob, destinationPath) > 0) {
        toReturn = true;
      }
    }
    catch (IOException e) {}
    
    return toReturn;
  }
}
