package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * Callback interface for FTS loader callbacks.
 */
public interface FTSCallback {
	/**
	 * pctLoaded is always 100 when sent from BaseLoaderHandler.
	 */
	public void onLoaderResult(Object data, int pctLoaded);
	public void onLoaderReset();
}
