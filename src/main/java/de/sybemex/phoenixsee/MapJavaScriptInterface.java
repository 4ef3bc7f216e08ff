/*
 * Methods a web page's JavaScript calls through the object registered under
 * JAVASCRIPT_OBJECT_NAME.
 */
package de.sybemex.phoenixsee;

import android.webkit.JavascriptInterface;

public interface MapJavaScriptInterface {
	public static final String JAVASCRIPT_OBJECT_NAME = "Android";

	@JavascriptInterface
	public void onMapLoaded();

	@JavascriptInterface
	public void selectPoi(String poiId);
}
