/*
 * Static helpers for media files: they make video thumbnails, register image files with the system
 * media store so they show in the gallery, and copy entries out of the app's own installed APK
 * into a folder. saveBitmapToPhotos first writes the bitmap to disk as a JPEG and only then
 * inserts a media store row that points at that file's absolute path. saveImageToPhotos only
 * inserts the row, for a file that is already on disk. ExtractFromApk opens the APK as a zip
 * archive, streams each matching entry to a file and counts the files it wrote. No method keeps
 * state between calls.
 */
package com.talmefen.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 辅助处理文件
 */
public class FileOperateTools {

    /**
     * 获取视频缩略图
     *
     * @param filePath
     * @return
     */
    public static Bitmap createVideoThumbnail(String filePath) {
        // Uses the smallest thumbnail kind; the overload below lets the caller choose the kind.
        // The platform may return null when no frame can be read.
        return ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Video.Thumbnails.MICRO_KIND);
    }

    /**
     * 获取视频缩略图
     *
     * @param filePath
     * @param kind     : {@link MediaStore.Video.Thumbnails#MICRO_KIND},
     *                 {@link MediaStore.Video.Thumbnails#MINI_KIND} or
     *                 {@link MediaStore.Video.Thumbnails#FULL_SCREEN_KIND}
     * @return
     */

    public static Bitmap createVideoThumbnail(String filePath, int kind) {
        return ThumbnailUtils.createVideoThumbnail(filePath, kind);
    }

    /**
     * 保存文件到相册中
     *
     * @param context
     * @param title
     * @param fname
     * @param path
     */
    public static void saveImageToPhotos(Context context, String title, String fname, String path) {
        // Only a media store row is inserted here and no bytes are copied, so the file at path
        // must already exist. The row is always labelled image/png.
        Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fname);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATA, path);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(STORAGE_URI, values);
    }

    /**
     * 保存位图到相册
     *
     * @param context  Application context
     * @param bitmap   source bitmap
     * @param fname    save to disk file
     * @param title    save to system provider's title
     * @param dir_file directory the file is saved in
     */
    public static boolean saveBitmapToPhotos(Context context, Bitmap bitmap, String fname, String title, File dir_file) {
        File f = new File(dir_file, fname);

        try {
            // An existing file with the same name is reused, and FileOutputStream truncates it, so
            // an older image is overwritten.
            if (!f.exists())
                f.createNewFile();

            OutputStream os = new FileOutputStream(f);
            // Quality is 50 on the 0-100 JPEG scale. The stream is closed before the media store
            // row is made, so the row points at a complete file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
            os.close();


            Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            ContentValues values = new ContentValues(4);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fname);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The row records this file's absolute path, which ties the gallery entry to the file
            // written above.
            values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.insert(STORAGE_URI, values);


            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException from creating or writing the file.
        return false;
    }


    /**
     * 从APK里拷贝文件到指定文件夹下
     * @param mCon
     * @param sourceDir
     * @param destDir
     * @return return how many files have extracted, or -1 on failure.
     */
    public static int ExtractFromApk(Context mCon, String sourceDir, String destDir, boolean over) {

        // ApplicationInfo.sourceDir is the path of the installed APK, which is a zip archive.
        File apkFile = new File(mCon.getApplicationInfo().sourceDir);
        Log.v("Test" , "apkFile="+apkFile);
        File dest_dir = new File(destDir);
        // Stays -1 until the checks pass, so a missing APK or a missing destination folder returns
        // -1 without writing anything; destDir itself is not created here.
        int f_n = -1;

        if (!apkFile.exists() || !dest_dir.exists()) {
            return f_n;
        }

        f_n = 0;

        int BUFFER = 1024;


        try {
            ZipFile zipFile = new ZipFile(apkFile);

            Enumeration emu = zipFile.entries();
            // Length of the prefix cut from each entry name. Example: with sourceDir
            // "assets/web/", the entry "assets/web/js/a.js" gives relPath "js/a.js", which becomes
            // "/js/a.js" under destDir.
            int sdl = sourceDir.length();
            for (; emu.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) emu.nextElement();
                //跳过目录条目，目标文件的父目录在下面按需创建
                String ename = entry.getName();
                // The match is a plain string prefix on the entry name, so only file entries whose
                // names begin with sourceDir are copied.
                if (!ename.startsWith(sourceDir) || entry.isDirectory()) {
                    continue;
                }

                String relPath = ename.substring(sdl);
                if (relPath.length() > 0) {
                    relPath = "/" + relPath;
                }

                File destFile = new File(dest_dir, relPath);

                File destinationParent = destFile.getParentFile();


                if (!destinationParent.exists()) {
                    destinationParent.mkdirs();
                }

                BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry), BUFFER);
                int currentByte;
                // 设定读取的字节数
                byte data[] = new byte[BUFFER];

                // Any existing file at destFile is truncated and rewritten.
                FileOutputStream fos = new FileOutputStream(destFile);
                BufferedOutputStream dest = new BufferedOutputStream(fos,
                        BUFFER);
                // read and write until last byte is encountered
                while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, currentByte);
                }
                dest.flush();
                dest.close();
                is.close();
                // A file is counted only after it has been fully written and both streams are
                // closed.
                ++f_n;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, even one partway through the archive, returns -1 and drops the
            // count; files already written stay on disk.
            return -1;
        }
        return f_n;
    }

}
