package com.talmefen.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Puts bitmaps into the phone's gallery (MediaStore images) as JPEG.
 */
public class GalleryUtil {
	Context context;

	public GalleryUtil(Context context) {
		this.context = context;
	}

	/**
	 * True when the external storage, where the gallery keeps its files, is mounted writable.
	 */
	public static boolean checkSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Inserts a gallery row and writes the bitmap to it through the content resolver.
	 * @return the row's Uri, or null when the row or its file could not be written
	 */
	public Uri saveToGallery(Bitmap bm) {
		ContentResolver cr = context.getContentResolver();
		long now = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + now + ".jpg");
		cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		cv.put(MediaStore.Images.Media.DATE_TAKEN, now);
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
		if (uri == null)
			return null;
		try {
			OutputStream out = cr.openOutputStream(uri);
			boolean ok = bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			if (ok)
				return uri;
		} catch (Exception e) {
			e.printStackTrace();
		}
		cr.delete(uri, null, null);
		return null;
	}
}
