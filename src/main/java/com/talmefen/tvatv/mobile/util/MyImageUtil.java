package com.talmefen.tvatv.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;

import com.talmefen.util.UrlTool;

public class MyImageUtil {

	public static StateListDrawable getStateListDrawableFromHtmlDir(
			String normal, String hover, String baseUrl) {
		StateListDrawable r = new StateListDrawable();
		int[] foucs = { android.R.attr.state_focused };
		int[] sel = { android.R.attr.state_selected };
		int[] press = { android.R.attr.state_pressed };
		int[] nor = { -android.R.attr.state_pressed,
				-android.R.attr.state_pressed, -android.R.attr.state_focused };

		Drawable d1 = getDrawableFromHtmlDir(normal, baseUrl);
		Drawable d2 = getDrawableFromHtmlDir(hover, baseUrl);

		// StateListDrawable uses the first added state set that matches, so a focused, pressed or
		// selected view shows the hover image, and only other states fall through to the normal
		// image.
		r.addState(foucs, d2);
		r.addState(press, d2);
		r.addState(sel, d2);
		r.addState(nor, d1);
		return r;
	}

	/**
	 * 根据给出的图片路径返回一个Drawable对象，这个路径可以是像<br/>
	 * /a/b/c.gif,或http://x.y/z
	 * 
	 * @param path
	 *            图片路径
	 * @param baseUrl
	 *            路径path的基路径
	 * @return 的Drawable对象
	 */
	public static Drawable getDrawableFromHtmlDir(String path, String baseUrl) {
		return new BitmapDrawable(getBitmapFromHtmlDir(path, baseUrl));
	}

	/**
	 * 如path不为一个网络路径，则从本地路径加载
	 * 
	 * @param path
	 *            相对路径
	 * @param baseUrl
	 *            原始路径
	 * @return Bitmap对象
	 */
	public static Bitmap getBitmapFromHtmlDir(String path, String baseUrl) {
		Bitmap bm = null;
		if (path.startsWith("http://")) {
			bm = UrlTool.getBitmapFromWeb(path);
		} else if (baseUrl.startsWith("file://")) {
			String du = baseUrl + path;

			Uri uri = Uri.parse(du);
			bm = BitmapFactory.decodeFile(uri.getPath());
		}
		return bm;
	}
}
