/*
 * Splash activity that prepares the app and then opens HomeActivity. Right after injection it
 * lifts the StrictMode thread policy on newer SDKs, binds the task service, and starts three
 * background jobs plus a fourth that waits on worksLatch. The jobs are a 500 ms pause, copying
 * bundled html pages out of the APK, and decoder initialization. Once all three count down, the
 * waiter posts startupHome to the UI thread, which passes the possibly rewritten baseUrl and the
 * index path to HomeActivity. Because CountDownLatch orders writes before countDown ahead of reads
 * after await, the baseUrl set by movePage is visible to startupHome.
 */
package com.talmefen.tvatv.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.Trace;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.player.MyVitamioInitiator;
import com.talmefen.tvatv.mobile.util.DataParser;
import com.talmefen.tvatv.mobile.util.FileOperateTools;
import com.talmefen.util.FileCacheUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;

/**
 * Splash screen. It starts HomeActivity only after three background tasks have each counted down
 * worksLatch once.
 */
@EActivity(R.layout.startup)
public class StartupActivity extends Activity {
	private String baseUrl="",indexPath="";
	@App TvatvApplication app;
    @ViewById(R.id.image) protected ImageView imgBk;
    Bitmap bk;
    @Extra protected String url="";
    @Extra protected String title="";
    private Map<String,String> cfgMap;
    private CountDownLatch worksLatch;
    List<DataParser.NavBarItem> navBarData;
    private static final String TAG=StartupActivity.class.getSimpleName();
    
    @SuppressLint("NewApi")
	@AfterInject protected void onDataRecived(){
	    	// permitAll turns off thread-policy checks, so disk or network work on the main thread
	    	// is not flagged.
	    	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD){
	    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
	    		StrictMode.setThreadPolicy(policy);
	    	}
	    	
	    	cfgMap=app.getCfgMap();
	    	baseUrl=getString(R.string.base_url);
	        indexPath=cfgMap.get("index_path");
	        // A failed bind is only logged; startup goes on without the service.
	        try{
    		    app.getTaskServiceBinder(this,null).bind();
    		}catch(Exception e){
    		   Log.w("Mobile", "bind service meet exceptoin: "+e.getLocalizedMessage());
    		}
	        // logo delay, page localization and decoder init must all finish before home starts
	        worksLatch=new CountDownLatch(3);
    		showLogo();
    		moveHtmls2Cache();
    		initSoftDecoder();
    		waitWorksFinished();
    }
  
    /**
     * Keeps the splash up for at least 500 ms; an interrupt still counts down so the waiter isn't
     * blocked.
     */
    @Background protected void showLogo(){
        try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        worksLatch.countDown();
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK plus finish means Back from home doesn't return to the splash.
     */
    @UiThread protected void startupHome(){
    	app.setBaseUrl(baseUrl);
        HomeActivity_
    	    .intent(this)
    	    .title(title)
    	    .url(url)
    	    .baseUrl(baseUrl)
    	    .indexPath(indexPath)
    	    .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
    	    .start();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
    
    /**
     * Even an interrupted wait goes on to start home.
     */
    @Background protected  void waitWorksFinished(){
    	try {
			worksLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	startupHome();
    }
    
    /**
     * The latch counts down only when MyVitamioInitiator.init runs the given Runnable.
     */
    @Background protected  void initSoftDecoder(){
    	MyVitamioInitiator.init(this, new Runnable() {
			@Override
			public void run() {
				worksLatch.countDown();
			}
		});
    }
    @Background @Trace protected void moveHtmls2Cache(){
    	movePage(baseUrl, indexPath);
    }
    /**
     * Copies the bundled html pages to the data directory once per versionCode. The file "version"
     * keeps the versionCode of the last successful copy. Every path counts worksLatch down exactly
     * once.
     */
    private void movePage(final String oldBase,final String oldIndex){
    	File debug_d=new File("/sdcard/tvamo.debug");
    	File rd=FileCacheUtil.createDataDir(this,"android_asset");
    	// A debuggable build takes pages from an existing /sdcard/tvamo.debug directory instead of
    	// the private data directory.
    	if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0 && debug_d.isDirectory()){
    		rd=debug_d;
    	}
		if(!rd.exists()){
			rd.mkdirs();
		}
		File version=new File(rd,"version");
		if(!version.exists()){
			try{
				version.createNewFile();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		// A freshly created version file reads as empty, which never matches a numeric
		// versionCode, so the first run always copies.
		String str_version="";
		try {
			str_version=FileUtils.readFileToString(version, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		String str_pk_version="";
		try {
			 PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			 str_pk_version=pi.versionCode+"";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String oldUrl=oldBase+oldIndex;
		String prefix="file:///android_asset/html/";
		File fr=new File(rd,"html");
		String new_base=fr.getAbsolutePath()+"/"+oldBase.substring(prefix.length());
		String dst_page=new_base+oldIndex;
		String localPageRoot=fr.getAbsolutePath();
		String newUrl="file://"+dst_page;
		Log.i("VcMobile","This version="+str_pk_version+", last version="+str_version);
		if(str_pk_version.equals(str_version)){
			Log.v(TAG,"No need localize>>>>"+newUrl);
			this.baseUrl="file://"+new_base;
			worksLatch.countDown();
		}else{
			Log.v("Test", "localPageRoot="+localPageRoot);
			if(!fr.exists()){
		        fr.mkdirs();
			}
			
	    	if(fr.exists()){
	    		int n=FileOperateTools.ExtractFromApk(this, "assets/html", localPageRoot, true);
	    		// On failure, baseUrl keeps its asset URL and the version file isn't updated, so
	    		// the next start tries again.
	    		if(n<=0){
	    			Log.v(TAG, "Localize pages failed.");
	    			worksLatch.countDown();
	    		}else{
	    			Log.v("Change Home Page>>>>", oldUrl+"--->"+newUrl);
	    			baseUrl="file://"+new_base;
	    			try {
						FileUtils.write(version, str_pk_version, "utf-8");
					} catch (IOException e) {
						e.printStackTrace();
					}
	    			worksLatch.countDown();
	    		}
			}else{
				Log.v(TAG, "Localize pages failed.");
				worksLatch.countDown();
			}
			Log.v("Change Home baseUrl >>>>", baseUrl);
		}
    }
    
    /**
     * FIT_XY stretches the background to fill the view without keeping its aspect ratio.
     */
    @AfterViews protected void initUi(){
    	imgBk.setScaleType(ImageView.ScaleType.FIT_XY);
    }
}
