package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * {@link BaseModelLoader} that closes and releases its ongoing
 * model when the loader is reset.
 * 
 * @see BaseModelLoader
 */
public class ModelLoader extends BaseModelLoader {

	private static final String TAG = ModelLoader.class.getSimpleName();

	private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

	/**
	 * Standard loader constructor seeded with a pre-load
	 * {@link CursorModel} instance.
	 * <p>
	 * Constructor calls super's constructor, which:
	 * 
	 * 1. sets the pre-load model reference
	 * 2. creates a new content observer for the model
	 * 
	 * @param context
	 */
	public ModelLoader(Context context, CursorModel<?> model) {
		// Relies on the base constructor for the pre-load model and the observer.
		super(context, model);
	}

	/**
	 * Stops the loader, closes the ongoing model's cursor and clears
	 * the reference to the ongoing {@link CursorModel}.
	 * 
	 * @see android.support.v4.content.AsyncTaskLoader#onReset()
	 */
	@Override
	protected void onReset() {
		if (DEBUG) { CCLogger.log(TAG, "onReset: ongoingModel=" + getNewModelRef()); }

		// Stops any pending load first, so that its result goes through onCanceled rather than to
		// the model being released.
		super.onReset();
		onStopLoading();

		if ((getOngoingModel() != null) && getOngoingModel().hasCursor()) {
			getOngoingModel().closeCursor();
		}

		// Clearing it makes the next onStartLoading force a load instead of redelivering.
		setOngoingModel(null);
	}

}
