package com.talmefen.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * 专门处理cache的工具类
 */
public class FileCacheUtil {

    /**
     * 创建data cache目录
     *
     * @param context
     * @param dirName
     * @return the cachedir; null if it could not be created
     */
    static public File createDataDir(Context context, String dirName) {
        File myCacheDir = null;

        // The directory is <the app's data folder>/<dirName>.
        String dirPath = context.getApplicationInfo().dataDir + "/" + dirName;
        myCacheDir = new File(dirPath);
        // A regular file already holding this name is deleted and replaced by a directory.
        if (myCacheDir.exists()) {
            if (!myCacheDir.isDirectory()) {
                myCacheDir.delete();
                myCacheDir.mkdirs();
            }

        } else {
            myCacheDir.mkdirs();
        }

        // Returns null whenever no directory exists at the path after these attempts, including
        // when mkdirs fails.
        if (!myCacheDir.exists() || !myCacheDir.isDirectory()) {
            myCacheDir = null;
        }

        return myCacheDir;
    }

    /**
     * 创建一个存放cache文件的路径，创建顺序为：
     * 1. external Cache dir
     * 2. data cache dir
     * 3. tmp cache dir
     *
     * @param context
     * @param fn
     * @return return the absolute path of cache file; if no cache file, return empty string
     */
    public static String createCacheFilePath(Context context, String fn) {

        File f = createCacheFile(context, fn);
        if (f.exists()) {
            return f.getAbsolutePath();
        }
        return "";
    }

    /**
     * 创建一个存放cache文件的文件
     * 创建顺序见 createCacheFilePath
     *
     * @param context
     * @param fn
     * @return return a cache file
     */
    public static File createCacheFile(Context context, String fn) {

        // Tries the external cache dir, then the internal cache dir, then a tmp dir under the
        // package data path. An existing file at any of these is reused as it is.
        File out = new File(context.getExternalCacheDir(), fn);
        if (!out.exists()) {
            try {
                out.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!out.exists()) {
            out = new File(context.getCacheDir(), fn);
            if (!out.exists()) {
                try {
                    out.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!out.exists()) {
                File tmp = new File(context.getApplicationInfo().dataDir + "/tmp");
                if (!tmp.exists()) {
                    tmp.mkdirs();
                }

                out = new File(tmp, fn);
                if (!out.exists()) {
                    try {
                        out.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The returned file may not exist if all three attempts fail, so callers must check
        // exists(). createCacheFilePath turns that case into "".
        return out;
    }

}
