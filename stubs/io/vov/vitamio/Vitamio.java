// Stand-in for the Vitamio video library's Vitamio class: playback here runs on Android's own
// android.media.MediaPlayer, which needs no native libraries unpacked first.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	public static boolean isInitialized(Context context) {
		return true;
	}
}
