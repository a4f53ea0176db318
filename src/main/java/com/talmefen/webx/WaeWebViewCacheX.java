/*
 * Keeps a disk cache of PNG and JPEG images fetched over plain HTTP for a WebView.
 * initWaeWebviewCache creates the shared instance and its directory tree. Each URL maps to a file
 * named from its MD5 digest, inside one of sixteen hex subdirectories. getCachedResponse and
 * getCachedUrl serve hits from disk and queue the URL on an ImageUpdater, whose background HEAD
 * check deletes the file when its length no longer matches. On a miss, loadAndResponse returns a
 * response backed by a pipe, which an ImageDownloader thread fills after saving the image to disk.
 * A static append-mode file stream collects debug lines from all threads.
 */
package com.talmefen.webx;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class WaeWebViewCacheX {

	/**
	 * Ends with a slash and is set only by setCacheRoot when the directory is writable; while it
	 * is null, supportCache returns false.
	 */
	String cacheRoot;
	/**
	 * Replaced on each initWaeWebviewCache call; getWaeWebviewCache returns null before the first
	 * call.
	 */
	private static WaeWebViewCacheX _cache = null;

	private WaeWebViewCacheX() {
		
	}
	public static WaeWebViewCacheX initWaeWebviewCache(String cachePath) {
		_cache = new WaeWebViewCacheX();
		_cache.setCacheRoot(cachePath);
		return _cache;
	}

	public static WaeWebViewCacheX getWaeWebviewCache() {
		return _cache;
	}
	

	/**
	 * Shared by every thread that calls logd; null means logging is off.
	 */
	static FileOutputStream debugStream = null;	
	
	/**
	 * Opens f in append mode after closing any earlier stream; if opening fails, the stream stays
	 * null and logging stops.
	 */
	public static void setDebugFile(String f) {
		if(debugStream != null) {
			try {
				debugStream.close();
			} catch (IOException e) {
			}
			debugStream = null;
		}
		
		try {
			debugStream = new FileOutputStream(f, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	public static void logd(String msg) {
		if(debugStream != null) {
			StringBuffer buf = new StringBuffer();
			buf.append(msg).append("\n");
			
			try {
				// getBytes uses the platform default charset.
				debugStream.write(buf.toString().getBytes());
				debugStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	public boolean setCacheRoot(String path) {
		// The cache lives in a waeimage folder under path, so cacheRoot ends in a slash and
		// getCachePath can append a relative name such as 'A/name' directly.
		String cachePath = path + "/waeimage/";
		
		File fpath = new File(cachePath);
		if(!fpath.exists())
			fpath.mkdir();

		// one sub-directory per hex digit, used to spread the cached files
		for(int i=0;i<HexDigits.length;i++) {
			File cpath = new File(cachePath + "/" + HexDigits[i]);
			if(!cpath.exists())
				cpath.mkdir();
		}
		
		boolean result = false;
		
		// If the directory cannot be written, cacheRoot keeps its previous value and false is
		// returned.
		if(fpath.isDirectory() && fpath.canWrite()) {
			cacheRoot = cachePath;
			result = true;
		}
		return result;
	}
	
	public boolean supportCache(String url) {
		boolean result = false;
		// Only plain http URLs qualify, so https and other schemes are never cached.
		if(url.startsWith("http://") && cacheRoot != null) {
			File cpath = new File(cacheRoot);
			// The extension test matches getCachePath and the MIME choice in the response methods,
			// which handle only .png and .jpg.
			if(cpath.isDirectory() && (url.endsWith(".png") || url.endsWith(".jpg")))
				result = true;
		}
		return result;
	}
	
	static char[] HexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	private String getCachePath(String url) {
		String uname = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] md5 = md.digest(url.getBytes());
			StringBuffer buf = new StringBuffer();
			// The low four bits of the first digest byte pick the subdirectory; for example, a
			// first byte of 0x3A gives 'A/'.
			buf.append(HexDigits[md5[0] & 0xF]);
			buf.append("/");
			// The 16 digest bytes become 22 URL-safe Base64 characters without padding, so the
			// name holds no '/' and stays inside its subdirectory.
			uname = Base64.encodeToString(md5, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			buf.append(uname);
			if(url.endsWith(".png")) {
				buf.append(".png");
			} else if(url.endsWith(".jpg")) {
				buf.append(".jpg");
			}
			uname = buf.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		
		if(uname == null) {
			// Used if MD5 is unavailable: the URL with separator characters stripped becomes the
			// name, placed directly under cacheRoot.
			uname = url.replaceAll("[\\&=+%/:?#]+", "");
		}
		
		return cacheRoot + uname;
	}
	
	/**
	 * Given in seconds and multiplied by 1000 for HttpURLConnection, where 0 means no time limit.
	 */
	private int connectTimeout;
	private int readTimeout;
	
	/**
	 * Returns true only on HTTP 200 with the whole body written to fullPath; any other status
	 * returns false without creating the file.
	 */
	public boolean downloadTo(String url, String fullPath) {
		boolean result = false;
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		
		try {
			URL address = new URL(url);
			Log.d("waecache", "URL-->"+url);
			conn = (HttpURLConnection)address.openConnection();
			conn.setConnectTimeout(connectTimeout * 1000);
			conn.setReadTimeout(readTimeout * 1000);
			conn.setRequestMethod("GET");
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				out = new FileOutputStream(fullPath);
				// A body shorter than its Content-Length is a failed download too.
				if(IOUtils.copy(in, out) < conn.getContentLength())
					throw new IOException("Truncated body for " + url);
				in.close();
				out.close();
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			// a partly written file must not be served as a cache hit
			if(out != null)
				new File(fullPath).delete();
		} finally {
			if(conn != null)
				conn.disconnect();
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	public WebResourceResponse loadAndResponse(String url) {
		WebResourceResponse response = null;
		PipedOutputStream out = new PipedOutputStream();
		
		try {
			PipedInputStream in = new PipedInputStream(out);
			ImageDownloader imageDownloader = new ImageDownloader(url, getCachePath(url), this, out);
			// The thread starts before the method returns, so bytes can flow as the WebView
			// consumes the response.
			new Thread(imageDownloader).start();
			
			if(url.endsWith(".png")) {
				response = new WebResourceResponse("image/png", "UTF-8", in);
			} else if(url.endsWith(".jpg")) {
				response = new WebResourceResponse("image/jpeg", "UTF-8", in);
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}
		logd("load return response ["+response+"] for " + url);
		return response;
	}
	
	@SuppressLint("NewApi")
	public WebResourceResponse getCachedResponse(String url) {
		WebResourceResponse response = null;
		String path = getCachePath(url);
		File file = new File(path);
		
		if(file.canRead()) {
			// Created on first use and shared with getCachedUrl.
			if(imageUpdate == null)
				imageUpdate = new ImageUpdater(this);
			imageUpdate.check(url);
			
			FileInputStream in;
			try {
				in = new FileInputStream(file);
				if(url.endsWith(".png")) {
					response = new WebResourceResponse("image/png", "UTF-8", in);
				} else if(url.endsWith(".jpg")) {
					response = new WebResourceResponse("image/jpeg", "UTF-8", in);
				}
				
				logd("Cache Hit with response ["+path+"] for " + url);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logd("Cache Miss with error ["+e.getLocalizedMessage()+"] for " + url);
			}		
		} else {
			logd("Cache Miss for " + url);
		}
		return response;
	}
	
	public String getCachedUrl(String url) {
		String cachedUrl = null;
		String path = getCachePath(url);
		File file = new File(path);
		
		if(file.canRead()) {
			if(imageUpdate == null)
				imageUpdate = new ImageUpdater(this);
			imageUpdate.check(url);
			
			cachedUrl = "file://" + path;
			logd("Cache Hit with ["+path+"] for " + url);
		} else {
			logd("Cache Miss for " + url);
		}
		return cachedUrl;
	}
	
	ImageUpdater imageUpdate = null;
	
	/**
	 * One runs on its own thread for each loadAndResponse call; the file is written completely
	 * before any bytes enter the pipe.
	 */
	static class ImageDownloader implements Runnable {
		public String url;
		public String path;
		public WaeWebViewCacheX cache;
		public OutputStream out;
		public boolean res;
		
		public ImageDownloader(String u, String p, WaeWebViewCacheX c, OutputStream o) {
			url = u;
			path = p;
			cache = c;
			out = o;
		}
		
		@Override
		public void run() {
			res = cache.downloadTo(url, path);							
			if(res) {
				try {
					InputStream in = new FileInputStream(path);
					IOUtils.copy(in, out);
					in.close();
					// Closing the pipe signals end of stream to the WebView reader.
					out.close();
					logd("Download OK and send to browser for " + url);
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
			logd("Download ["+res+"] and send fail for " + url);
			try {
				// On failure the pipe is closed empty, so the reader sees end of stream instead of
				// waiting.
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A single low-priority worker drains updateList; isUpdating, guarded by the list's lock,
	 * tells check whether a worker is already running.
	 */
	static class ImageUpdater implements Runnable {

		public WaeWebViewCacheX cache;
		public ArrayList<String> updateList = new ArrayList<String>();
		public boolean isUpdating = false;
		
		public ImageUpdater(WaeWebViewCacheX c) {
			cache = c;
		}

		@Override
		public void run() {
			boolean res;
			String url;
			
			while(true) {
				url = null;
				
				// The list is read and the flag cleared under the lock check takes, so no url is
				// left behind and no second worker starts.
				synchronized (updateList) {
					if(updateList.isEmpty()) {
						isUpdating = false;
						break;
					}
					url = updateList.remove(0);	
				}
				if(url != null) {
					res = checkUpdate(url);
					logd("checkUpdate with res " + res + " for " + url);
				}
			}
		}

		/**
		 * Returns false only when it deleted the file. A failed or non-200 HEAD request keeps the
		 * file, and len > 0 skips servers that report no Content-Length (-1).
		 */
		public boolean checkUpdate(String url) {
			String path = cache.getCachePath(url);
			boolean remove = false;
			File file = new File(path);
			
			//check remote http HEAD for Content-Length
			if(!file.exists()) {
				remove = true;
			} else {				
				int len;
				try {
					URL address = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)address.openConnection();
					conn.setConnectTimeout(cache.connectTimeout * 1000);
					conn.setReadTimeout(cache.readTimeout * 1000);
					conn.setRequestMethod("HEAD");
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						len = conn.getContentLength();
						if(len > 0 && file.length() != len) {
							remove = true;
						}
					}
				} catch (IOException e) {
				}
			}
			
			// drop a stale cached file so it gets downloaded again
			if(remove && file.exists()) {
				file.delete();
				return false;
			}
			
			return true;
		}

		/**
		 * Queues the URL, then starts a worker only when none is running; the flag is set before
		 * the thread starts, so a concurrent call does not start a second worker.
		 */
		public void check(String url) {
			synchronized (updateList) {
				updateList.add(url);
			}
			
			synchronized (updateList) {
				if(!isUpdating) {
					isUpdating = true;
					Thread updateThr = new Thread(this);
					updateThr.setPriority(Thread.MIN_PRIORITY);
					updateThr.start();
				}
			}
		}
		
	}

}
