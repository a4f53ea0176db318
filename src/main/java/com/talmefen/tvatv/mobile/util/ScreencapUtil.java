package com.talmefen.tvatv.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talmefen.util.GalleryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the player's screen captures as JPEG files in the cache folder "screencap", each under an
 * increasing key.
 */
public class ScreencapUtil {
	Context context;
	File dir;
	TreeMap<Integer, File> files = new TreeMap<Integer, File>();
	int lastKey = 0;

	public ScreencapUtil(Context context) {
		this.context = context;
		dir = new File(context.getCacheDir(), "screencap");
		dir.mkdirs();
	}

	/**
	 * Writes the capture to a file kept under the next key.
	 */
	public synchronized void addBitmap(Bitmap bm) {
		int key = ++lastKey;
		File f = new File(dir, "cap_" + key + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		files.put(key, f);
	}

	/**
	 * The keys of the kept captures, oldest first.
	 */
	public synchronized Set<Integer> getAllKeys() {
		return new TreeMap<Integer, File>(files).keySet();
	}

	public synchronized String getBitmapPath(int key) {
		File f = files.get(key);
		return f == null ? null : f.getAbsolutePath();
	}

	public synchronized int getCount() {
		return files.size();
	}

	/**
	 * Deletes every kept capture.
	 */
	public synchronized void clear() {
		File[] fs = dir.listFiles();
		if (fs != null) {
			for (File f : fs)
				f.delete();
		}
		files.clear();
	}

	/**
	 * Puts every kept capture into the gallery, then deletes them here.
	 */
	public synchronized void moveToGallery() {
		GalleryUtil gu = new GalleryUtil(context);
		for (File f : files.values()) {
			Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (bm != null)
				gu.saveToGallery(bm);
		}
		clear();
	}
}
