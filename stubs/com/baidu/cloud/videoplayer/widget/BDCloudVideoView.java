// Small replacement for the player SDK's cloud video view (outside code that can't be had): a
// SurfaceView that plays through one android.media.MediaPlayer. The members that tune the SDK's
// own decoder keep nothing here.
package com.baidu.cloud.videoplayer.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.baidu.cloud.media.player.IMediaPlayer;

/**
 * Wraps one android.media.MediaPlayer in a SurfaceView and tracks a PlayerState; setState stores
 * each change and reports it to the state listener. setVideoPath resets the player and prepares it
 * asynchronously. A start call made before preparation only sets a flag, which onPrepared acts on
 * after it reapplies the stored speed and calls the prepared listener. Position and duration give
 * 0, and seeks and speed changes are not passed on, unless the state is prepared, playing, paused
 * or completed. Each MediaPlayer callback goes to the matching listener, if one is set, with the
 * view as the player. The surface is handed to the player once it is created.
 */
public class BDCloudVideoView extends SurfaceView implements IMediaPlayer, SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlayerState {
		STATE_ERROR, STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_PLAYBACK_COMPLETED
	}

	public interface OnPlayerStateListener {
		void onPlayerStateChanged(PlayerState nowState);
	}

	private static String sAk;
	private MediaPlayer mPlayer = new MediaPlayer();
	private PlayerState mState = PlayerState.STATE_IDLE;
	private boolean mStartWhenPrepared = false;
	private float mSpeed = 1.0f;
	private IMediaPlayer.OnPreparedListener mOnPreparedListener;
	private IMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IMediaPlayer.OnErrorListener mOnErrorListener;
	private IMediaPlayer.OnInfoListener mOnInfoListener;
	private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private OnPlayerStateListener mOnPlayerStateListener;

	public BDCloudVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		// Like a video view it takes focus, so keys reach its key listener.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public static void setAK(String ak) {
		sAk = ak;
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}

	public void setOnPlayerStateListener(OnPlayerStateListener l) {
		mOnPlayerStateListener = l;
	}

	/**
	 * Resets the player and prepares the new source asynchronously. A source that can't be set is
	 * reported to the error listener with what 1.
	 */
	public void setVideoPath(String path) {
		mPlayer.reset();
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepareAsync();
			setState(PlayerState.STATE_PREPARING);
		} catch (Exception e) {
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Plays now when prepared, else once prepared.
	 */
	public void start() {
		mStartWhenPrepared = true;
		if (isPlayable()) {
			mPlayer.start();
			setState(PlayerState.STATE_PLAYING);
		}
	}

	public void pause() {
		mStartWhenPrepared = false;
		if (isPlaying()) {
			mPlayer.pause();
			setState(PlayerState.STATE_PAUSED);
		}
	}

	public void seekTo(int msec) {
		if (isPlayable()) {
			mPlayer.seekTo(msec);
		}
	}

	public int getCurrentPosition() {
		return isPlayable() ? mPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return isPlayable() ? mPlayer.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		return isPlayable() && mPlayer.isPlaying();
	}

	@Override
	public boolean isPlayable() {
		return mState == PlayerState.STATE_PREPARED || mState == PlayerState.STATE_PLAYING
				|| mState == PlayerState.STATE_PAUSED || mState == PlayerState.STATE_PLAYBACK_COMPLETED;
	}

	public void stopPlayback() {
		mStartWhenPrepared = false;
		mPlayer.reset();
		setState(PlayerState.STATE_IDLE);
	}

	public void release() {
		mStartWhenPrepared = false;
		mPlayer.release();
		setState(PlayerState.STATE_IDLE);
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
		if (isPlayable()) {
			mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		}
	}

	public float getSpeed() {
		return mSpeed;
	}

	/**
	 * MediaPlayer reports no download rate.
	 */
	public long getDownloadSpeed() {
		return 0;
	}

	public void reSetRender() {
	}

	public void setVideoScalingMode(int mode) {
	}

	public void setLogEnabled(boolean enabled) {
	}

	public void setMaxProbeTime(int ms) {
	}

	public void setTimeoutInUs(int us) {
	}

	public void setPauseInBackground(boolean pause) {
	}

	private void setState(PlayerState state) {
		mState = state;
		if (mOnPlayerStateListener != null) {
			mOnPlayerStateListener.onPlayerStateChanged(state);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestFocus();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(PlayerState.STATE_PREPARED);
		setSpeed(mSpeed);
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(this);
		}
		if (mStartWhenPrepared) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mStartWhenPrepared = false;
		setState(PlayerState.STATE_PLAYBACK_COMPLETED);
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(this);
		}
	}

	/**
	 * The error is handled here, so MediaPlayer reports no completion after it.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mStartWhenPrepared = false;
		setState(PlayerState.STATE_ERROR);
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(this, what, extra);
		}
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return mOnInfoListener != null && mOnInfoListener.onInfo(this, what, extra);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mOnSeekCompleteListener != null) {
			mOnSeekCompleteListener.onSeekComplete(this);
		}
	}
}
