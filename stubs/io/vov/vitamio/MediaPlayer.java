// Stand-in for the Vitamio video library's MediaPlayer: Android's own android.media.MediaPlayer
// (whose MEDIA_ERROR_* / MEDIA_INFO_* constants it inherits) with Vitamio's listener interfaces.
package io.vov.vitamio;

public class MediaPlayer extends android.media.MediaPlayer {
	// Android's player reports no download rate: a code that it never sends.
	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = -1;
	// Vitamio's lowest decoding quality, for VideoView.setVideoQuality (ignored here).
	public static final int VIDEOQUALITY_LOW = -16;

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}
}
