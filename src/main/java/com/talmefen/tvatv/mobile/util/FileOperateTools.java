/*
 * Copies the files stored under one path prefix inside the running app's own APK into an existing
 * directory, keeping their relative layout. The APK is opened as a zip, every entry is scanned
 * once, and matching entries are streamed out one at a time, with parent directories created as
 * needed.
 */
package com.talmefen.tvatv.mobile.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileOperateTools {
	/**
	 * 从Apk包中提取文件的处理过程
	 * @param mCon 上下文
	 * @param sourceDir 需要提取的文件所在的apk的包路径 
	 * @param destDir   提取文件的目的存放目录
	 * @param replace   未使用
	 * @return 提取的文件数，失败时返回-1
	 */
	public static int ExtractFromApk(Context mCon,String sourceDir,String destDir,boolean replace ){
		// The archive is the installed APK, and sourceDir only selects which entries inside it are
		// copied.
		File apkFile=new File(mCon.getApplicationInfo().sourceDir);
		Log.v("Test", "apkFile="+apkFile);
		File dest_dir=new File(destDir);
		int f_n=0;
		// destDir itself is never created here, only the subdirectories below it, so a missing
		// destDir returns -1 without reading the APK.
		if(apkFile.exists()&&dest_dir.exists()){	
			try (ZipFile zipFile=new ZipFile(apkFile)) {
				ZipEntry entry;
				String ename;
				Enumeration<?> emu=zipFile.entries();
				int sdl=sourceDir.length();
				while(emu.hasMoreElements()){
					
					entry=(ZipEntry)emu.nextElement();
					ename=entry.getName();
					// With sourceDir "assets/www", the entry "assets/www/js/a.js" gives relPath
					// "/js/a.js" and is written to destDir/js/a.js.
					if(ename.startsWith(sourceDir)&&!(entry.isDirectory())){//去除源目录前缀
						String relPath=ename.substring(sdl);
						if(relPath.length()>0)
							relPath="/"+relPath;
						File destFile=new File(dest_dir,relPath);
						File destinationParent = destFile.getParentFile();//先确保目录已存在
						if(!destinationParent.exists()){
							destinationParent.mkdirs();
						}
						int BUFFER=1024;
						BufferedInputStream is = new BufferedInputStream(
						        zipFile.getInputStream(entry), BUFFER);
						
						byte data[] = new byte[BUFFER];
						// FileOutputStream truncates an existing file, so an earlier copy is
						// overwritten.
						FileOutputStream fos=new FileOutputStream(destFile);
						
						BufferedOutputStream dest = new BufferedOutputStream(fos,BUFFER);
						try {
							int currentByte;
							while ((currentByte = is.read(data, 0, BUFFER)) != -1) { 
								dest.write(data, 0, currentByte);
							}//写文件结束
							dest.flush();
						} finally {
							dest.close();
							is.close();
						}
						f_n++;
					}
				}
				
			} catch (IOException e) {
				// A failure part way through returns -1, even though the files copied before it
				// stay on disk.
				f_n=-1;
				e.printStackTrace();
			}
			
		}else{
			f_n=-1;
		}
		return f_n;
	}
}
