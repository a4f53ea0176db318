/*
 * A playback control overlay for a Vitamio VideoView. It handles play and pause, seeking with the
 * bar or in 15-second jumps, stream volume, frame screenshots, an episode grid, live-channel
 * stepping and pushing the current video to a remote TV. Views and click handlers are bound by
 * AndroidAnnotations, and myInit then sizes everything from the display and the audio stream.
 * show() makes the overlay visible and starts a SHOW_PROGRESS loop on mHandler that refreshes time
 * and position about once a second, and FADE_OUT calls hide(). setProgress records mDuration,
 * which the seek handlers read, and isSeeking runs from a seek request until the player's
 * seek-complete callback clears it.
 */
package com.talmefen.tvatv.mobile.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.SeekBarProgressChange;
import com.googlecode.androidannotations.annotations.SeekBarTouchStart;
import com.googlecode.androidannotations.annotations.SeekBarTouchStop;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.tvatv.mobile.PublishViewPointActivity_;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.tvatv.mobile.util.MySoundTool;
import com.talmefen.tvatv.mobile.util.ScreencapUtil;
import com.talmefen.tvatv.remote.IRemoteClientService;
import com.talmefen.tvatv.remote.RemoteServerListView;
import com.talmefen.util.DEBUG;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Proxy;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.utils.StringUtils;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@EViewGroup(R.layout.vc_mc)
public class VitamioMediaController extends MediaController {
	private static final String TAG = VitamioMediaController.class.getSimpleName();

	@SystemService
	AudioManager mAM;
	@App
	TvatvApplication app;
	@Pref
	MyPref_ myPref;
	@ViewById(R.id.vc_play_pause)
	ImageButton btPlayPause;
	@ViewById(R.id.vc_mute)
	ImageButton btMute;
	@ViewById(R.id.vc_seek_vol)
	SeekBar seekVol;
	@ViewById(R.id.vc_screen_preview)
	ImageView imgScreenCapPreview;
	@ViewById(R.id.vc_edit_screencap)
	ImageButton screencapEdit;
	@ViewById(R.id.vc_seekbar)
	SeekBar seekProgress;
	@ViewById(R.id.vc_preview)
	View vScreenPreview;
	@ViewById(R.id.vc_tv_list_bar)
	View vTvListBar;
	@ViewById(R.id.vc_album_bar)
	View vAlbumBar;
	@ViewById(R.id.root)
	RelativeLayout root;
	@ViewById(R.id.vc_time_current)
	TextView mCurrentTime;
	@ViewById(R.id.vc_time_total)
	TextView mEndTime;
	@ViewById(R.id.vc_movie_title)
	TextView txtTitle;
	@ViewById(R.id.ls_tv)
	RemoteServerListView lsTvs;
	@ViewById(R.id.vc_mv_album)
	GridView gridAlbum;

	MySoundTool sound;
	ScreencapUtil screenUtil;
	protected Context mContext;
	private MediaPlayerControl mPlayer;
	/**
	 * Pivot of the screenshot shrink animation, set in myInit to the centre of a normal-size
	 * button placed one medium padding in from the bottom-left corner.
	 */
	int animToX,animToY;
	/**
	 * Display size in pixels, filled by myInit; onClickScreenCap divides these by the frame size
	 * to fit the preview to the screen.
	 */
	int winW = 1;
	int winH = 1;
	/**
	 * The base method is not called here. The anchor is stored, and for a controller built in code
	 * the popup window's content becomes the injected root layout. initControllerView then runs
	 * again so that sizes and volume are re-read.
	 */
	@Override
	public void setAnchorView(View view) {
		mAnchor = view;
		if (!mFromXml) {
			removeAllViews();
			mRoot = makeControllerView();
			mWindow.setContentView(mRoot);
			mWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		initControllerView();
	}
	@AfterViews
	void initControllerView(){
		myInit();
		if (seekProgress != null) {
			seekProgress.setThumbOffset(1);
			seekProgress.setMax(1000);
		}
	}
	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
	}
	@Override
	protected View makeControllerView() {
		return root;
	}

	private boolean mInstantSeeking = true;
	private boolean mShowing;
	private boolean mDragging;
	/**
	 * Auto-hide delay in milliseconds used by show() and by key handling.
	 */
	private static final int sDefaultTimeout = 3000;
	/**
	 * Message codes handled by mHandler.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	/**
	 * True for a controller inflated from XML. Such a controller is shown and hidden by changing
	 * its visibility instead of through the popup window.
	 */
	private boolean mFromXml = false;
	private OnShownListener mShownListener;
	private OnHiddenListener mHiddenListener;
	private View mRoot;
	private View mAnchor;
	private PopupWindow mWindow;
	private int mAnimStyle;
	/**
	 * Last duration read by setProgress. It stays 0 until the first refresh, and until then both
	 * onSeekStop and seekDelta compute a target of 0.
	 */
	private long mDuration;
	private String mTitle;

	/**
	 * mFromXml is already false when this body runs, and initController always returns true, so a
	 * controller built in code always gets a popup window.
	 */
	public VitamioMediaController(Context context) {
		super(context);
		if (!mFromXml && initController(context))
			initFloatingWindow();
	}

	/**
	 * An XML-inflated controller is its own root and never creates a popup window.
	 */
	public VitamioMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRoot = this;
		mFromXml = true;
		initController(context);
	}
	/**
	 * The edit button is shown only if screenshots are already stored. With a medium padding of
	 * 16, 48x48 buttons and a screen height of 1280, the pivot becomes (40, 1240). The volume bar
	 * range matches the music stream's maximum, so progress is the raw stream level.
	 */
	void myInit(){
		if(sound==null)sound=new MySoundTool(getContext());
		screenUtil=app.getScreencap();
		if(screenUtil.getCount()>0){
			screencapEdit.setVisibility(View.VISIBLE);
		}else{
			screencapEdit.setVisibility(View.INVISIBLE);
		}
		Display dl=((Activity) getContext()).getWindowManager().getDefaultDisplay(); 
		winW=dl.getWidth();
		winH=dl.getHeight();
		Resources res=getContext().getResources();
		int marg=res.getDimensionPixelSize(R.dimen.padding_medium);
		int btW=res.getDimensionPixelSize(R.dimen.btn_normal_w);
		int btH=res.getDimensionPixelSize(R.dimen.btn_normal_h);
		animToX=marg+(btW/2);
		animToY=winH-(marg+(btH/2));
		this.imgScreenCapPreview.setImageResource(android.R.color.transparent);
		int maxVol=mAM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		seekVol.setMax(maxVol);
		updateVolume();
	}
	@Click(R.id.vc_play_pause)
	void onClickPlayPause() {
		Log.v(TAG, "ClickPlayPause");
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				Log.v(TAG, "ClickPlayPause to Pause");
				mPlayer.pause();
			} else {
				Log.v(TAG, "ClickPlayPause to Start");
				mPlayer.start();
			}
			updatePausePlay();
		}
	}
	
	@SeekBarProgressChange(R.id.vc_seekbar)
	void onSeekChanged(int progress, boolean fromuser) {
		if (fromuser) {
			long newposition = (mDuration * progress) / 1000L;
			String time = StringUtils.generateTime(newposition);
			if (mCurrentTime != null) mCurrentTime.setText(time);
		}
	}
	@SeekBarTouchStart(R.id.vc_seekbar)
	void onSeekStarted(){
		if (mPlayer.getDuration() > 3000)
			seekProgress.setEnabled(true);
		else
			seekProgress.setEnabled(false);
		mHandler.removeMessages(SHOW_PROGRESS);
	}
	/**
	 * True from a seek request until the seek-complete callback runs; while it is set the
	 * 15-second jump buttons only show a toast and setProgress adds "(Seeking)".
	 */
	boolean isSeeking=false;
	@SeekBarTouchStop(R.id.vc_seekbar)
	void onSeekStop(){
		isSeeking=true;
		mPlayer.pause();
		long newposition = (mDuration * seekProgress.getProgress()) / 1000L;
		mPlayer.seekTo(newposition);
		((VideoView)mPlayer).setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				mPlayer.start();
				isSeeking=false;
			}
		});
		mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 500);
	}
	/**
	 * -1 means no channel list is set, and the fast buttons then seek instead of switching
	 * channels.
	 */
	int liveIdx=-1;
	boolean isHD=false;
	JSONArray dataList=null;
	/**
	 * A non-negative index turns the fast buttons into previous and next channel. ishd selects the
	 * "tv_url" field over "mobileUrl" for each item.
	 */
	public void setDataList(int idx,JSONArray dlist,boolean ishd){
		liveIdx=idx;
		dataList=dlist;
		isHD=ishd;
	}
	@Click(R.id.vc_fprev)
	void onClickFastPrev() {
		if (liveIdx>=0){
			if(liveIdx>0){
				liveIdx--;
				JSONObject item=dataList.optJSONObject(liveIdx);
				Log.d("VCPlayer", "VCPlayer press prev "+liveIdx+", info : "+item.toString());
				String url=item.optString(isHD?"tv_url":"mobileUrl");
				VideoView v=(VideoView)mPlayer;
				if(v!=null){
					this.setTitle(item.optString("tv_name"));
					v.setVideoPath(url);
					v.start();
				}
			}
		}else{
			if(isSeeking){
				showSeeking();
				return;
			}
			seekDelta(-15000);
		}
	}
	@Click(R.id.vc_fnext)
	void onClickFastNext() {
		if (liveIdx>=0){
			if(liveIdx<(dataList.length()-1)){
				liveIdx++;
				JSONObject item=dataList.optJSONObject(liveIdx);
				Log.d("VCPlayer", "VCPlayer press next "+liveIdx+", info : "+item.toString());
				String url=item.optString(isHD?"tv_url":"mobileUrl");
				VideoView v=(VideoView)mPlayer;
				if(v!=null){
					this.setTitle(item.optString("tv_name"));
					v.setVideoPath(url);
					v.start();
				}
			}
		}else{
			if(isSeeking){
				showSeeking();
				return;
			}
			seekDelta(15000);
		}
	}
	/**
	 * The target is clamped to [0, mDuration]. From 10000 ms with -15000 it becomes 0, and from
	 * 590000 ms with +15000 on a 600000 ms clip it becomes 600000. Playback pauses and resumes
	 * once the seek completes.
	 */
	void seekDelta(int delta){
		if (mPlayer != null) {
			long to = mPlayer.getCurrentPosition() + delta;
			if (to < 0) to = 0;
			else if (to > mDuration) to = mDuration;

			isSeeking=true;
			mPlayer.pause();
			mPlayer.seekTo(to);
			((VideoView)mPlayer).setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					mPlayer.start();
					isSeeking=false;
				}
			});
		}
	}
	void showSeeking(){
		Toast.makeText(getContext(), R.string.is_seeking,Toast.LENGTH_SHORT).show();
	} 
	/**
	 * The level is applied only when the thumb is released. FLAG_SHOW_UI shows the system volume
	 * panel, and updateVolume re-reads the level the system actually set.
	 */
	@SeekBarTouchStop(R.id.vc_seek_vol)
	void onSeekVolStop(){
		int p=seekVol.getProgress();
		Log.v(TAG, "set Volume="+p);
		mAM.setStreamVolume(AudioManager.STREAM_MUSIC, p,AudioManager.FLAG_SHOW_UI);
		updateVolume();
	}
	public void volumeUp(){
		mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		updateVolume();
	}
	public void volumeDown(){
		mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		updateVolume();
	}
	/**
	 * Syncs the bar and the mute icon to the current music-stream level; any level above 0 shows
	 * the sound-on icon.
	 */
	void updateVolume(){
		int p=mAM.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.v(TAG, "Volume="+p);
		seekVol.setProgress(p);
		btMute.setImageResource(p>0?R.drawable.player_sound_on:R.drawable.player_sound_off);
	}
	/**
	 * The preview is scaled to fit the screen with its aspect ratio kept. A 640x360 frame on a
	 * 1080x1920 screen gives sw 1.6875 and sh 5.33, so the smaller factor 1.6875 yields a 1080x607
	 * preview.
	 */
	@Click(R.id.vc_screencap)
	void onClickScreenCap(){
		if(mPlayer!=null){
			Bitmap bm=((VideoView) mPlayer).getCurrentFrame();
			if(bm==null){
				Toast.makeText(getContext(), R.string.screencap_fail, Toast.LENGTH_SHORT).show();
			}else{
				sound.playCamera();
				screenUtil.addBitmap(bm);
				int w=bm.getWidth();
				int h=bm.getHeight();
				float sw=winW*1.0f/w;
				float sh=winH*1.0f/h;
				float sc=sw>sh?sh:sw;
				int w1=(int)(w*sc);
				int h1=(int)(h*sc);
				ViewGroup.LayoutParams lp=imgScreenCapPreview.getLayoutParams();
				lp.width=w1;lp.height=h1;
				imgScreenCapPreview.setLayoutParams(lp);
				imgScreenCapPreview.setImageBitmap(bm);
				// Shrinks the preview container from full size to nothing toward the pivot over
				// 200 ms, then clears the image when the animation ends.
				ScaleAnimation anim=new ScaleAnimation(1, 0, 1, 0, animToX, animToY);
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						imgScreenCapPreview.setImageResource(android.R.color.transparent);
					}
				});
				vScreenPreview.startAnimation(anim);
				// Shows the edit button once at least one screenshot is stored.
				if(screenUtil.getCount()>0){
					this.screencapEdit.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	@Click(R.id.vc_edit_screencap)
	void onClickEditScreencap(){
		PublishViewPointActivity_.intent(this.getContext()).postMySaysUrl(this.mySaysPostUrl).ProId(this.proId).start();
	}
	public void setProId(String proId) {
		this.proId = proId;
	}
	public void setMySaysPostUrl(String mySaysPostUrl) {
		this.mySaysPostUrl = mySaysPostUrl;
	}
	String mySaysPostUrl="";
	String proId="";
	List<PlayerActivity.JujiItem> listJuji;
	public void setListJuji(List<PlayerActivity.JujiItem> listJuji) {
		this.listJuji = listJuji;
	}
	public void setJujiIndex(int jujiIndex) {
		this.jujiIndex = jujiIndex;
	}
	int jujiIndex=-1;
	@ItemClick(R.id.vc_mv_album)
	void onClickAlbumItem(PlayerActivity.JujiItem item){
		VideoView v=(VideoView)mPlayer;
		if(v!=null){
			this.setTitle(mainTitle+"@"+item.Count);
			v.setVideoPath(item.StreamUrl);
			v.start();
			int i=-1;
			for(PlayerActivity.JujiItem one:listJuji){
				i++;
				if(one==item){
					break;
				}
			}
			myPref.lastJujiIndex().put(i);
		}
	}
	JujiAdapter adptJuji;
	/**
	 * Reads listJuji whenever it is asked, so the grid reflects the list as it is at the time. A
	 * width or height of 0 leaves the inflated layout size unchanged.
	 */
	class JujiAdapter extends BaseAdapter{
		int w0,h0;
		Context con=VitamioMediaController.this.getContext();
		public void setItemSize(int w,int h){
			w0=w;
			h0=h;
		}
		@Override
		public int getCount() {
			return listJuji==null?0:listJuji.size();
		}

		@Override
		public PlayerActivity.JujiItem getItem(int position) {
			return listJuji==null?null:listJuji.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup parent) {
			Hold h=null;
			if(cv==null){
				cv=View.inflate(con, R.layout.vc_album_item, null);
				h=new Hold();
				h.title=(TextView)cv.findViewById(R.id.txt_title);
				if(w0>0 && h0>0){
					AbsListView.LayoutParams lp=new AbsListView.LayoutParams(w0, h0);
					cv.setLayoutParams(lp);
				}
				cv.setTag(h);
			}else{
				h=(Hold)cv.getTag();
			}
			PlayerActivity.JujiItem item=this.getItem(pos);
			h.title.setText(item.Count);
			return cv;
		}
		class Hold{
			TextView title;
		}
		
	}
	@Click(R.id.vc_movie_album)
	void onClickShowAlbum(){
		DEBUG.d(TAG, "onClickShowAlbum");
		if(showingAlbum){
			vAlbumBar.setVisibility(View.INVISIBLE);
			showingAlbum = false;
		}else{
			if(listJuji!=null && listJuji.size()>0){
				Resources res=getResources();
				int gridw=res.getDimensionPixelSize(R.dimen.vc_grid_w);
				int gridh=res.getDimensionPixelSize(R.dimen.vc_grid_h);
				int grids=res.getDimensionPixelSize(R.dimen.vc_grid_s);
				int n=gridw/grids;
				int c=listJuji.size();
				if(c<n){
					gridw=c*grids;
					gridh=grids;
				}else{
					int r=c/n;
					if(c%n!=0)r++;
					int h=r*grids;
					if(h<gridh)gridh=h;
				}
				ViewGroup.LayoutParams lpg=gridAlbum.getLayoutParams();
				lpg.width=gridw;
				lpg.height=gridh;
				gridAlbum.setLayoutParams(lpg);
				
				if(adptJuji==null)adptJuji=new JujiAdapter();
				adptJuji.setItemSize(grids-1, grids-1);
				gridAlbum.setAdapter(adptJuji);
				vAlbumBar.setVisibility(View.VISIBLE);
				gridAlbum.setVisibility(View.VISIBLE);
				showingAlbum = true;
			}else{
				Toast.makeText(getContext(), R.string.no_juji,Toast.LENGTH_SHORT).show();
			}
		}
	}
	String mainTitle;
	public void setMainTitle(String mainTitle) {
		this.mainTitle = mainTitle;
	}
	boolean showingAlbum=false;
	/**
	 * Remote-control service from the application; pushing to a TV needs it.
	 */
	IRemoteClientService remote;
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		addRemoteObservers();
	}
	@Override
	protected void onDetachedFromWindow() {
		deleteRemoteObservers();
		super.onDetachedFromWindow();
	}


	Client remoteClient;
	/**
	 * Fills the TV list with the servers currently known and marks the one at the connected target
	 * IP as selected.
	 */
	void addRemoteObservers(){
		remote = app.getRemoteService();
		if(remote != null){
			remoteClient = remote.getClient();
			remoteClient.getServerListChangedObservable().addObserver(lsTvs);
			remoteClient.getTcpConnectionChangedObservable().addObserver(lsTvs);
			lsTvs.setTextColor(Color.WHITE);
			lsTvs.setData(remoteClient.getServerListChangedObservable().getList());
			lsTvs.setSelectedData(remoteClient.getTcpConnectionChangedObservable().getTargetIp(), null);
		}
	}
	void deleteRemoteObservers(){
		if (remoteClient != null){
			remoteClient.getServerListChangedObservable().deleteObserver(
					lsTvs);
			remoteClient.getTcpConnectionChangedObservable()
					.deleteObserver(lsTvs);
		}
	}
	String strPush="";
	@ItemClick(R.id.ls_tv)
	void onClickTvItem(Proxy.ServerInfo item){
		if (item != null && item.ip != null && remote != null) {
			pushToTv(remote, strPush, item, true);
			vTvListBar.setVisibility(View.GONE);
		} else {
			vTvListBar.setVisibility(View.GONE);
			lsTvs.setVisibility(View.GONE);
		}
	}

	String videoPath = null;
	@Click(R.id.vc_push_tv)
	void onClickPushTv() {
		if (mPlayer == null) {
			DEBUG.d(TAG, "No Player");
			return;
		}
		if (remote == null) {
			DEBUG.d(TAG, "No Remote Control Client");
			return;
		}
		String url = this.videoPath;
		if (url == null || url.length() < 3) {// invalid video
			return;
		}
		int seek_ms = 0;
		if (mPlayer.getDuration() > 3000) {
			seek_ms = (int) mPlayer.getCurrentPosition();
		}
		if (seek_ms < 20000)
			seek_ms = 0;// ignore
		String json = String.format("[{\"title\":\"%s\",\"seek_to\":\"%d\"}]",
				this.title, seek_ms);
		this.strPush = Proxy.genrate(new Proxy.PushVideoData(url, json,
				seek_ms));
		if (lsTvs.getDataCount() > 0) {
			if (vTvListBar.getVisibility() != View.VISIBLE) {
				vTvListBar.setVisibility(View.VISIBLE);
				lsTvs.setVisibility(View.VISIBLE);
			} else {
				vTvListBar.setVisibility(View.GONE);
				lsTvs.setVisibility(View.GONE);
			}
		}

	}
	@Background
	void pushToTv(IRemoteClientService remote, String msg,
			Proxy.ServerInfo server, boolean new_ip) {
		boolean sent = false;
		if (!new_ip) {
			Client.Connection conn = remote.getClient()
					.getTcpConnectionChangedObservable().getConnection();
			if (conn != null)
				sent = conn.send(strPush);
		} else {
			remote.connect(server);
			Client.Connection conn = remote.getClient()
					.getTcpConnectionChangedObservable().getConnection();
			if (conn != null)
				sent = conn.send(strPush);
		}
		showPushTvResult(sent);
	}
	@UiThread
	void showPushTvResult(boolean sent) {
		if (sent) {
			Toast.makeText(getContext(), R.string.push_ok, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(getContext(), R.string.push_fail, Toast.LENGTH_SHORT)
					.show();
		}
	}
	@UiThread
	void showErrorNoTvClient() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setMessage(R.string.info_no_tv);
		adb.setPositiveButton(android.R.string.ok, null);
		adb.show();
	}
	/**
	 * Shown in txtTitle by show() and placed in the push payload's JSON.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	String title;

	private boolean initController(Context context) {
		mContext = context;
		return true;
	}

	/**
	 * The popup takes no focus, has no background drawable and allows touches outside it.
	 */
	private void initFloatingWindow() {
		mWindow = new PopupWindow(mContext);
		mWindow.setFocusable(false);
		mWindow.setBackgroundDrawable(null);
		mWindow.setOutsideTouchable(true);
		mAnimStyle = android.R.style.Animation;
	}

	@Override
	public void setInstantSeeking(boolean seekWhenDragging) {
		mInstantSeeking = seekWhenDragging;
	}

	@Override
	public void show() {
		show(sDefaultTimeout);
	}

	@Override
	public void setFileName(String name) {
		mTitle = name;
	}

	private void disableUnsupportedButtons() {
	}

	@Override
	public void setAnimationStyle(int animationStyle) {
		mAnimStyle = animationStyle;
	}

	@Override
	public void show(int timeout) {
		Log.d("player", "player show " + timeout);
		if (mPlayer != null && mPlayer.getDuration() >= 3000) {
			if (seekProgress != null)
				seekProgress.setEnabled(true);
		} else {
			if (seekProgress != null)
				seekProgress.setEnabled(false);
		}
		txtTitle.setText(title);
		// Becomes visible only once, and only when the anchor is attached to a window.
		if (!mShowing && mAnchor != null && mAnchor.getWindowToken() != null) {
			if (btPlayPause != null) btPlayPause.requestFocus();
			
			disableUnsupportedButtons();

			if (mFromXml) {
				setVisibility(View.VISIBLE);
			} else {
				int[] location = new int[2];
				mAnchor.getLocationOnScreen(location);
				Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());
				mWindow.setAnimationStyle(mAnimStyle);
				// Places the popup with its left edge at the anchor's left and its top at the
				// anchor's bottom.
				mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, anchorRect.left, anchorRect.bottom);
			}
			mShowing = true;
			if (mShownListener != null) mShownListener.onShown();
		}
		updatePausePlay();
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
		}
	}

	@Override
	public boolean isShowing() {
		return mShowing;
	}

	@Override
	public void hide() {
		if (mAnchor == null) return;
		if(showingAlbum){
			DEBUG.i(TAG, "Album is showing");
			return;
		}

		if (mShowing) {
			try {
				mHandler.removeMessages(SHOW_PROGRESS);
				if (mFromXml)
					setVisibility(View.GONE);
				else
					mWindow.dismiss();
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "MediaController already removed");
			}
			mShowing = false;
			if (mHiddenListener != null) mHiddenListener.onHidden();
		}
	}

	@Override
	public void setOnShownListener(OnShownListener l) {
		mShownListener = l;
	}

	@Override
	public void setOnHiddenListener(OnHiddenListener l) {
		mHiddenListener = l;
	}
	private String speed="";
	public void setSpeed(String speed){
		this.speed=speed;
	}

	/**
	 * Returns the position that mHandler uses to time the next refresh. A duration under 1000 ms
	 * counts as live: the end label reads "LIVE" and the current label shows the wall-clock time.
	 * Otherwise position 150000 of 600000 sets progress to 250. A non-empty speed is appended in
	 * parentheses.
	 */
	private long setProgress() {
		long position=0;
		if (mPlayer == null || mDragging)
			return 0;
		// A seek pauses the player until it completes; the position then reads "(Seeking)".
		if(!mPlayer.isPlaying() && !isSeeking){
			return position;
		}
		position=mPlayer.getCurrentPosition();
		long duration=mPlayer.getDuration();
		boolean canseek=duration/1000 > 0;
		if (seekProgress != null) {
			if (duration > 0 && canseek) {
				long pos = (1000L * position) / duration;
				seekProgress.setProgress((int)pos);
				Log.v(TAG, "pos="+pos);
			}else{
				seekProgress.setProgress(0);
			}
		}

		mDuration = duration;

		if (mEndTime != null)
			mEndTime.setText(canseek?StringUtils.generateTime(mDuration):"LIVE");
		if (mCurrentTime != null){
			String str=canseek?StringUtils.generateTime(position):new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis()));
			if(canseek){
				if(isSeeking)str+="(Seeking)";
			}
			if(this.speed!=null&&!this.speed.equals(""))str+="("+this.speed+")";
			mCurrentTime.setText(str);
		}
		return position;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		int keyCode = event.getKeyCode();
		if (event.getRepeatCount() == 0 && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
			if (isShowing()) {
				if (System.currentTimeMillis() - lastShowTime > 1000){
					mHandler.removeMessages(FADE_OUT);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), 0);
				}
				lastShowTime = System.currentTimeMillis();
			} else {
				doPauseResume();
				show(sDefaultTimeout);
			}
			if (btPlayPause != null) btPlayPause.requestFocus();
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				updatePausePlay();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			hide();
		} else {
			show(sDefaultTimeout);
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * Shows the stop drawable while playing and the play drawable otherwise. Nothing happens until
	 * mRoot is set, either by setAnchorView or by the XML constructor.
	 */
	private void updatePausePlay() {
		if (mRoot == null || btPlayPause == null)
			return;

		boolean isPlay=false;
		if(mPlayer!=null)isPlay=mPlayer.isPlaying();
		if(isPlay){
			btPlayPause.setImageResource(R.drawable.sel_bt_stop);
		}else{
			btPlayPause.setImageResource(R.drawable.sel_bt_play);
		}
	}

	private void doPauseResume() {
		Log.d(TAG, "check after ClickPlayPause if Resume");
		if (mPlayer.isPlaying())
			mPlayer.pause();
		else
			mPlayer.start();
		updatePausePlay();
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (seekProgress != null && mPlayer != null && mPlayer.getDuration() > 3000) {
			seekProgress.setEnabled(enabled);
		}
		disableUnsupportedButtons();
		super.setEnabled(enabled);
	}

	@Click(R.id.bt_exit)
	void onClickExit() {
		((Activity) getContext()).finish();
	}

	/**
	 * Time of the last recorded touch or key press, used to ignore a repeat within 1000 ms.
	 */
	long lastShowTime = -1;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res= super.onTouchEvent(event);
		Log.d("player", "player on touch " + "onTouchEvent: isShowing() " + isShowing());
		if(isShowing()&&System.currentTimeMillis() - lastShowTime > 1000){
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), 100);
			res=true;
		}else{
			lastShowTime = System.currentTimeMillis();
		}
		return res;
	}
	/**
	 * 定时刷新
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long pos;
			switch (msg.what) {
				case FADE_OUT:
					hide();
					break;
				case SHOW_PROGRESS:
					pos = setProgress();
					if (!mDragging && mShowing) {
						msg = obtainMessage(SHOW_PROGRESS);
						// Aligns the next refresh to the next whole second of playback: at pos
						// 12345 the delay is 655 ms. When paused, not seeking, setProgress returns 0,
						// so the delay is a full 1000 ms.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					updatePausePlay();
					}
					break;
			}
		}
	};
}
