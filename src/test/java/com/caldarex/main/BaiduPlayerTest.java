/*
 * Exercises the player module through its script methods the way a page would, checking both the
 * view it places in the page window and the JSON events its callbacks send. Each test builds a
 * fresh activity whose content is a RelativeLayout holding the web view, creates the module on
 * that web view, and registers two media sources with Robolectric's ShadowMediaPlayer so preparing
 * them succeeds with known durations. Calls go through call(), whose callback appends to the
 * shared events list that last() searches, while get() runs a getter and returns its single
 * answer. Player events arrive by idling the main looper, so asserts on them must follow idle().
 */
package com.caldarex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the module as the engine does: a page window holding the web view, script calls with
 * their JSON, media the device knows, and the main looper idled for the player's events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BaiduPlayerTest {
	private static final String URL = "http://example.com/a.mp4";
	private static final String OTHER = "http://example.com/b.mp4";
	private static final String WINDOWED = "{rect:{x:0,y:0,w:320,h:180},url:'" + URL + "'}";
	/**
	 * Every callback of every call in a test lands here in order; a copy-on-write list keeps the
	 * loop in last() working even if a callback is added from another thread during the real-time
	 * wait.
	 */
	private final List<JSONObject> events = new CopyOnWriteArrayList<>();
	private Activity activity;
	private RelativeLayout window;
	private BaiduPlayer player;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		window = new RelativeLayout(activity);
		UZWebView page = new UZWebView(activity);
		window.addView(page);
		activity.setContentView(window);
		player = new BaiduPlayer(page);
		// Durations are given in milliseconds, while the module reports seconds: 100000 shows as
		// duration 100 and 60000 as 60.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(100000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() throws Exception {
		// BaiduPlayer.mVV is static, so each test closes the player to keep its view from carrying
		// over into the next test.
		player.jsmethod_close(call("{}"));
	}

	/**
	 * Wraps the JSON as a script call on this activity; every answer it gets is appended to
	 * events.
	 */
	private UZModuleContext call(String json) throws Exception {
		return new UZModuleContext(new JSONObject(json), activity, events::add);
	}

	private void open(String json) throws Exception {
		player.jsmethod_open(call(json));
		// Idling for zero time runs what is already due on the main looper, which delivers the
		// prepare of the source, so ready and duration are known when open() returns.
		idle(0);
	}

	private void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs everything due by then; the
		// shadowed player's position moves with this clock, so idle(12999) leaves it at 12999 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Returns the latest matching event, since a later match overwrites an earlier one; null when
	 * none matched, which tests use to show that something was not sent.
	 */
	private JSONObject last(String cmd) {
		JSONObject found = null;
		for (JSONObject e : events) {
			if (cmd.equals(e.optString("cmd"))) {
				found = e;
			}
		}
		return found;
	}

	private JSONObject get(String method) throws Exception {
		List<JSONObject> answer = new ArrayList<>();
		// Calls jsmethod_<method> through reflection with an empty JSON and a private answer list,
		// so getter answers never mix into events; answer.get(0) throws if the getter answered
		// nothing.
		BaiduPlayer.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(player,
				new UZModuleContext(new JSONObject(), activity, answer::add));
		return answer.get(0);
	}

	private RelativeLayout.LayoutParams frame() {
		// Position and size live on the RelativeLayout params of the view's parent in the page
		// window, while the view itself fills that parent with MATCH_PARENT.
		return (RelativeLayout.LayoutParams) ((View) BaiduPlayer.mVV.getParent()).getLayoutParams();
	}

	private boolean fullscreenFlag() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void open_showsThePlayerAndReportsReadyThenPlaying() throws Exception {
		// open takes the rect numbers as given: x 10, y 20 and w 300 land unchanged in the frame,
		// unlike setRect and cancelFullscreen below, which convert to pixels.
		open("{rect:{x:10,y:20,w:300,h:200},url:'" + URL + "'}");

		// Two children: the web view and the player's frame.
		assertEquals(2, window.getChildCount());
		assertEquals(10, frame().leftMargin);
		assertEquals(20, frame().topMargin);
		assertEquals(300, frame().width);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, BaiduPlayer.mVV.getLayoutParams().width);
		JSONObject ready = last("playerStatus");
		assertEquals("statusReady", ready.getString("status"));
		assertEquals(100, ready.getInt("duration"));

		open(WINDOWED);
		// Opening again while a player is open still leaves a single frame in the window.
		assertEquals(2, window.getChildCount());
		events.clear();
		// Real time, not looper time: 1.5 s after the second open exactly one playing event
		// carrying timeupdate must have arrived, so the repeated open does not double the time
		// updates.
		Thread.sleep(1500);
		assertEquals(1, events.stream().filter(e -> "playing".equals(e.optString("cmd"))).count());
		assertEquals("true", last("playing").getString("timeupdate"));
	}

	@Test
	public void open_emptyUrlPlaysTheFirstVideoFromItsTime() throws Exception {
		// With an empty url, open plays the first entry of videos from its time: the 60000 ms
		// source reports 60 s and the position reads 30 s.
		open("{frame:{x:0,y:0,w:320,h:180},url:'',videos:[{video:'" + OTHER + "',title:'b',time:30}]}");

		assertEquals(60, last("playerStatus").getInt("duration"));
		assertEquals(30, get("getCurrent").getInt("data"));
	}

	@Test
	public void startAndSeekArePulledBackWithinFiveSecondsOfTheEnd() throws Exception {
		open("{rect:{x:0,y:0,w:320,h:180},url:'" + URL + "',pos:98}");
		// pos 98 on the 100 s source is within five seconds of the end, and playback starts at
		// 93000 ms; seek to the same pos below lands at the same place.
		assertEquals(93000, BaiduPlayer.mVV.getCurrentPosition());

		player.jsmethod_seek(call("{pos:98}"));
		idle(0);
		assertEquals(93000, BaiduPlayer.mVV.getCurrentPosition());
	}

	@Test
	public void seek_reportsSeekThenSeeked() throws Exception {
		open(WINDOWED);
		events.clear();

		player.jsmethod_seek(call("{pos:40}"));
		// seek is reported at once, while seeked waits for the player's seek completion, which
		// only arrives when the looper runs.
		assertNotNull(last("seek"));
		assertNull(last("seeked"));
		idle(0);
		assertNotNull(last("seeked"));
		assertEquals(40000, BaiduPlayer.mVV.getCurrentPosition());
	}

	@Test
	public void play_isFullscreenAndCancelRestoresTheFrameInPixels() throws Exception {
		// play needs no prior open: it creates the view and goes fullscreen in landscape.
		player.jsmethod_play(call("{rect:{x:10,y:20,w:300,h:200},url:'" + URL + "'}"));
		idle(0);

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(fullscreenFlag());
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, frame().width);
		assertEquals("statusReady", last("playerStatus").getString("status"));

		player.jsmethod_cancelFullscreen(call("{}"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertFalse(fullscreenFlag());
		// The rect from play comes back converted at xhdpi density 2: x 10 gives margin 20, and w
		// 300 gives (int)(300 * 2 + 0.5) = 600.
		assertEquals(20, frame().leftMargin);
		assertEquals(600, frame().width);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, BaiduPlayer.mVV.getLayoutParams().width);
		assertNotNull(last("cancelFullscreen"));
	}

	@Test
	public void fullscreen_fillsTheWindowInLandscape() throws Exception {
		open(WINDOWED);

		player.jsmethod_fullscreen(call("{}"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(fullscreenFlag());
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, frame().height);
		assertNotNull(last("fullscreen"));
	}

	@Test
	public void setRect_movesTheFrameInPixelsOrGoesFullscreen() throws Exception {
		open(WINDOWED);

		player.jsmethod_setRect(call("{rect:{x:5,y:6,w:100,h:50}}"));
		// setRect converts dp to pixels: x 5 gives 10, y 6 gives 12, h 50 gives 100.
		assertEquals(10, frame().leftMargin);
		assertEquals(12, frame().topMargin);
		assertEquals(100, frame().height);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, BaiduPlayer.mVV.getLayoutParams().height);
		assertNotNull(last("setRect"));

		player.jsmethod_setRect(call("{rect:{x:5,y:6,w:100,h:50},fullscreen:true}"));
		// With fullscreen true the frame fills the window instead of taking the rect, and the
		// window's fullscreen flag is set.
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, frame().width);
		assertTrue(fullscreenFlag());
	}

	@Test
	public void setPath_playsTheNewSourceInTheSameView() throws Exception {
		open(WINDOWED);
		BDCloudVideoView view = BaiduPlayer.mVV;

		player.jsmethod_setPath(call("{url:'" + OTHER + "',pos:10}"));
		// setPath answers before the new source is prepared, so the rest is checked after idling.
		assertNotNull(last("setPath"));
		idle(0);
		// The view is reused, and the 60 s duration and the 10 s start show that the new source
		// was loaded into it.
		assertSame(view, BaiduPlayer.mVV);
		assertEquals(60, last("playerStatus").getInt("duration"));
		assertEquals(10000, view.getCurrentPosition());
		assertTrue(view.isPlaying());
	}

	@Test
	public void playback_pausesResumesAndReplays() throws Exception {
		open(WINDOWED);
		// Twenty seconds in, well before the 100 s end, so pause and resume act on live playback.
		idle(20000);

		player.jsmethod_pause(call("{}"));
		assertFalse(BaiduPlayer.mVV.isPlaying());
		player.jsmethod_resume(call("{}"));
		assertTrue(BaiduPlayer.mVV.isPlaying());
		player.jsmethod_pause(call("{}"));
		player.jsmethod_start(call("{}"));
		assertTrue(BaiduPlayer.mVV.isPlaying());
		player.jsmethod_replay(call("{}"));
		idle(0);
		// After replay and an idle, the position is back at 0 and playback goes on.
		assertEquals(0, BaiduPlayer.mVV.getCurrentPosition());
		assertTrue(BaiduPlayer.mVV.isPlaying());
		for (String cmd : new String[] { "pause", "resume", "start", "replay" }) {
			assertNotNull(cmd, last(cmd));
		}
	}

	@Test
	public void rate_isClampedAndReportedWithTwoDecimals() throws Exception {
		open("{rect:{x:0,y:0,w:320,h:180},url:'" + URL + "',speed:1.25}");
		assertEquals("1.25", get("getRate").getString("data"));

		player.jsmethod_setRate(call("{speed:3}"));
		// Speeds are kept between 0.5 and 2: 3 reads back as 2.00 and 0.2 as 0.50, each answer
		// with two decimals.
		assertEquals("2.00", get("getRate").getString("data"));
		player.jsmethod_setRate(call("{speed:0.2}"));
		assertEquals("0.50", get("getRate").getString("data"));
		player.jsmethod_setRate(call("{speed:1.5}"));
		assertEquals("1.50", get("getRate").getString("data"));
	}

	@Test
	@Config(qualifiers = "de")
	public void decimalAnswers_keepAPointInAGermanLocale() throws Exception {
		open(WINDOWED);
		// Under the de locale a locale-dependent format would write 1,00; the answers must keep a
		// point so they read back as numbers.
		assertEquals("1.00", get("getRate").getString("data"));
		player.jsmethod_setVol(call("{value:0.5}"));
		assertEquals(0.47, get("getVol").getDouble("data"), 0);
		assertEquals(-1, get("getBrightness").getDouble("data"), 0);
	}

	@Test
	public void position_isReportedInWholeSeconds() throws Exception {
		open(WINDOWED);
		idle(12999);

		// 12999 ms is reported as 12, so seconds are truncated, not rounded.
		assertEquals(12, get("getCurrent").getInt("data"));
		assertEquals(100, get("getDuration").getInt("data"));
	}

	@Test
	public void volume_isAFractionOfTheMusicMaximum() throws Exception {
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The numbers below rest on this music-stream maximum of 15.
		assertEquals(15, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		open(WINDOWED);

		player.jsmethod_setVol(call("{value:0.5}"));
		// 0.5 of 15 is 7.5, set as 7; reading back gives 7 / 15 = 0.4667, answered as 0.47.
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0.47, get("getVol").getDouble("data"), 0);
	}

	@Test
	public void brightness_followsTheSystemUntilSetAndIsCappedAtOne() throws Exception {
		open(WINDOWED);
		// -1 is the window's value for following the system brightness, kept until setBrightness
		// is called.
		assertEquals(-1, get("getBrightness").getDouble("data"), 0);

		player.jsmethod_setBrightness(call("{value:0.3}"));
		assertEquals(0.3, get("getBrightness").getDouble("data"), 0);
		player.jsmethod_setBrightness(call("{value:1.5}"));
		// 1.5 is capped to 1 on the window's screenBrightness.
		assertEquals(1, activity.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void closeAndTheBackKeyRemoveTheView() throws Exception {
		open(WINDOWED);
		player.jsmethod_close(call("{}"));
		assertNull(BaiduPlayer.mVV);
		assertEquals(1, window.getChildCount());

		open(WINDOWED);
		// The key goes through the activity to the focused view, and the video view requests focus
		// when attached; the press must end with the player closed as by close.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(BaiduPlayer.mVV);
		assertEquals(1, window.getChildCount());
	}

	@Test
	public void background_actsOnlyWhilePauseInBackgroundIsSet() throws Exception {
		open("{rect:{x:0,y:0,w:320,h:180},url:'" + URL + "',pauseInBackground:true}");
		// onPause, onResume and onFinish are static lifecycle hooks, not script calls, and act on
		// the static view.
		BaiduPlayer.onPause();
		assertFalse(BaiduPlayer.mVV.isPlaying());
		BaiduPlayer.onResume();
		assertTrue(BaiduPlayer.mVV.isPlaying());

		player.jsmethod_pauseInBackground(call("{pauseInBackground:false}"));
		assertNotNull(last("pauseInBackground"));
		BaiduPlayer.onPause();
		// With pauseInBackground false, going to the background leaves playback running.
		assertTrue(BaiduPlayer.mVV.isPlaying());

		BaiduPlayer.onFinish();
		assertNull(BaiduPlayer.mVV);
	}

	@Test
	public void clean_releasesThePlayer() throws Exception {
		open(WINDOWED);
		player.onClean();
		assertNull(BaiduPlayer.mVV);
	}

	@Test
	public void events_completionErrorsAndBuffering() throws Exception {
		open(WINDOWED);
		// Idling the full 100 s plays to the end, and completion is sent as a playing event of
		// type complete.
		idle(100000);
		assertEquals("complete", last("playing").getString("eventType"));

		int[] malformed = { -1007, 200, -110, 1, -1010, 800 };
		for (int code : malformed) {
			player.onError(BaiduPlayer.mVV, code, 0);
			// Each of the six codes above gives the same MEDIA_ERROR_MALFORMED status, while 100
			// below gets the generic onError status.
			assertEquals("MEDIA_ERROR_MALFORMED", last("playerStatus").getString("status"));
		}
		player.onError(BaiduPlayer.mVV, 100, 0);
		assertEquals("onError", last("playerStatus").getString("status"));

		player.jsmethod_replay(call("{}"));
		player.onBufferingUpdate(BaiduPlayer.mVV, 50);
		// A 50 update right after replay sends nothing, a 5 update is sent as it is, and 150 after
		// pausing is sent capped at 100.
		assertNull(last("buffering"));
		player.onBufferingUpdate(BaiduPlayer.mVV, 5);
		assertEquals(5, last("buffering").getInt("data"));
		player.jsmethod_pause(call("{}"));
		player.onBufferingUpdate(BaiduPlayer.mVV, 150);
		assertEquals(100, last("buffering").getInt("data"));
	}

	@Test
	public void openTb_opensStoreLinksInTheirApps() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		player.jsmethod_openTb(call("{url:'https://item.taobao.com/item.htm?id=1'}"));
		// A store item link is rewritten into that store app's own scheme, and a link on the
		// second store's host is passed whole after a fixed prefix.
		assertEquals("taobao://item.taobao.com/item.htm?id=1", shadow.getNextStartedActivity().getDataString());
		player.jsmethod_openTb(call("{url:'http://detail.tmall.com/x'}"));
		assertEquals("tmall://tmallclient/?http://detail.tmall.com/x", shadow.getNextStartedActivity().getDataString());

		player.jsmethod_openTb(call("{url:'http://example.com/x'}"));
		player.jsmethod_openTb(call("{url:'taobao.com/x'}"));
		// A link on another host, or one with no scheme, starts nothing.
		assertNull(shadow.getNextStartedActivity());

		// From here Robolectric only starts activities that resolve; with no app for the scheme
		// the call must start nothing and not throw.
		shadowOf(activity.getApplication()).checkActivities(true);
		player.jsmethod_openTb(call("{url:'https://item.taobao.com/item.htm?id=1'}"));
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void myScore_fallsBackFromTheMarketToTwoVendorStores() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		player.jsmethod_myScore(call("{}"));
		// With no package given, the market link names a fixed package.
		assertEquals("market://details?id=com.caldarex.congyevip", shadow.getNextStartedActivity().getDataString());

		shadowOf(activity.getApplication()).checkActivities(true);
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		ComponentName letv = new ComponentName("com.letv.app.appstore", "com.letv.app.appstore.appmodule.details.DetailsActivity");
		pm.addActivityIfNotPresent(letv);
		pm.addIntentFilterForActivity(letv, new IntentFilter("com.letv.app.appstore.appdetailactivity"));
		player.jsmethod_myScore(call("{package:'a.b'}"));
		// With resolution checked and no market app, the first vendor store, found by its detail
		// action, gets the package as the packageName extra.
		assertEquals("a.b", shadow.getNextStartedActivity().getStringExtra("packageName"));

		ComponentName samsung = new ComponentName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
		pm.addActivityIfNotPresent(samsung);
		IntentFilter http = new IntentFilter();
		http.addDataScheme("http");
		pm.addIntentFilterForActivity(samsung, http);
		player.jsmethod_myScore(call("{package:'a.b'}"));
		Intent started = shadow.getNextStartedActivity();
		// Once a second vendor store that handles http is present it is chosen over the first,
		// with an http detail address carrying the package as appId.
		assertEquals(samsung, started.getComponent());
		assertEquals("http://www.samsungapps.com/appquery/appDetail.as?appId=a.b", started.getDataString());
	}
}
