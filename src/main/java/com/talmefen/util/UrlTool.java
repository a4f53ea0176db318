/*
 * Fetches content over HTTP GET with the Apache client and hands it back as a stream, text or
 * bitmap, and resolves "./" paths against a base URL. getStreamFromUrl builds a new client for
 * each call with the shared timeout and returns the raw response body; getStringFromUrl and
 * getBitmapFromWeb read that stream and close it. Failures come back as null or an empty string
 * rather than exceptions.
 */
package com.talmefen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 从指定资源中读取资料或流
 */
public class UrlTool {

    private final static String TAG = "TalmefenMarketPlugin";

    /**
     * 根据旧的绝对路径base_url和相对路径relative_url得到新的绝对路径
     *
     * @param base_url     旧的绝对路径
     * @param url_relative 相对路径
     * @return 新的绝对路径
     */
    public static String relative2Absolute(String base_url, String url_relative) {
        // Only paths that begin with "./" are rewritten; anything else, including "../" paths and
        // absolute URLs, is returned unchanged.
        String absoluteUrl = url_relative;
        if (absoluteUrl.startsWith("./")) {
            int lastSlash = -1;

            //查找时忽略base url末尾的斜杠
            if (base_url.endsWith("/") && base_url.length() > 1) {
                String tmp = base_url.substring(0, base_url.length() - 1);
                lastSlash = tmp.lastIndexOf("/");
            } else {
                lastSlash = base_url.lastIndexOf("/");
            }

            // If no slash is found past index 0, the relative path is returned unchanged.
            if (lastSlash > 0) {
                absoluteUrl = base_url.substring(0, lastSlash) + absoluteUrl.substring(1);
            }
        }
        return absoluteUrl;
    }

    /**
     * Shared by every caller and used for both the connect and read timeouts; setTimeOut affects
     * only requests made afterwards.
     */
    private static int TIME_OUT = 30000;

    public static void setTimeOut(int ms) {
        TIME_OUT = ms;
    }

    /**
     * 从网络上获取Bitmap
     *
     * @param url
     * @return
     */
    static public Bitmap getBitmapFromWeb(String url) {

        InputStream is = getStreamFromUrl(url);

        if (is != null) {
            try {
                BufferedInputStream bis = new BufferedInputStream(is, 1024);

                // decodeStream returns null when the data is not an image, so null covers both
                // decode and network failures.
                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                bis.close();

                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 从url链接里读取文本
     *
     * @param url
     * @return
     */
    static public String getStringFromUrl(String url) {

        InputStream is = getStreamFromUrl(url);

        // An empty string stands for a failed request, the same as for a read error below.
        if (is == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try {
            for (; ; ) {
                String l = br.readLine();
                if (l == null) break;

                // Each line gets \n, so the text always ends with a newline and CRLF line ends
                // become \n.
                sb.append(l + "\n");
            }
            br.close();
            return sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 从url链接里获取文件流，可以用来加载图片，或文本
     *
     * @param url
     * @return
     */
    static public InputStream getStreamFromUrl(String url) {

        HttpGet httpRequest = new HttpGet(url);

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        InputStream response = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            // A non-200 status is only logged; the body, such as an error page, is still returned.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.i(TAG, "Response is not ok. url=" + url);
            }
            HttpEntity entity = httpResponse.getEntity();
            // The caller owns this stream and has to close it.
            response = entity.getContent();

        } catch (Exception e) {
            e.printStackTrace();

        }
        // null when execute or getContent threw.
        return response;
    }
}
