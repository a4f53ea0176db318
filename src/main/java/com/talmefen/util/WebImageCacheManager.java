package com.talmefen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * cache1: bitmap cache , Bitmap in the refer object , can be automatically
 * reclaimed by Gc when needed
 * 
 * cache2: file cache, the image is stored in a file to be memory friendly
 */
/**
 * cache2:文件缓存，记录图片在缓存中的位置 思路：统一为所有图片创建一个目录，所有的图片都存在此目录
 */
public class WebImageCacheManager {
	/**
	 * Cache files go into this subdirectory of cachePath. Its contents are deleted on construction
	 * and on close().
	 */
	private static final String CACHE_FILE = "image_cache";
	HashMap<String, Cache2Format> cache2;
	/**
	 * Hits do not reorder entries. When the queue is full, the oldest inserted entry is dropped.
	 */
	Queue<Cache1Format> cache1;//FIFO
	/**
	 * refresh period;
	 */
	long lifeTime = 600000;// unused
	/**
	 * getbitmap refresh period ms
	 */
	long clearTime = 30000;// unused
	private int sizeCache1 = 1;// number of bitmaps kept in memory
	
	File cacheDir;
	String cachePath;
	Context context;
	private static final String TAG = WebImageCacheManager.class
			.getCanonicalName();

	public WebImageCacheManager(Context _context, String cache_path,
			int sizecache1) {
		this.context = _context;
		this.cachePath = cache_path;
		this.sizeCache1 = sizecache1;
		cache2 = new HashMap<String, Cache2Format>();
		cache1 = new LinkedList<Cache1Format>();

		File rootDir = new File(cachePath);

		if (!rootDir.exists())
			rootDir.mkdirs();

		cacheDir = new File(rootDir, CACHE_FILE);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		} else {
			// Leftover files are deleted because cache2 starts empty and could never map a URL
			// back to them.
			clearCaches();
		}
	}

	public WebImageCacheManager(Context _context, String cache_path) {
		// The two-argument form keeps up to 11 bitmaps in memory.
		this(_context, cache_path, 11);
	}

	public int getSizeCache1() {
		return sizeCache1;
	}

	public void setSizeCache1(int sizeCache1) {
		this.sizeCache1 = sizeCache1;
	}

	/**
	 * Close the cache
	 */
	public void close() {
		// Taken in the loads' order, so a running load ends before the caches are emptied.
		synchronized (cache1) {
			synchronized (cache2) {
				cache1.clear();
				cache2.clear();
				clearCaches();
			}
		}
	}

	/**
	 * clear cache
	 */
	protected void clearCaches() {
		Log.i(TAG, "clearing cache files");

		File[] cacheFiles = cacheDir.listFiles();
		for (int i = 0; i < cacheFiles.length; i++)
			cacheFiles[i].delete();
	}

	/**
	 * get Drawable 
	 * 
	 * @param strUrl
	 * @return
	 */
	public Drawable getDrawable(String strUrl) {
		Drawable drawable = null;
		Bitmap bitmap = getBitmap(strUrl);
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
		}

		return drawable;
	}

	/**
	 * asynchronous images load, sets the image as background
	 * 
	 * @param strUrl
	 * @param view
	 */
	public void asyncloadImage(final String strUrl, View view) {
		final View target = view;
		AsyncTask<Void, Void, Drawable> asyncTask = new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... params) {
				Drawable ret = null;
				int i = 0;
				// getDrawable is called up to 7 times (i = 0..6) with 6 sleeps of 500 ms, so about
				// 3 s of waiting plus any download time. A null result after that is still
				// delivered.
				while (true) {
					ret = getDrawable(strUrl);
					if (ret != null || i > 5) {
						break;
					}
					i++;
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				if (target != null) {
					target.setBackgroundDrawable(result);
				} else {
					Log.i(TAG, "Cannot get Image--->" + strUrl);
				}
			};

		};

		asyncTask.execute();
	}

	/**
	 * asynchronous images load, sets the image as content
	 * 
	 * @param strUrl
	 * @param imageview
	 */
	public void asyncloadImage(final String strUrl, ImageView imageview) {
		final ImageView target = imageview;
		AsyncTask<Void, Void, Drawable> asyncTask = new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... params) {
				Drawable ret = null;
				int i = 0;
				while (true) {
					ret = getDrawable(strUrl);
					if (ret != null || i > 5) {
						break;
					}
					i++;
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				if (target != null) {
					target.setImageDrawable(result);
				} else {
					Log.i(TAG, "Cannot get Image--->" + strUrl);
				}
			};

		};

		asyncTask.execute();
	}

	/**
	 * get bitmap
	 * 
	 * @param strUrl
	 * @return
	 */
	public Bitmap getBitmap(String strUrl) {
		Bitmap bitmap = null;

		// The lookup, file or web load, and insertion all run under this lock, so concurrent
		// callers wait for each other, including during a download.
		synchronized (cache1) {
			SoftReference<Bitmap> ref = null;
			for (Cache1Format one : cache1) {
				if (one.key.equals(strUrl)) {
					ref = one.refBitmap;
					break;
				}
			}
			// The soft reference may have been cleared by GC. The stale entry stays in the queue,
			// and the reloaded bitmap is appended as a second entry for the same key.
			if (ref != null) {
				bitmap = ref.get();

				if (bitmap != null) {		//test the obj is vaild
					return bitmap;
				}
			}

			// try getting cached images from the file
			bitmap = getBitmapFromCache2(strUrl);

			int n = cache1.size();
			if (bitmap != null) {
				long time = System.currentTimeMillis();
				// When full, poll() removes the oldest entry before adding, so the size stays at
				// sizeCache1.
				if (n < sizeCache1) {
					// add to cache1
					cache1.add(new Cache1Format(strUrl, bitmap, time));
				} else {
					cache1.poll();
					cache1.add(new Cache1Format(strUrl, bitmap, time));
				}
			}
		}

		return bitmap;
	}

	/**
	 * Get bitmap from cache 2, if it is not available from cache 2,download and
	 * download save
	 * 
	 * @param strUrl
	 * @return
	 */
	private Bitmap getBitmapFromCache2(String strUrl) {
		Bitmap bitmap = null;
		// This lock is only taken while cache1 is already held, so the two locks are always
		// acquired in the same order.
		synchronized (cache2) {
			Cache2Format cache_bitmap = cache2.get(strUrl);
			if (cache_bitmap != null) {
				bitmap = LoadBitmap(cache_bitmap.localUrl, cacheDir);

				cache_bitmap.timeLatestUsed = System.currentTimeMillis();
			} else {
				bitmap = getBitmapFromWeb(strUrl);

				if (bitmap != null) {
					long time = System.currentTimeMillis();
					// The file name comes from the current time in ms. The URL-to-file mapping is
					// kept only in cache2, and only for a file that was written.
					String save_name = "img" + time;

					if (saveBitmap(bitmap, save_name, cacheDir)) {
						Cache2Format one = new Cache2Format(strUrl, strUrl,
								save_name, time);
						cache2.put(strUrl, one);
					}
				}
			}
		}
		return bitmap;
	}

	public static Bitmap getBitmapFromWeb(String strUrl) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(strUrl);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only an exact 200 is decoded. Any other code, or a stream BitmapFactory cannot
			// decode, yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "ResponseCode != 200--->" + strUrl);
			} else {
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "unable to get bitmap from url--->" + strUrl);
		}
		return bitmap;
	}

	public static Bitmap LoadBitmap(String filename, File path) {
		File f = new File(path, filename);
		if (!f.exists())
			return null;

		Bitmap bitmap = null;
		try {
			InputStream is = new FileInputStream(f);

			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
		}

		return bitmap;
	}

	public static boolean saveBitmap(Bitmap bitmap, String filename, File path) {
		File f = new File(path, filename);

		try {
			f.createNewFile();

			OutputStream fOut = new FileOutputStream(f);
			// PNG is lossless, so compress ignores the quality value 50.
			boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 50, fOut);
			fOut.close();
			return saved;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * cache1 entry, holds the bitmap through a soft reference
	 */
	static class Cache1Format {
		String key = "";
		SoftReference<Bitmap> refBitmap;
		long latestUsed;

		public Cache1Format(String strUrl, Bitmap bitmap, long time) {
			this.key = strUrl;
			this.refBitmap = new SoftReference<Bitmap>(bitmap);
			this.latestUsed = time;
		}
	}

	/**
	 * key and remoteUrl both hold the URL. localUrl is a bare file name resolved against cacheDir.
	 */
	static class Cache2Format {
		String key = "";
		String remoteUrl = "";
		String localUrl = "";
		long timeLatestUsed;

		public Cache2Format(String strUrl, String remote, String local,
				long timeLatest) {
			this.key = strUrl;
			this.remoteUrl = remote;
			this.localUrl = local;
			this.timeLatestUsed = timeLatest;
		}
	}
}
