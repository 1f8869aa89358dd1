/*
 * Runs a page file line by line against the player module and prints what the module sends back,
 * each activity it starts, and the screen state. Each line's first word is either a host action
 * such as registering media, waiting, a lifecycle hook, the back key, a player error or a screen
 * dump, or else a module method name whose JSON is the rest of the line. After each non-blank line
 * the main looper is idled and started activities are drained and printed, so output follows the
 * line that caused it.
 */
package com.caldarex.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The example host: does the app engine's part for one page file and no more. It lays the page
 * window, creates the module on its web view and runs the page's lines, printing each callback as
 * "method -> json". Run it with: mvn -q test -Dtest=ExamplePage -Dpage=example/page.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ExamplePage {
	/**
	 * Shadow of the most recently created MediaPlayer, set by the create listener; an error line
	 * before any player exists finds it null.
	 */
	private ShadowMediaPlayer device;

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout window = new RelativeLayout(activity);
		UZWebView page = new UZWebView(activity);
		window.addView(page);
		activity.setContentView(window);
		BaiduPlayer module = new BaiduPlayer(page);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> device = shadow);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());

		// The file path comes from the page system property; each trimmed line splits into the
		// command word and the rest, and the rest splits on single spaces into positional
		// arguments.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
			String[] w = line.trim().split(" ", 2);
			String[] args = w.length > 1 ? w[1].split(" ") : new String[0];
			switch (w[0]) {
			// A blank line skips the looper idle and the activity drain below.
			case "":
				continue;
			case "media":
				// media <url> <ms> registers a source with its duration in milliseconds so a later
				// open can prepare it.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(args[0]),
						new ShadowMediaPlayer.MediaInfo(Integer.parseInt(args[1]), 0));
				break;
			case "wait":
				// Both clocks move: the looper's for posted player work, and real time for
				// anything timed by the wall clock.
				looper.idleFor(Duration.ofMillis(Long.parseLong(args[0])));
				Thread.sleep(Long.parseLong(args[0]));
				break;
			case "background":
				BaiduPlayer.onPause();
				break;
			case "foreground":
				BaiduPlayer.onResume();
				break;
			case "finish":
				BaiduPlayer.onFinish();
				break;
			case "back":
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				break;
			case "error":
				// error <what> <extra> raises the error on the last created MediaPlayer, which the
				// video view passes on to the module.
				device.invokeErrorListener(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
				break;
			case "clean":
				module.onClean();
				break;
			case "screen":
				System.out.println("screen: " + screen(activity));
				break;
			default:
				String method = w[0];
				// The whole rest of the line is the JSON, an empty object when absent; a word with
				// no matching jsmethod_ throws NoSuchMethodException and ends the run.
				UZModuleContext mc = new UZModuleContext(new JSONObject(w.length > 1 ? w[1] : "{}"), activity,
						ret -> System.out.println(method + " -> " + ret));
				BaiduPlayer.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, mc);
			}
			// Runs what the line posted, such as a prepare or a seek completion, before started
			// activities are read.
			looper.idle();
			Intent started;
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				System.out.println("started: " + (started.getData() != null ? started.getData() : started.getComponent()));
			}
		}
	}

	private static String screen(Activity activity) {
		int orientation = activity.getRequestedOrientation();
		String text = (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape"
				: orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "unspecified")
				+ ", fullscreen " + ((activity.getWindow().getAttributes().flags
						& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// After close or finish the static view is null, so no frame is read.
		if (BaiduPlayer.mVV == null) {
			return text + ", no player";
		}
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) ((View) BaiduPlayer.mVV.getParent())
				.getLayoutParams();
		return text + ", frame " + frame.leftMargin + "," + frame.topMargin + " " + frame.width + "x" + frame.height;
	}
}
