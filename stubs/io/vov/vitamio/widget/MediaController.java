// Stand-in for the Vitamio video library's MediaController: the FrameLayout base of the app's
// own controller (VitamioMediaController), with the player interface and show/hide listeners.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Every method here is abstract, so a subclass must supply all showing, hiding and player wiring.
 * Vitamio's MediaController implements these itself.
 */
public abstract class MediaController extends FrameLayout {
	public MediaController(Context context) {
		super(context);
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface MediaPlayerControl {
		void start();

		void pause();

		long getDuration();

		long getCurrentPosition();

		void seekTo(long pos);

		boolean isPlaying();
	}

	public interface OnShownListener {
		void onShown();
	}

	public interface OnHiddenListener {
		void onHidden();
	}

	public abstract void setAnchorView(View view);

	public abstract void setMediaPlayer(MediaPlayerControl player);

	protected abstract View makeControllerView();

	public abstract void setInstantSeeking(boolean seekWhenDragging);

	public abstract void show();

	public abstract void show(int timeout);

	public abstract void setFileName(String name);

	public abstract void setAnimationStyle(int animationStyle);

	public abstract boolean isShowing();

	public abstract void hide();

	public abstract void setOnShownListener(OnShownListener l);

	public abstract void setOnHiddenListener(OnHiddenListener l);
}
