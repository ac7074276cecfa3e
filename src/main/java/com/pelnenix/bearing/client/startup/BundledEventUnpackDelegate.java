package com.pelnenix.bearing.client.startup;

import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**This Delegate is used by the BundledEventUnpacker while it is unpacking the bundle directory. Note that data json unpacking and db
 * insertion make up 50% of the progress for each unpack performed. The other 50% is for unpacking of associated assets. This delegate handles calculating and publishing
 *  progress update to a provided PublishUnpackedProgressDelegate at each step of the unpack process.
 *
 */
public class BundledEventUnpackDelegate implements ILongRunningProcessDelegate {
  private static final String TAG = BundledEventUnpackDelegate.class.getSimpleName();

  private final StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate;

  //They keep up with their percentage of progess at their respective steps.
  int _dbCompletion = 0;
  int _assetCompletion = 0;

  boolean _usingAssets; // Needs to be set when calling process delegate to let this delegate know where db percentage or asset percentage needs to be update
  final int _totalIncrement; // total percentage all the unpacks should contribute to the overall progress
  int _totalProgress; // the current total overall progress
  /**
   *
   * @param unpackProgressDelegate delegate used for publishing progress.
   * @param incrementPerUnpack the amount of progress being allotted to the current unpack request.
   * @param totalProgress the current overall progress amount
   */
  public BundledEventUnpackDelegate(StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate, int incrementPerUnpack, int totalProgress){
      this.unpackProgressDelegate = unpackProgressDelegate;
      _totalIncrement = incrementPerUnpack;
      _totalProgress = totalProgress;
  }

  public void setTotalProgress(int total){
    _totalProgress = total;
  }

  public void setUsingAssets(boolean usingAssets){
    _usingAssets = usingAssets;
  }

  /** The progress of unpacking is calculated as follows.
   * Unpacking of the data json into the db is 50% and unpacking of assets is the other 50%.
   * for each of those unpacking steps (data json, assets) they have their own progress percentage
   * which is 0 to 100. So we calculate asset progress out of 50% which is what is allocated to assets
   * and do the same for db progress out of the 50% allocated to it.
   * Finally we add those two percentages together for the overall progress of the current unpacking request.
   * @param assetProgress
   * @param dbProgress
   */
  protected void publishProgress(int assetProgress, int dbProgress){
      // The two halves are each capped at 50, so their sum is the fraction (0 to 1) of this
      // unpack's share that is done.
      float decimalPercentage = (float)(assetProgress + dbProgress) / 100;
      // Rounds up so any progress shows at least one point. For example, an increment of 14 with
      // asset 38 and db 50 gives ceil(14 * 0.88) = 13, added to the baseline in _totalProgress.
      unpackProgressDelegate.publishUnpackProgress(_totalProgress + (int)Math.ceil(_totalIncrement * decimalPercentage));
  }

  @Override
  public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
    if(DebugConstants.DEBUG){
      CCLogger.log(TAG, "processDidUpdateToPercentComplete", " Percent=" + percentComplete);
    }
    // Only the half picked by _usingAssets at call time is updated. The other half keeps the value
    // from earlier calls, so the caller must set the flag before each step starts reporting.
    if(_usingAssets){
      // Halves the step's 0 to 100 percent into its 50% share, rounding up. For example, 75
      // becomes ceil(37.5) = 38.
      _assetCompletion = (int)Math.ceil(((float)(percentComplete)/2));
    }else{
      _dbCompletion = (int)Math.ceil(((float)(percentComplete)/2));
    }
    publishProgress(_assetCompletion, _dbCompletion);
  }

  @Override
  public void processDidError(Object runningObject, String errorMessage, Exception e) {
    // no-op
  }

  @Override
  public void processDidComplete(Object runningObject, String message) {
    // no-op
  }
}
