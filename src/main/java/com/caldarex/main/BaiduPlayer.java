/*
 * Exposes a cloud video player to the script layer: the jsmethod_* calls create, place, control
 * and close one player view. The player's callbacks and a one-second polling thread send status
 * objects back, each with a "cmd" key, through the module context saved by the last open. The
 * player is kept in a static field, so the static onPause, onResume and onFinish hooks act on
 * whichever player open last created. The layout switches between the rect kept in rlp_org and a
 * full-window landscape layout. The class also opens store pages for product links and app
 * ratings.
 */
package com.caldarex.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPlayer extends UZModule implements View.OnKeyListener,
		IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
		IMediaPlayer.OnInfoListener, IMediaPlayer.OnBufferingUpdateListener, BDCloudVideoView.OnPlayerStateListener {
	/**
	 * Always uses a dot as the decimal separator, so its two-decimal strings parse back with
	 * Double.parseDouble in any locale.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * Static so the lifecycle hooks can reach it; null when no player is open, and each caller
	 * checks for that first.
	 */
	public static BDCloudVideoView mVV = null;
	private RelativeLayout mViewHolder = null;
	/**
	 * Rect of the windowed view; fullscreen replaces the holder's layout, and cancelFullscreen
	 * puts this one back.
	 */
	private RelativeLayout.LayoutParams rlp_org = new RelativeLayout.LayoutParams(
			0, 0);
	private UZModuleContext myMc;
	/**
	 * Index of the entry read from the "videos" array; it stays 0 in this class and is echoed in
	 * each position report.
	 */
	private int vindex = 0;
	private String path;
	private String title;
	private String ak;
	/**
	 * Start position in milliseconds, applied by onPrepared once the source is ready.
	 */
	private int time = 0;

	/**
	 * Volatile because the timer thread reads it while script calls write it.
	 */
	private volatile boolean timerFlag = true;
	private Thread timer;
	/**
	 * Set by play and cleared nowhere here, so once play has run each later open also goes
	 * full-window.
	 */
	private boolean fullscreen = false;
	/**
	 * Static for the lifecycle hooks; when false, pausing the activity leaves playback running.
	 */
	public static boolean pauseInBackground = true;
	private float speed = 1.0f;
	/**
	 * Passed to the transient focus request in muteAudio; focus changes are ignored.
	 */
	private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Do nothing
		}

	};

	public BaiduPlayer(UZWebView webView) {
		super(webView);
	}

	/**
	 * Works like open but always lays the player out full-window in landscape.
	 */
	@UzJavascriptMethod
	public void jsmethod_play(UZModuleContext mc) {
		fullscreen = true;
		jsmethod_open(mc);

	}

	/**
	 * Any earlier player is stopped and released, and its view removed, before a new one replaces
	 * it. The context kept here receives every later status event, so open must run before the
	 * other calls that report status.
	 */
	@UzJavascriptMethod
	public void jsmethod_open(UZModuleContext mc) {

		if (mVV != null) {
			mVV.stopPlayback();
			mVV.release();
		}
		if (mViewHolder != null) {
			removeViewFromCurWindow(mViewHolder);
		}

		// Later events from the player, the timer and calljsStatus go to this context.
		myMc = mc;
		// Re-arms the poll loop that close or onClean stopped.
		timerFlag = true;

		mContext.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		int vr_x = 0;
		int vr_y = 0;
		int vr_w = 0;
		int vr_h = 0;
		try {
			// A "rect" object wins over "frame"; if a getInt fails, that coordinate and the ones
			// after it stay 0.
			JSONObject json = mc.optJSONObject("frame");
			if (mc.optJSONObject("rect") != null) {
				json = mc.optJSONObject("rect");
			}
			vr_x = json.getInt("x");
			vr_y = json.getInt("y");
			vr_w = json.getInt("w");
			vr_h = json.getInt("h");

		} catch (JSONException e1) {
		}

		// Takes the entry at vindex; "time" is in seconds, e.g. 12 becomes 12000 ms. A failing key
		// leaves the fields read before it as set.
		if (mc.optJSONArray("videos") != null) {
			JSONArray arr = mc.optJSONArray("videos");

			try {
				this.path = arr.getJSONObject(vindex).getString("video");
				this.title = arr.getJSONObject(vindex).getString("title");
				this.time = arr.getJSONObject(vindex).getInt("time") * 1000;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A non-empty "url" overrides any "videos" entry; its "pos" is also in seconds.
		if (mc.optString("url") != null && !mc.optString("url").equals("")) {
			this.path = mc.optString("url");
			this.title = mc.optString("title");
			this.time = mc.optInt("pos") * 1000;
		}

		// The prefix test also admits https; any other path is resolved through makeRealPath.
		if (!this.path.startsWith("http")) {
			this.path = makeRealPath(this.path);
		}
		
		// The speed is taken only when above 0.5; otherwise the previous value stays. onPrepared
		// applies it.
		if (mc.optDouble("speed") > 0.5) {
			this.speed = (float) mc.optDouble("speed");
		}
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(vr_w, vr_h);
		rlp.leftMargin = vr_x;
		rlp.topMargin = vr_y;
		// rlp_org is now the same object as rlp, so writes to rlp_org below also change rlp.
		this.rlp_org = rlp;
		this.mViewHolder = new RelativeLayout(mc.getContext());

		// The key comes from the secure values first, then from the feature config, and a fixed
		// string is used if both are empty.
		ak = getSecureValue("baiduAppkey");
		if (ak == null || ak.equals("")) {
			ak = getFeatureValue("vitamioPlayer", "baiduAppkey");
		}
		if (ak == null || ak.equals("")) {
			ak = "YOUR_BAIDU_AK";
		}

		BDCloudVideoView.setAK(ak);

		mVV = new BDCloudVideoView(mc.getContext());
		// Read here and handed to the player in onPrepared.
		pauseInBackground = mc.optBoolean("pauseInBackground");
		if (fullscreen || mc.optBoolean("fullscreen")) { // 全屏

			RelativeLayout.LayoutParams rlpf = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rlpf.leftMargin = 0;
			rlpf.topMargin = 0;
			// The holder fills the window; jsmethod_fullscreen then forces landscape and reports
			// "fullscreen".
			mViewHolder.addView(mVV, rlpf);

			insertViewToCurWindow(mViewHolder, rlpf);
			jsmethod_fullscreen(mc);

			// The rect is converted from dip to pixels and stored in rlp_org, so cancelFullscreen
			// can restore it.
			vr_x = UZUtility.dipToPix(vr_x);
			vr_y = UZUtility.dipToPix(vr_y);
			vr_w = UZUtility.dipToPix(vr_w);
			vr_h = UZUtility.dipToPix(vr_h);

			this.rlp_org.leftMargin = vr_x;
			this.rlp_org.topMargin = vr_y;
			this.rlp_org.width = vr_w;
			this.rlp_org.height = vr_h;

		} else {
			mViewHolder.addView(mVV, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			insertViewToCurWindow(mViewHolder, rlp);

		}

		// The listeners are set before start, so preparation, errors and completion reach this
		// module.
		mVV.setOnPreparedListener(this);

		mVV.setOnCompletionListener(this);
		mVV.setOnErrorListener(this);
		mVV.setOnInfoListener(this);
		mVV.setOnBufferingUpdateListener(this);
		mVV.setOnKeyListener(this);
		// new player listener
		mVV.setOnPlayerStateListener(this);
		// new seek complete listener
		mVV.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(IMediaPlayer mp) {

				// Skips the report once close has cleared the player.
				if (null != BaiduPlayer.mVV) {
					calljsStatus("seeked");
				}
			}
		});

		mVV.setVideoScalingMode(3);
		mVV.setVideoPath(path);

		mVV.setLogEnabled(false);

		mVV.setMaxProbeTime(2000);
		mVV.setTimeoutInUs(1000000);

		// Playback starts now; the seek to the saved time waits for onPrepared.
		mVV.start();
		startPositionTimer();

	}

	/**
	 * Swaps the source in the open player and keeps its view; the new "pos" is stored for
	 * onPrepared. The status is reported even when no player is open.
	 */
	public void jsmethod_setPath(UZModuleContext mc) {
		String path = mc.optString("url");

		if (!path.startsWith("http")) {
			path = makeRealPath(path);
		}

		time = mc.optInt("pos") * 1000;
		if (null != mVV) {
			mVV.stopPlayback();
			mVV.reSetRender();
			mVV.setVideoPath(path);
			mVV.start();
		}

		calljsStatus("setPath");
	}

	public void jsmethod_setRect(UZModuleContext mc) {

		int vr_x = 0;
		int vr_y = 0;
		int vr_w = 0;
		int vr_h = 0;
		try {

			// Values are converted from dip to pixels; a failing key leaves it and the later
			// coordinates at 0.
			vr_x = UZUtility.dipToPix(mc.optJSONObject("rect").getInt("x"));
			vr_y = UZUtility.dipToPix(mc.optJSONObject("rect").getInt("y"));
			vr_w = UZUtility.dipToPix(mc.optJSONObject("rect").getInt("w"));
			vr_h = UZUtility.dipToPix(mc.optJSONObject("rect").getInt("h"));

		} catch (JSONException e1) {
		}

		// rlp_org is updated even when the fullscreen flag is set, so a later cancelFullscreen
		// uses this rect.
		this.rlp_org.leftMargin = vr_x;
		this.rlp_org.topMargin = vr_y;
		this.rlp_org.width = vr_w;
		this.rlp_org.height = vr_h;

		if (mc.optBoolean("fullscreen")) { // 全屏
			jsmethod_fullscreen(mc);
		} else {
			if (mVV != null) {
				mVV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			if (mViewHolder != null) {
				mViewHolder.setLayoutParams(this.rlp_org);
			}
		}
		calljsStatus("setRect");
	}

	public void jsmethod_start(UZModuleContext mc) {

		// The status is reported before acting, so it goes out even when no player exists; resume
		// and pause follow the same order.
		calljsStatus("start");
		if (null != mVV) {
			mVV.start();
		}

	}

	public void jsmethod_resume(UZModuleContext mc) {
		calljsStatus("resume");
		if (null != mVV) {
			mVV.start();
		}
	}

	public void jsmethod_pause(UZModuleContext mc) {
		calljsStatus("pause");
		if (null != mVV) {
			mVV.pause();
		}

	}

	/**
	 * Seeks to 0 and starts, which also restarts a video that has completed.
	 */
	public void jsmethod_replay(UZModuleContext mc) {
		calljsStatus("replay");
		if (null != mVV) {

			mVV.seekTo(0);
			mVV.start();
		}

	}

	public void jsmethod_close(UZModuleContext mc) {
		// Ends the poll loop after its current sleep, since the thread is not interrupted here.
		timerFlag = false;

		// Abandons audio focus; both the player and the holder are then dropped, so later calls
		// find null.
		muteAudio(false);
		
		if (null != mVV) {
			mVV.stopPlayback();
			mVV.release();
			mVV = null;
		}

		if (null != mViewHolder) {
			removeViewFromCurWindow(mViewHolder);
			mViewHolder = null;
		}

	}

	/**
	 * The flag changes only while a player exists, but the status is reported either way.
	 */
	public void jsmethod_pauseInBackground(UZModuleContext mc) {

		if (null != mVV) {
			pauseInBackground = mc.optBoolean("pauseInBackground");
			mVV.setPauseInBackground(pauseInBackground);
		}

		calljsStatus("pauseInBackground");
	}

	/**
	 * Acts only when background pausing is allowed; onResume mirrors this with start.
	 */
	public static void onPause() {

		if (null != mVV && pauseInBackground) {
			mVV.pause();
		}
	}

	public static void onResume() {

		if (null != mVV && pauseInBackground) {
			mVV.start();
		}
	}

	/**
	 * Unlike close, this leaves the holder view in the window and the timer flag set.
	 */
	public static void onFinish() {
		if (null != mVV) {
			mVV.stopPlayback();
			mVV.release();
			mVV = null;
		}
	}
	
	
	/**
	 * Clamps to 0.5..2.0, e.g. 3.0 becomes 2.0 and 0.2 becomes 0.5; the value is also kept for the
	 * next onPrepared.
	 */
	public void jsmethod_setRate(UZModuleContext mc) {
		speed = (float) mc.optDouble("speed");

		if (speed < 0.5) {
			speed = 0.5f;
		}
		if (speed > 2.0) {
			speed = 2.0f;
		}
		
		if (null != mVV) {
			mVV.setSpeed(speed);
		}
		
		calljsStatus("setRate");
	}

	/**
	 * Formats to two decimals, e.g. 1.25 gives "1.25"; "data" is absent when no player is open.
	 */
	public void jsmethod_getRate(UZModuleContext mc) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("cmd", "getRate");
			if (null != mVV) {
				ret.put("data", df.format(mVV.getSpeed()));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mc.success(ret, true);
	}
	

	/**
	 * "pos" is in seconds. A target within 5 s of the end is moved back 5 s but not before 0, e.g.
	 * duration 100000 ms and pos 98 seek to 93000 ms.
	 */
	public void jsmethod_seek(UZModuleContext mc) {
		calljsStatus("seek");
		int mpos = mc.optInt("pos") * 1000;
		if (null != mVV) {
			if (mVV.getDuration() - mpos < 5000) {
				mpos = Math.max(mpos - 5000, 0);
			}

			mVV.seekTo(mpos);
		}
	}


	/**
	 * Position in whole seconds, truncated, e.g. 65432 ms gives 65.
	 */
	public void jsmethod_getCurrent(UZModuleContext mc) {

		JSONObject ret = new JSONObject();
		try {
			ret.put("cmd", "getDuration");
			if (null != mVV) {
				ret.put("data", mVV.getCurrentPosition() / 1000);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mc.success(ret, true);

	}

	public void jsmethod_getDuration(UZModuleContext mc) {

		JSONObject ret = new JSONObject();
		try {
			ret.put("cmd", "getDuration");
			if (null != mVV) {
				ret.put("data", mVV.getDuration() / 1000);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mc.success(ret, true);

	}
	

	/**
	 * "value" is a fraction of the maximum, e.g. a maximum of 15 and a value of 0.5 give 7 after
	 * the cast truncates.
	 */
	public void jsmethod_setVol(UZModuleContext mc) {
		calljsStatus("setVol");

		double value = mc.optDouble("value");
		AudioManager am = (AudioManager) this.mContext
				.getSystemService(Context.AUDIO_SERVICE);
		int current = (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, current,
				AudioManager.FLAG_PLAY_SOUND);

	}
	


	/**
	 * Reports the music volume as a fraction rounded to two decimals, e.g. 7 of 15 gives 0.47.
	 */
	public void jsmethod_getVol(UZModuleContext mc){
		
	    AudioManager am= (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);

        JSONObject ret = new JSONObject();
        try {
			ret.put("cmd","getvol");
			ret.put("data",  Double.parseDouble(df.format((double)am.getStreamVolume(AudioManager.STREAM_MUSIC)/am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mc.success(ret,true);
		
	}
	
	
	
	/**
	 * screenBrightness is -1 when the window has no override, so that case is reported as -1.0.
	 */
	public void jsmethod_getBrightness(UZModuleContext mc) {

		JSONObject ret = new JSONObject();
		try {
			ret.put("cmd", "getBrightness");
			ret.put("data",
					Double.parseDouble(df.format(mContext.getWindow()
							.getAttributes().screenBrightness)));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mc.success(ret, true);
	}

	/**
	 * Values above 1 are cut to 1; the attributes are written back so the change takes effect.
	 */
	public void jsmethod_setBrightness(UZModuleContext mc) {
		WindowManager.LayoutParams lpa = mContext.getWindow().getAttributes();
		float val = (float) mc.optDouble("value");
		if (val > 1.0f) {
			val = 1.0f;
		}

		lpa.screenBrightness = val;
		mContext.getWindow().setAttributes(lpa);

		calljsStatus("setBrightness");

	}
		
	private void changeOrientation() {
		WindowManager.LayoutParams attrs = mContext.getWindow().getAttributes();
		if (mContext.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {

			mContext.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mContext.getWindow().setAttributes(attrs);

			calljsStatus("fullscreen");

		} else {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mContext.getWindow().setAttributes(attrs);

			calljsStatus("cancelFullscreen");
		}
	}

	/**
	 * Hides the status bar, requests landscape and stretches both the player and the holder to the
	 * window; rlp_org is left intact for cancelFullscreen.
	 */
	public void jsmethod_fullscreen(UZModuleContext mc) {

		WindowManager.LayoutParams attrs = mContext.getWindow().getAttributes();
		
		mContext.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mContext.getWindow().setAttributes(attrs);

		RelativeLayout.LayoutParams rlpf = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rlpf.leftMargin = 0;
		rlpf.topMargin = 0;

		if (mVV != null) {
			mVV.setLayoutParams(rlpf);
		}

		if (mViewHolder != null) {
			mViewHolder.setLayoutParams(rlpf);
		}
		

		calljsStatus("fullscreen");
	}

	/**
	 * Returns to portrait and puts the holder back at rlp_org while the player fills the holder.
	 */
	public void jsmethod_cancelFullscreen(UZModuleContext mc) {

		WindowManager.LayoutParams attrs = mContext.getWindow().getAttributes();
		mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext.getWindow().setAttributes(attrs);
		mContext.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		if (mVV != null) {
			mVV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		if (mViewHolder != null) {
			mViewHolder.setLayoutParams(this.rlp_org);
		}
		calljsStatus("cancelFullscreen");
	}

	/**
	 * Sends status 1 under the given cmd to the context saved by open.
	 */
	public void calljsStatus(String cmd) {

		JSONObject ret = new JSONObject();

		try {
			ret.put("cmd", cmd);
			ret.put("status", 1);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		myMc.success(ret, false);

	}
	
	/**
	 * Runs on the timer thread. It copies mVV into a local so a close on another thread cannot
	 * null it between the check and the calls. Nothing is sent while playback is paused or
	 * stopped.
	 */
	public void timeupdate(){
		BDCloudVideoView vv = mVV;
		if(null== vv || !vv.isPlaying() ) return;
		
		JSONObject ret = new JSONObject();
		try {
			// Shifting right by 10 divides by 1024 and rounds down, e.g. 204800 becomes 200.
			long dl=vv.getDownloadSpeed() >> 10;
			
			ret.put("cmd", "playing");
			ret.put("time", vv.getCurrentPosition() / 1000);
			ret.put("vindex", vindex);
			ret.put("timeupdate", "true");
			// report a random placeholder speed while no download rate is known
			ret.put("speed",dl==0?40+ 100*Math.random():dl);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		myMc.success(ret, false);
		
	}


	/**
	 * true requests transient focus on the music stream and false abandons focus; the result tells
	 * whether the request was granted.
	 */
	public boolean muteAudio(boolean bMute) { 
		 AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE); 
		 boolean isSuccess;
		 if (bMute) { 
			 int result = am.requestAudioFocus(mOnAudioFocusChangeListener,
					 AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			 if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				 isSuccess = true;
			 } else {
				 isSuccess = false;
			 }
		} else { 
			// abandon Audio
			int result = am.abandonAudioFocus(null);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
		}
		return isSuccess;
	}


	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
		if (null == mVV) {
			return;
		}

		if (mp.isPlaying() && percent > 10) {
			return;
		}
		
		JSONObject ret = new JSONObject();
		
		try {
			ret.put("cmd", "buffering");
			ret.put("data", percent > 100 ? 100 : percent);
			ret.put("speed", mVV.getDownloadSpeed() >> 10);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		myMc.success(ret, false);

	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		
		return false;
	}

	/**
	 * Reports a playerStatus whose status name is chosen from framework_err; codes not listed keep
	 * "onError".
	 */
	@Override
	public boolean onError(IMediaPlayer player, int framework_err, int extra) {
		String status = "onError";
		switch (framework_err)

		{
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			status = "MEDIA_ERROR_MALFORMED";
			break;

		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			status = "MEDIA_ERROR_MALFORMED";
			break;

		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			status = "MEDIA_ERROR_MALFORMED";
			break;

		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			status = "MEDIA_ERROR_MALFORMED";
			break;

		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			status = "MEDIA_ERROR_MALFORMED";
			break;

		case 800:
			status = "MEDIA_ERROR_MALFORMED";
			break;

		default:

		}

		JSONObject ret = new JSONObject();

		try {
			ret.put("cmd", "playerStatus");
			ret.put("status", status);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		myMc.success(ret, false);
		return false;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		if (null==mVV) {
			return;
		}
			
		JSONObject ret = new JSONObject();
		try {
			ret.put("timeupdate", "true");
			ret.put("cmd", "playing");
			ret.put("eventType", "complete");
			ret.put("time", mVV.getCurrentPosition() / 1000);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		myMc.success(ret, false);
	}

	@Override
	public void onPrepared(IMediaPlayer mediaPlayer) {
		
		// Applies the speed that open or setRate stored before the source was ready.
		mVV.setSpeed(speed);

		// A start position within 5 s of the end is pulled back 5 s but not before 0, as in seek.
		if ((mediaPlayer.getDuration() - this.time) < 5000) {
			this.time = Math.max(this.time - 5000, 0);
		}

		mVV.seekTo(this.time);
		mVV.setPauseInBackground(pauseInBackground);
		
		JSONObject ret = new JSONObject();
		try {
			ret.put("cmd", "playerStatus");
			ret.put("status", "statusReady");
			ret.put("duration", mediaPlayer.getDuration() / 1000);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The ready status is sent only when the player reports itself playable; the seek and
		// settings above apply either way.
		if (mediaPlayer.isPlayable()) {
			myMc.success(ret, false);
		}
	}

	/**
	 * Releases the shared player and stops the position timer when the module is cleaned up.
	 */
	@Override
	protected void onClean() {
		if (mVV != null) {
			mVV.stopPlayback();
			mVV.release();
		}

		mVV = null;
		timerFlag = false;
		super.onClean();
	}

	@Override
	public boolean onKey(View v, int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_BACK) {
			jsmethod_close(myMc);
		}

		return true;
	}

	@Override
	public void onPlayerStateChanged(BDCloudVideoView.PlayerState nowState) {

	}
	
	/**
	 * Polls the position every second until close or onClean clears timerFlag. A later open stops
	 * this timer and starts its own.
	 */
	private void startPositionTimer() {
        // Interrupting the old thread makes its sleep throw, so its loop returns even though open
        // has just set timerFlag true again.
        if (timer != null) {
            timer.interrupt();
        }

        timer = new Thread(new Runnable() {
            @Override
            public void run() {

                while (timerFlag ) {
                    try {
                        Thread.sleep(1000);

                        // timeupdate runs on this thread, not on the UI thread.
                        timeupdate();

                    } catch (InterruptedException err) {
                        return;
                    }

                }
            }
        });
        timer.start();

    }
	
	/**
	 * Opens product links in the store app through its own URL scheme, and nothing when that app is
	 * missing. indexOf must be above 0, so the domain must not start the string.
	 */
	public  void jsmethod_openTb(UZModuleContext mc){

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri uri = null;
        String url=mc.optString("url");
        if(null!=url){
            if(url.indexOf("taobao.com")>0){
                uri = Uri.parse("taobao://"+url.replace("https://", "").replace("http://", ""));
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }else if( url.indexOf("tmall.com")>0 ){
                // Here the whole URL, scheme included, is passed as the query of the client link.
                uri = Uri.parse("tmall://tmallclient/?" + url);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Opens the rating page for "package", or for a fixed package name when it is empty. If no
     * market app handles it, two other store activities are tried in turn, each failure passing to
     * the next.
     */
    public void jsmethod_myScore(UZModuleContext mc){
        String packageName = "";
        if (null == mc.optString("package") || "".equals(mc.optString("package"))) {
            packageName = "com.caldarex.congyevip";
        } else {
            packageName = mc.optString("package");
        }

        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            goToSamsungappsMarket(packageName);
        }
    }
    private void goToSamsungappsMarket(String packageName){
        Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName);
        Intent goToMarket = new Intent();
        goToMarket.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
        goToMarket.setData(uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            goToLeTVStoreDetail(packageName);
        }
    }
    /**
     * Last fallback; if it fails too, the error is only logged.
     */
    private void goToLeTVStoreDetail(String packageName){
        Intent intent = new Intent();
        intent.setClassName("com.letv.app.appstore", "com.letv.app.appstore.appmodule.details.DetailsActivity");
        intent.setAction("com.letv.app.appstore.appdetailactivity");
        intent.putExtra("packageName", packageName);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
