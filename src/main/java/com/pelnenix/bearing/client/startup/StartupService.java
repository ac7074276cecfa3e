package com.pelnenix.bearing.client.startup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.unpack.BundledEventUnpacker;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * This IntentService is where the long running initialization tasks are performed.
 * These tasks include DB upgrades, DB copy downs, setting up File System, database unpacking, etc.
 */
public class StartupService extends IntentService {

  private static final String TAG = StartupService.class.getSimpleName();
  private static final boolean DEBUG = DebugConstants.DEBUG_APP_SPLASH;

  // This Enum helps to keep up with the progress range of each startup step
  private enum StartupState {
    INIT(0, 20),
    UNPACK_EVENTS(20, 40),
    UNPACK_APP_DB(60, 25)
    ;

    //By keeping up with the max possible percent and starting value for each state we can do a total progress percent of the startup service regardless of which states were used.
    private float _value;
    private float _maxForState;

    StartupState(float value, float maxForState) {
      // States are expressed as fractions of 85. INIT, for example, starts at 0 with a range of
      // 20/85.
      float scalingFactor =  90-5; // This is the total percent we will report on
      _value = value / scalingFactor;
      _maxForState = maxForState / scalingFactor;
    }

    /**
     * The progress starting percent that this state supports.
     *
     * @return the value
     */
    public float value() {
      return _value;
    }


    /**
     * The progress ending percent that this state supports.
     *
     * @return the value
     */
    public float maxFoState() {
      return _maxForState;
    }

    /** Calculates a progress percentage (0 to 100%) for this state.
     *  This is a percentage of the total progress of this service for the entire scope of work.
     *
     * @param progress a percentage of a step in the work
     * @return a percentage of the total work
     */
    public int totalForProgress(int progress) {
      int toReturn;
      // Only the upper bound is clamped. A negative progress is used as given.
      if (progress > 100) {
        progress = 100;
      }
      // The state's start plus its share of the range: 100 * value + progress * max. A progress
      // of 0 yields ceil(100 * value), which is 0 for INIT and triggers the debug log below.
      toReturn = (int) Math.ceil((100 * value()) + (progress * maxFoState())); // always round up

      if (toReturn == 0 && DEBUG) {
        CCLogger.log(TAG, "totalForProgress", String.format("zero encountered. progress = %s", progress));
      }

      return toReturn;
    }
  }

  private StartupState state = StartupState.INIT;

  /**
   * Constructor for the StartupService.
   */
  public StartupService() {
    super(TAG);
  }

  /**
   * This method will be run on background thread the needed task that need to be run only on startup or upgrade of the application
   * including DB set up, unpacking bundeled events, set up file system, etc.
   *
   * @param intent The intent value passed to {@link android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    AnalyticsEngine.resetReleaseVersion(); // Reset the release version before starting analytics

    // The started broadcast goes out before the first progress broadcast, so listeners see the
    // task begin before any percentage.
    Intent taskStartedBrodcast = new Intent("com.pelnenix.SPLASH_TASK_STARTED");
    LocalBroadcastManager.getInstance(this).sendBroadcast(taskStartedBrodcast);

    Intent taskProgressBroadcast =
      new Intent("com.pelnenix.SPLASH_TASK_PROGRESS")
      .putExtra("progress", state.totalForProgress(0));
    LocalBroadcastManager.getInstance(this).sendBroadcast(taskProgressBroadcast);

    //Database processing
    if (!initDbAndFileSystem()) {
      CCLogger.log(TAG, "onHandleIntent", "database setup failed, startup task not finished");
      stopSelf();
      return;
    }

    // Event unpacking
    state = StartupState.UNPACK_APP_DB; // set the progress starting percent
    if(!PreferencesHelper.getIsAppStartupTaskFinished()){ // if the startup task hasn't finished yet (first open or upgrade)
      state = StartupState.UNPACK_EVENTS; // set the progress starting percent
      String eventUnpackingMessage = getResources().getString(R.string.directory_unpack_events_message);
      // The same intent is reused. The message extra added here stays on it when the progress
      // extra is overwritten later.
      taskProgressBroadcast.putExtra("message",eventUnpackingMessage);
      LocalBroadcastManager.getInstance(this).sendBroadcast(taskProgressBroadcast);
      unpackPackagedEvents(); // this will bump the total percent for this state in its delegate
    }
    taskProgressBroadcast.putExtra("progress", state.totalForProgress(100));
    LocalBroadcastManager.getInstance(this).sendBroadcast(taskProgressBroadcast); // update state's possible max progress percent

    // other DB dependent processing
    doSecondaryStartup();

    //   Start other services that do not require database anymore
    Intent taskFinishedBroadcast = new Intent("com.pelnenix.SPLASH_TASK_FINISHED");
    LocalBroadcastManager.getInstance(this).sendBroadcast(taskFinishedBroadcast);
    // The flag is set only after all work and the finished broadcast. If the process ends before
    // this, the unpacking runs again on the next start.
    PreferencesHelper.setIsAppStartupTaskFinished(true);
    stopSelf(); // Stop service so it doesn't continue running again.
  }

  /**
   * Initialization of the database and the file system.
   * The file system is initialized after the DB is set up.
   * @return true if the database was set up properly.
   */
  protected boolean initDbAndFileSystem() {
    boolean status = true;

    //Setup database depending on DB version changes
    if (DataMigrationManager.getInstance().databaseRecopyNeeded()) {
      // A recopied database has no unpacked events yet, so the finished flag is cleared to force
      // unpacking below.
      PreferencesHelper.setIsAppStartupTaskFinished(false);
      DatabaseManager databaseManager = new DatabaseManager();
      status = databaseManager.inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {
        @Override
        public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
          // Clamps the migration progress to 0 to 100 before broadcasting it directly, without
          // state scaling.
          if (percentComplete < 0) {
            percentComplete = 0;
          }
          if (percentComplete > 100) {
            percentComplete = 100;
          }
          Intent taskProgressBroadcast =
            new Intent("com.pelnenix.SPLASH_TASK_PROGRESS")
            .putExtra("progress", percentComplete);
          LocalBroadcastManager.getInstance(StartupService.this).sendBroadcast(taskProgressBroadcast);
        }

        @Override
        public void processDidError(Object runningObject, String errorMessage, Exception e) {
        }

        @Override
        public void processDidComplete(Object runningObject, String response) {
          // The version is recorded only on completion. An error leaves it unchanged.
          PreferencesHelper.setAppDbVersion(DataMigrationManager.APP_DB_VERSION);
        }
      });

      //Anything that caches the user DB object needs to force it to reload
      User.getInstance().reload();
      Intent intentToBeSent = new Intent("com.pelnenix.userUpdated");
      LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intentToBeSent);
    }
    // Runs whether or not the database was recopied.
    StorageManager.initAssetFileSystem();
    return status;
  }

  /**
   * Handles unpacking of packaged bundle events.
   */
  protected void unpackPackagedEvents(){
    BundledEventUnpacker unPacker = new BundledEventUnpacker();
    if(!unPacker.isEmpty()) {
      int count =  unPacker.getCount();
      int progressTotal = 0;

      float incrementablePercent = 40; // this percentage is out of the 85%
      // Rounds up, so the shares can add to more than 40. For example, 3 bundles get 14 each, 42
      // in total.
      final int incrementPerUnpackerProgress =  (int)Math.ceil((float)(incrementablePercent /(float)count));

      // The delegate's baseline starts at this state's value for zero progress.
      BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(mPublishUnpackedProgressDelegate, incrementPerUnpackerProgress, state.totalForProgress(progressTotal));
      for(int i = 0; i < count; i++){
        unPacker.next(delegate); //unpack single event bundle
        progressTotal += incrementPerUnpackerProgress;
        // After each bundle the baseline moves up by one share, so the next bundle's progress is
        // added on top.
        delegate.setTotalProgress(state.totalForProgress(progressTotal));
      }
    }
  }

  // Access to this is necessary for the BundledEventUnpackDelegate  to publish progress in the publishProgress method.
  public PublishUnpackedProgressDelegate mPublishUnpackedProgressDelegate = new PublishUnpackedProgressDelegate();

  /**
   * Publishes unpack progress as a local broadcast.
   */
  public static class PublishUnpackedProgressDelegate{
      public void publishUnpackProgress(int progressPrecentage){
        Context context = ApplicationDelegate.getContext();
        // With no application context the update is dropped without notice.
        if(context != null){
          Intent displayProgress = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", progressPrecentage);
          LocalBroadcastManager.getInstance(context).sendBroadcast(displayProgress);
        }
      }
  }

  /**
   * Initialization method for all analytics and other services that need it
   */
  public void doSecondaryStartup() {
    if(DEBUG) {
      CCLogger.log(TAG, "doSecondaryStartup", "starting analytics engine");
    }

    AnalyticsEngine.startAnalytics();

  }

  /**
   * Checks whether the startup task has to run.
   * @return true if startup task performed on appstartup should be performed, false otherwise
   */
  public static boolean startupTaskNeeded(){
    // Uses the same two conditions that make onHandleIntent do extra work: a database recopy, or
    // an unfinished startup task.
    boolean needed = false;
    if(DataMigrationManager.getInstance().databaseRecopyNeeded()){
      needed = true;
    }else if(!PreferencesHelper.getIsAppStartupTaskFinished()){
      needed = true;
    }
    return needed;
  }

}
