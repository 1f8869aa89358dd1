// Stand-in for the app engine's page web view (the engine is a host program that can't be had).
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

/**
 * The page a module is created on. Its parent is the page window that modules add views to.
 */
public class UZWebView extends WebView {

	public UZWebView(Context context) {
		super(context);
	}
}
