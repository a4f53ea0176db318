/*
 * Plays one video full-screen in a Vitamio VideoView, usually described by a JSON param holding
 * the title, stream URL, episode-list URL and trial settings. After injection the param is parsed
 * and the episode list is fetched on a background thread. A two-count latch holds playback until
 * both that fetch and view setup are done. beginPlay then configures the controller, and play
 * picks the URL and start position from the saved last-play preferences. openVideo resolves an HLS
 * master playlist off the UI thread before startVideo opens it; a timer checks the trial limit
 * every two seconds, and onDestroy saves the URL and position for the next launch.
 */
package com.talmefen.tvatv.mobile.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.Fullscreen;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.tvatv.mobile.util.DataParser;
import com.talmefen.util.DEBUG;
import com.talmefen.util.UrlTool;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.player_main)
@NoTitle
@Fullscreen
public class PlayerActivity  extends Activity  {
    private static final String TAG = PlayerActivity.class.getSimpleName();
    /**
     * Static, so it outlives this activity: the first startVideo in the process sets the volume,
     * and later ones skip it.
     */
    static boolean volumeSetOnce = false;
    @App TvatvApplication    app; 
    @Pref MyPref_           myPref;
    @ViewById(R.id.vitamioVideoView1)
    VideoView               vitamioVideoView;
    @ViewById(R.id.loading)     ProgressBar     progLoading;
    @ViewById(R.id.root)        FrameLayout         root;
    @ViewById(R.id.vcMediaController1)
    VitamioMediaController  mc;
    @ViewById(R.id.txt_loading)
    TextView                txtLoading;
    @Extra                      String              title = "";
    @Extra                      String              url= "";
    @Extra                      String              param = "";
    /**
     * Set only by parsePlayInfoJson from the trylook key. When true, updateVideo enforces
     * pi.tryLookTime.
     */
    boolean                 isTryLook = false;
    @Extra                      String              curJuji = "";
    
    /**
     * True from onViewsReady or onResume until onPause.
     */
    boolean                 videoForeground = false;
    
    List<JujiItem>          listJuji ;
    /**
     * Position in ms, captured in onPause and saved by onDestroy.
     */
    int                     playLocation = 0;
    boolean                 pauseWhenPlaying = false;
    String                  last_url;
    long                    last_loc = 0;
    /**
     * Last state passed to showLoading, compared there to skip redundant view updates.
     */
    boolean                 lastShow = true;
    int                     lastPercent = 0;
    PlayInfo                pi;
    Timer                   timer;
    CountDownLatch          getJujiCount;
    
    @AfterInject
    void onGetParams(){
        // One count comes from getJujiInfo or the else branch below, the other from onViewsReady.
        // beginPlay therefore waits for both the list and the views.
        getJujiCount = new CountDownLatch(2);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DEBUG.d(TAG, String.format("title=%s, url=%s,param=%s", title,url,param));
        // A stop param closes the activity without parsing anything or starting playback.
        if(param.equalsIgnoreCase("stop")){
        	finish();
        }
        else{
        	// Returns null when param is not a JSON object, for example the empty default. In that
        	// case title and url keep their extra values.
        	pi = parsePlayInfoJson(param);
        	if(pi!=null){
        		DEBUG.d(TAG, pi.toString());
        		title = pi.title;
        		url   = pi.url;
        		//!**juji get**!
                getJujiInfo(pi.getUrl);
        	}else{
        		// No play info, so no list to fetch: this count stands in for getJujiInfo's.
        		getJujiCount.countDown();
        	}
            // Blocks a background thread, not the UI thread, until both counts are in.
            waitForJujiGet();
        }
    }
    @Background
    void getJujiInfo(String jujiUrl){
        // A missing or empty list URL skips the fetch but still counts down, so the latch can
        // open.
        if(jujiUrl!=null && !jujiUrl.equals("")){
            String  reply =  UrlTool.getStringFromUrl(jujiUrl);
            String res  = DataParser.getReturnCodes(reply);
            DEBUG.d(TAG, res);
            // parseJujiList may return null, and it also sets curJuji when an entry's stream URL
            // matches url.
            listJuji  = parseJujiList(res);
            getJujiCount.countDown();
        }else{
        	getJujiCount.countDown();
        }
    }
    @Background
    void waitForJujiGet(){
        try {
            // An interrupted wait still proceeds to beginPlay.
            getJujiCount.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
       beginPlay();
    }
    @UiThread
    void beginPlay(){
        if(listJuji!=null){
            DEBUG.d(TAG,""+listJuji.toString());
            mc.setListJuji(listJuji);
        }
        mc.setMainTitle(title);
        if(pi!=null)
        mc.setProId(pi.proId);
        if(pi!=null)
        mc.setMySaysPostUrl(pi.postMySaysUrl);
        // Live channels also get the channel index, the channel data array and the HD flag.
        if(pi!=null && pi.isLive){
            mc.setDataList(pi.liveIdx,pi.dataList,pi.ishd);
        }
        play();
    }
    
    
    @Override
    protected void onPause() {
        if(vitamioVideoView!=null)
            playLocation =(int) vitamioVideoView.getCurrentPosition();
        // Stops updateVideo's trial check and keeps a pending startVideo from starting playback
        // while the activity is in the background.
        videoForeground = false;
    	vitamioVideoView.suspend();
        super.onPause();
    }

    @Override
    protected void onResume() {
    	Log.v(TAG, "onResume");
        super.onResume();
        vitamioVideoView.resume();
        videoForeground=true;
    }

    @Override
    protected void onDestroy() {
    	Log.v(TAG, "onDestroy");
    	// apply writes asynchronously. The url saved here may be the one taken from the JSON, and
    	// play compares it on the next launch to decide whether to resume.
    	myPref.edit().lastPlayUrl().put(url).lastPlayLoc().put(playLocation).apply();
    	if(timer!=null)
    		timer.cancel();
    	if (vitamioVideoView != null) {
    	    // A failure while stopping the player is only logged, so super.onDestroy still runs.
    	    try{
                vitamioVideoView.stopPlayback();
    	    }catch(Exception e){
                Log.e("Player", "Player meet exception: " + e.getLocalizedMessage());  
    	    }
        }
        super.onDestroy();
    }
    @AfterViews
    void onViewsReady(){
        Vitamio.isInitialized(this);
    	// play sets the title again later, once curJuji may have been filled in from the episode
    	// list.
    	if("".equals(curJuji)){
           mc.setTitle(title); 
    	}else{
           mc.setTitle(title+" ["+curJuji+"]"); 
    	}
    	// The view half of the latch. beginPlay uses mc and the video view, so it must not run
    	// before this point.
    	getJujiCount.countDown();
       //! initiate vitamio!
    	initVitamio();
    	// The TimerTask runs on the timer's own thread, with no initial delay and then every 2000
    	// ms. updateVideo is a @UiThread method, so each tick posts the check to the UI thread.
    	timer = new Timer();
    	timer.schedule( new TimerTask() {
    		
    		@Override
    		public void run() {
    		    updateVideo();	
    		}
    	}, 0, 2000);
    	videoForeground = true;
    }
    @UiThread
    void updateVideo() {
        if( !videoForeground )
            return;
        // A trial that has played past its time stops with the offer to buy.
        if (isTryLook && vitamioVideoView.isPlaying()
                && vitamioVideoView.getCurrentPosition() >= pi.tryLookTime * 1000L) {
            // With tryLookTime 300 this fires on the first tick at or past 300000 ms. Once paused,
            // isPlaying is false, so later ticks open no second dialog.
            vitamioVideoView.pause();
            showBuyDlg();
        }
    }
    /**
     * The dialog's only button closes the player.
     */
    void showPlayError(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.err_player);
        adb.setMessage(message);
        adb.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        adb.show();
    }
    private void initVitamio(){
    	 	
        vitamioVideoView.setMediaController(mc);
        // init player
        vitamioVideoView.setBufferSize(2048);
        vitamioVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_LOW);
        
        // set listener
        vitamioVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                boolean handled = true;
                // Unknown errors with extra -5 show a network message and other unknown errors a
                // player message. The not-valid-for-progressive-playback code shows a
                // stream-unavailable message.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                    if (extra == -5) {               	
                        	showPlayError(" 网络异常，无法播放 ");
                    } else {                    	
                        	showPlayError(" 播放器错误，无法播放 ");
                    }
                } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK){
                	showPlayError(" 视频流不可用 ");
                }
                else {
                    // Other error codes return false, leaving them unhandled by this listener.
                    handled = false;
                }
                return handled;
            }
        });
        vitamioVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                boolean handled = true;
                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                	Log.v(TAG, "BUFFERING_START");
                	// Playback pauses while buffering and the loader shows 0%. BUFFERING_END
                	// restarts playback and hides the loader.
                	mp.pause();
                    showLoading(true,0);
                } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                	Log.v(TAG, "BUFFERING_END");
                	mp.start();
                    showLoading(false,100);
                }
                else if(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE == what){
                	Log.v(TAG, "MEDIA_INFO_NOT_SEEKABLE");
                	if(mc!=null)
                		mc.setSpeed("NOT SEEKABLE...");
                	handled = false;
                }
                else if (MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED == what) {
                	Log.v(TAG, "MEDIA_INFO_DOWNLOAD_RATE_CHANGED");
                	if(mc!=null)
                		mc.setSpeed(extra+"kB/s");
                	handled = false;
                }
                else if(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING == what){
                	Log.v(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                	if(mc!=null)
                		mc.setSpeed("VIDEO TRACK LAGGING...");
                	handled = false;
                }
                else {
            		if(mc!=null)
            			mc.setSpeed("");                	
                    handled = false;
                }
                return handled;
            }
        });
        vitamioVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Above 97% playback starts if stopped and the loader hides. At 97% or less the
                // loader shows the percent, for example 40%.
                if(percent > 97)
                {
                	if(vitamioVideoView != null && !vitamioVideoView.isPlaying())
                		vitamioVideoView.start();
                    showLoading(false,percent);
                }
                else
                    showLoading(true,percent);
            }
        });
        vitamioVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
        	@Override
        	public void onCompletion(MediaPlayer mp)
        	{
        		// A completion with a duration under 3000 ms reopens url from position 0. Longer
        		// videos simply end.
        		if(vitamioVideoView.getDuration() < 3000) {
        			vitamioVideoView.stopPlayback();
        			mc.videoPath = url;
        			openVideo(url, 0);
        		}
        	}
        });
    }

	
	/**
	 * Fetches url with 10-second connect and read timeouts. If the first line is #EXTM3U, it
	 * returns the line after the first #EXT-X-STREAM-INF:PROGRAM-ID tag. A non-200 status, a
	 * playlist without that tag, any other content or an I/O error all return url unchanged.
	 */
	String getMobilePlayUrl(String url)
	{
		HttpURLConnection connection = null;
		String result_url = url;
		try
		{
		    URL address_url = new URL(url);
		    connection = (HttpURLConnection)address_url.openConnection();
		    connection.setConnectTimeout(10000);
		    connection.setReadTimeout(10000);
		    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
		    {
		        InputStream in = connection.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		        String line = reader.readLine();
		        if(line.startsWith("#EXTM3U"))
		        {
		        	while((line = reader.readLine()) != null)
		        	{
		        		if(line.startsWith("#EXT-X-STREAM-INF:PROGRAM-ID"))
		        		{
		        			line = reader.readLine();
		        			result_url = line;
		        			Log.d("player", "found ext stream inf");
		        			break;
		        		}
		        	}

		        }
		    }
		    
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}finally{
		    // Runs on every path, including after a caught exception.
		    if(connection!=null){
		        connection.disconnect();
		    }
		}
		
		return result_url;
	}
    @UiThread
    void play() {
        // lastPlayUrl and lastPlayLoc come from onDestroy in an earlier run. This method only ever
        // writes -1 to lastJujiIndex.
        last_url  = myPref.lastPlayUrl().get();
        last_loc =  myPref.lastPlayLoc().get();
    	int last_juji_index = myPref.lastJujiIndex().get();

        if( last_url!=null && last_url.equals(url) ){
        	
        	// Index 0 and out-of-range values fall through to resuming url itself. For example,
        	// index 2 with 5 entries plays entry 2's StreamUrl from last_loc, titled title@Count.
        	if(listJuji!=null && last_juji_index>0 && last_juji_index<listJuji.size()){
        		String new_url = listJuji.get(last_juji_index).StreamUrl;
        		String juji_c = listJuji.get(last_juji_index).Count;
            	String new_title = title + "@" +  juji_c;
            	mc.setJujiIndex(last_juji_index);
            	if("".equals(curJuji)){
               	   mc.setTitle(new_title);
            	}else{
            	   mc.setTitle(new_title+" ["+curJuji+"]"); 
            	}
	           Toast.makeText(this, R.string.info_resume_last_play_set, Toast.LENGTH_SHORT).show();
	           mc.videoPath = new_url;
	           openVideo(new_url, last_loc);
        	}else{
            	if("".equals(curJuji)){
                   mc.setTitle(title); 
            	}else{
                   mc.setTitle(title+" ["+curJuji+"]"); 
            	}
        		Toast.makeText(this, R.string.info_resume_last_play_location, Toast.LENGTH_SHORT).show();
                mc.videoPath = url;
                Log.v(TAG, "volume , reset vitamio volume2");
                
                openVideo(url, last_loc);
                // Resuming url itself clears the saved episode index.
                last_juji_index = -1;
                myPref.lastJujiIndex().put(last_juji_index);
        	}
        	
        }else{
        	// A url different from the saved one starts at 0, and last_loc and last_url are reset
        	// to match.
        	if("".equals(curJuji)){
               mc.setTitle(title); 
        	}else{
               mc.setTitle(title+" ["+curJuji+"]"); 
        	}
            mc.videoPath = url;
            openVideo(url, 0);
            
            last_juji_index = -1;
	        
            last_loc = 0;
            last_url = url;
            myPref.lastJujiIndex().put(last_juji_index);
        }
    }
    /**
     * getMobilePlayUrl blocks on the network, so it runs here, off the UI thread; startVideo then
     * opens what it returns.
     */
    @Background
    void openVideo(String path, long loc){
        startVideo(getMobilePlayUrl(path), loc);
    }
    /**
     * Does nothing once the player is closing. A player sent to the background meanwhile opens the
     * video without starting it.
     */
    @UiThread
    void startVideo(String mobileUrl, long loc){
        if(isFinishing())
            return;
        vitamioVideoView.setVideoPath(mobileUrl);
        if(!volumeSetOnce){
            volumeSetOnce = true;
            vitamioVideoView.setVolume(2, 2);
        }
        // loc is in ms: 0 starts from the top, while a saved position resumes there.
        vitamioVideoView.seekTo(loc);
        if(videoForeground)
            vitamioVideoView.start();
    }
    @UiThread
    void showLoading(final boolean show,int percent) {
        // Repeated identical calls, such as two (true, 40) updates, skip all view work.
        if(lastShow != show || lastPercent != percent)
        {
            progLoading.setVisibility(show?View.VISIBLE:View.INVISIBLE);
            txtLoading.setText(percent + "%");
            txtLoading.setVisibility(show?View.VISIBLE:View.INVISIBLE);
            lastShow = show;
            lastPercent = percent;
        }
    }
    private Uri generateUri(String url) {
        Uri retUri = null;
        if(url.startsWith("file:///") || url.startsWith("/")) {
            retUri = Uri.fromFile(new File(url));
        }
        else retUri = Uri.parse(url);
        return retUri;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;
    	// Volume keys go to the controller and are always consumed. Other keys get the default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		mc.volumeUp();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mc.volumeDown();
		}else{
          handled = super.onKeyDown(keyCode, event);
		}
		return handled;
    }
    
    PlayInfo parsePlayInfoJson(String json){
    	PlayInfo   pi = null;
    	// Only the JSONObject constructor can throw here, because the opt getters fall back to
    	// defaults. A missing cidx gives liveIdx -1, and a missing trylook_time gives 0.
    	try{
    		JSONObject  jso = new  JSONObject(json);
    		pi = new PlayInfo();
    		pi.title = jso.optString("title", "");
    		pi.url  =  jso.optString("url", "");
    		pi.callback = jso.optString("callback", "");
    		pi.getUrl = jso.optString("getUrl", "");
    		pi.postMySaysUrl = jso.optString("postMySaysUrl", "");
    		pi.proId = jso.optString("proId", "");
    		pi.isLive = jso.optBoolean("isLive", false);
    		pi.ishd = jso.optBoolean("ishd", false);
    		pi.liveIdx = jso.optInt("cidx", -1);
    		pi.dataList = jso.optJSONArray("dataList");
    		// Trial mode is stored on the activity, not on the PlayInfo.
    		isTryLook = jso.optBoolean("trylook", false);
    		pi.tryLookTime = jso.optInt("trylook_time", 0);
    	}catch(JSONException   e){
    		e.printStackTrace();
    		pi = null;
    	}
    	return pi;
    }
    /**
     * Holds the values parsed from the param JSON. The parser does not set userId, so it keeps its
     * empty default.
     */
    class    PlayInfo {
    	String   title = "";
    	String   url  = "";
    	String   userId = "";
    	String   getUrl = "";
    	String   callback = "";
    	String   postMySaysUrl = "";
    	String   proId = "";
    	boolean  isLive = false; // whether this is a live stream
    	boolean  ishd = false;
    	int      liveIdx = -1;
    	JSONArray       dataList = null;
    	int      tryLookTime = 0; // seconds a trial may play
    	@Override
    	public String toString() {
    		return "PlayInfo [title=" + title + ", url=" + url + ", userId="
    				+ userId + ", getUrl=" + getUrl + ", callback=" + callback
    				+ ", postMySaysUrl=" + postMySaysUrl + ", isLive ="+ isLive +"]";
    	}
    }
    /**
     * Returns a list only when returncode is the string 1; another code gives null, as does a JSON
     * error such as a missing juji array. An empty juji array gives an empty list.
     */
    ArrayList<JujiItem>  parseJujiList(String json) {
        try {
            JSONObject jso = new JSONObject(json);
            String  rc  = jso.optString("returncode", "");
            ArrayList<JujiItem>  l = null;
            if(rc!=null&&rc.equals("1")){
                JSONArray   ji = jso.getJSONArray("juji");
                l = new ArrayList<JujiItem>();
                for(int i=0,n=ji.length(); i<n; i++){
                    JSONObject   jj = ji.getJSONObject(i);
                    JujiItem     item = new JujiItem();
                    item.Count = jj.optString("Count", "");
                    item.ProId = jj.optString("ProId", "");
                    item.StreamUrl = jj.optString("StreamUrl", "");
                    l.add(item);
                    // Each entry whose StreamUrl equals url sets curJuji to its Count, so the last
                    // matching entry wins.
                    if(url!=null&&(url.length()>=1)){
                    	if(url.equals(item.StreamUrl)){
                    		curJuji = item.Count;
                    	}
                    }
                }
            }
            return l;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * One entry of the episode list. play opens StreamUrl and puts Count in the title.
     */
    class  JujiItem {
        String   Count = "";
        String   StreamUrl = "";
        String   ProId = "";
        @Override
        public String toString() {
            return "JujiItem [Count=" + Count + ", StreamUrl=" + StreamUrl
                    + ", ProId=" + ProId + "]";
        }
    }

    /**
     * Both buttons close the player. The positive one first passes an empty code to pushCode on
     * the application's getTopRunCodeOnResume object.
     */
    @UiThread
    protected void showBuyDlg() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage("试看结束，如需继续观看，请开通该频道 ");
        adb.setPositiveButton("开通",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.getTopRunCodeOnResume().pushCode("");
                finish();
            }
        });
        adb.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        adb.show();
    }
}
