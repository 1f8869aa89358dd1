// Stand-in for the app engine's script call: the call's JSON, its context and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {
	private JSONObject mJson;
	private Context mContext;
	private Consumer<JSONObject> mCallback;

	public UZModuleContext(JSONObject json, Context context, Consumer<JSONObject> callback) {
		mJson = json;
		mContext = context;
		mCallback = callback;
	}

	public JSONObject optJSONObject(String name) {
		return mJson.optJSONObject(name);
	}

	public JSONArray optJSONArray(String name) {
		return mJson.optJSONArray(name);
	}

	public String optString(String name) {
		return mJson.optString(name);
	}

	public int optInt(String name) {
		return mJson.optInt(name);
	}

	public double optDouble(String name) {
		return mJson.optDouble(name);
	}

	public boolean optBoolean(String name) {
		return mJson.optBoolean(name);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Hands the result to the script's callback.
	 */
	public void success(JSONObject ret, boolean delete) {
		mCallback.accept(ret);
	}
}
