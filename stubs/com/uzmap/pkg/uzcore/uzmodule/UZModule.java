// Stand-in for the app engine's module base class: only what the module calls, over the page's
// web view and its activity. This stand-in has no app config, so config lookups give null.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
	protected Activity mContext;
	private UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
		mContext = (Activity) webView.getContext();
	}

	public String getSecureValue(String key) {
		return null;
	}

	public String getFeatureValue(String feature, String key) {
		return null;
	}

	/**
	 * Adds the view to the page window, the web view's parent.
	 */
	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
		((ViewGroup) mWebView.getParent()).addView(view, params);
	}

	public void removeViewFromCurWindow(View view) {
		((ViewGroup) mWebView.getParent()).removeView(view);
	}

	/**
	 * fs:// is the app's files folder and widget:// the widget in the assets. Other paths stay.
	 */
	public String makeRealPath(String path) {
		if (path.startsWith("fs://")) {
			return mContext.getFilesDir().getPath() + "/" + path.substring(5);
		}
		if (path.startsWith("widget://")) {
			return "file:///android_asset/widget/" + path.substring(9);
		}
		return path;
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	protected void onClean() {
	}
}
