// Stand-in for the Vitamio video library's VideoView: a SurfaceView playing a path or URL through
// Android's own MediaPlayer, reporting to Vitamio's listener interfaces and driving a MediaController.
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

/**
 * There is no onMeasure here, so the view keeps its layout size, while Vitamio's VideoView sizes
 * itself to the video's dimensions.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {
	private String mPath;
	private MediaPlayer mMediaPlayer;
	private boolean mPrepared;
	private boolean mTargetPlaying;
	private long mSeekWhenPrepared;
	private SurfaceHolder mHolder;
	private MediaController mMediaController;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mHolder = holder;
				if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
			}

			// Empty, so a size change starts nothing. Vitamio's VideoView records the surface size
			// here and may start a pending play; here only onPrepared starts playback.
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				mHolder = null;
				if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
			}
		});
	}

	public void setVideoPath(String path) {
		mPath = path;
		mSeekWhenPrepared = 0;
		openVideo();
	}

	private void openVideo() {
		release();
		mMediaPlayer = new MediaPlayer();
		Events events = new Events();
		mMediaPlayer.setOnPreparedListener(events);
		mMediaPlayer.setOnErrorListener(events);
		mMediaPlayer.setOnInfoListener(events);
		mMediaPlayer.setOnBufferingUpdateListener(events);
		mMediaPlayer.setOnCompletionListener(events);
		mMediaPlayer.setOnSeekCompleteListener(events);
		try {
			mMediaPlayer.setDataSource(mPath);
			if (mHolder != null) mMediaPlayer.setDisplay(mHolder);
			mMediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			events.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
	}

	private class Events implements android.media.MediaPlayer.OnPreparedListener,
			android.media.MediaPlayer.OnErrorListener, android.media.MediaPlayer.OnInfoListener,
			android.media.MediaPlayer.OnBufferingUpdateListener,
			android.media.MediaPlayer.OnCompletionListener,
			android.media.MediaPlayer.OnSeekCompleteListener {
		@Override
		public void onPrepared(android.media.MediaPlayer mp) {
			mPrepared = true;
			if (mMediaController != null) mMediaController.setEnabled(true);
			if (mSeekWhenPrepared != 0) seekTo(mSeekWhenPrepared);
			if (mTargetPlaying) {
				start();
				if (mMediaController != null) mMediaController.show();
			}
		}

		// Always handled, as Android's own VideoView does, so the player never follows an error
		// with a completion.
		@Override
		public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
			mPrepared = false;
			mTargetPlaying = false;
			if (mOnErrorListener != null) mOnErrorListener.onError((MediaPlayer) mp, what, extra);
			return true;
		}

		@Override
		public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
			return mOnInfoListener != null && mOnInfoListener.onInfo((MediaPlayer) mp, what, extra);
		}

		@Override
		public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
			if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate((MediaPlayer) mp, percent);
		}

		@Override
		public void onCompletion(android.media.MediaPlayer mp) {
			mTargetPlaying = false;
			if (mOnCompletionListener != null) mOnCompletionListener.onCompletion((MediaPlayer) mp);
		}

		@Override
		public void onSeekComplete(android.media.MediaPlayer mp) {
			if (mOnSeekCompleteListener != null) mOnSeekCompleteListener.onSeekComplete((MediaPlayer) mp);
		}
	}

	@Override
	public void start() {
		if (mPrepared) mMediaPlayer.start();
		mTargetPlaying = true;
	}

	@Override
	public void pause() {
		if (mPrepared && mMediaPlayer.isPlaying()) mMediaPlayer.pause();
		mTargetPlaying = false;
	}

	@Override
	public boolean isPlaying() {
		return mPrepared && mMediaPlayer.isPlaying();
	}

	@Override
	public long getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public long getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(long ms) {
		if (mPrepared) {
			mMediaPlayer.seekTo((int) ms);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = ms;
		}
	}

	public void stopPlayback() {
		release();
		mTargetPlaying = false;
	}

	/** Frees the player, keeping the position and whether it played, for resume(). */
	public void suspend() {
		if (mPrepared) mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
		release();
	}

	public void resume() {
		if (mMediaPlayer == null && mPath != null) openVideo();
	}

	public void setVolume(float left, float right) {
		if (mMediaPlayer != null) mMediaPlayer.setVolume(left, right);
	}

	// Vitamio's decoder tuning; Android's player buffers and decodes by itself.
	public void setBufferSize(int size) {
	}

	/**
	 * Ignored, like setBufferSize, whereas Vitamio's VideoView passes the quality on to its
	 * player.
	 */
	public void setVideoQuality(int quality) {
	}

	/** The frame at the current position, read from the media itself; null when it cannot be read. */
	public Bitmap getCurrentFrame() {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(mPath);
			return retriever.getFrameAtTime(getCurrentPosition() * 1000);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public void setMediaController(MediaController controller) {
		mMediaController = controller;
		controller.setMediaPlayer(this);
		controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
		controller.setEnabled(mPrepared);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mPrepared && mMediaController != null) {
			if (mMediaController.isShowing()) mMediaController.hide();
			else mMediaController.show();
		}
		return super.onTouchEvent(ev);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}
}
