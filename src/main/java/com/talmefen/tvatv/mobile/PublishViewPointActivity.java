/*
 * Lets the user pick up to six stored screen captures and optionally post them, joined into one
 * picture, with a short text as a queued upload. A ViewFlipper holds two pages: initPage1 fills a
 * selection grid from the application's ScreencapUtil, and moveToPage2 stacks the chosen images
 * with generateCompBitmap and shows the result on page two. On page two, post scales the
 * composite, writes it as a JPEG to the cache directory and hands a TaskInfo to the application's
 * task manager. On destroy, saveBeforeExit stores both checkbox states in preferences and, if
 * "save" is ticked, moves the captures to the gallery.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.util.ScreencapUtil;
import com.talmefen.tvatv.view.BzImageView;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.util.DEBUG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@EActivity(R.layout.publish_viewpoint)
@NoTitle
public class PublishViewPointActivity extends Activity{
	@App TvatvApplication app;
	@Extra String postMySaysUrl="",ProId="";
	@ViewById(R.id.fliper) ViewFlipper fliper;
	@ViewById(R.id.titleBar1) TitleBarView titleBar1; 
	@ViewById(R.id.grid_all_image) GridView gdAllImages;
	MyImageAdapter myAdpt;
	@Pref MyPref_ myPref;
	@ViewById(R.id.ck_set_publish) CheckBox ckPublish;
	@ViewById(R.id.ck_set_save) CheckBox ckSave;
	ArrayList<ImageItem> lsImageItem;
	/**
	 * Upper limit on selected images, checked in onClickGridItem before an item may be selected.
	 */
	int MAX_COUNT=6;
	/**
	 * Maximum length of the viewpoint text, enforced by the InputFilter in bindChartCounter.
	 */
	int MAX_CHART=140;
	@ViewById(R.id.titleBar2) TitleBarView titleBar2;
	@ViewById(R.id.edit_viewpoint) EditText edPoint;
	@ViewById(R.id.txt_text_count) TextView txtCount;
	@ViewById(R.id.bzImageView1) BzImageView bz;
	/**
	 * Composite built by moveToPage2, shown on page two and then scaled and uploaded by post; it
	 * stays null until something is selected.
	 */
	Bitmap cpBitmap;
	String userId;
	/**
	 * Display size read in onViewReady; it starts at 1 so the grid cell arithmetic never works on
	 * zero before then.
	 */
	int winW=1,winH=1;
	@ViewById(R.id.l_uploading)LinearLayout lUploading;
	/**
	 * Set in initPage1 and used again by saveBeforeExit, so initPage1 must run before the activity
	 * is destroyed.
	 */
	ScreencapUtil ut;
	
	void initPage1(){
		titleBar1.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar1.getRightButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveToPage2();
			}
		});
		// One ImageItem per stored capture key, filled with its file path and its pixel size but
		// no decoded pixels.
		lsImageItem=new ArrayList<ImageItem>();
		ut=app.getScreencap();
		Set<Integer> ids=ut.getAllKeys();
		for(Integer i:ids){
			ImageItem ii=new ImageItem();
			String bp=ut.getBitmapPath(i);
			// read only the image dimensions, not the pixels
			BitmapFactory.Options opt=new BitmapFactory.Options();
			opt.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(bp, opt);
			ii.imgId=i;
			ii.imgW=opt.outWidth;
			ii.imgH=opt.outHeight;
			ii.path=bp;
			lsImageItem.add(ii);
		}
		myAdpt=new MyImageAdapter();
		// Three cells per row with a 10 px margin and a 4:3 cell; for example winW=720 gives w=230
		// and h=230*3/4=172.
		int w=winW/3-10;
		int h=w*3/4;
		myAdpt.setSize(w,h);
		gdAllImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos,
					long id) {
				Adapter ada=av.getAdapter();
				ImageItem ii=(ImageItem)ada.getItem(pos);
				onClickGridItem(ii,v);
			}
		});
		gdAllImages.setAdapter(myAdpt);
		gdAllImages.setSelector(android.R.color.transparent);
		// Both checkboxes start from the values saveBeforeExit stored last time.
		ckPublish.setChecked(myPref.publish().get());
		ckSave.setChecked(myPref.saveToPhoto().get());
	}
	
	/**
	 * Deselecting always works; selecting is refused with a toast once MAX_COUNT items are already
	 * selected.
	 */
	protected void onClickGridItem(ImageItem ii,View v) {
		if(ii.selected){
			ii.selected=false;
			myAdpt.notifyDataSetChanged();
		}else{
			int selectCount=getSelectedCount();
			if(selectCount>=MAX_COUNT){
				Toast.makeText(this, R.string.max_count, Toast.LENGTH_SHORT).show();
			}else{
				ii.selected=true;
				myAdpt.notifyDataSetChanged();
			}
		}
	}
	int getSelectedCount(){
		int i=0;
		for(ImageItem one:lsImageItem){
			if(one.selected){
				i++;
			}
		}
		return i;
	}
	
	/**
	 * Checks run in order: at least one selection, then the publish box (unticked just closes the
	 * page, and onDestroy still saves), then a stored user id.
	 */
	void moveToPage2(){
		if(getSelectedCount()==0){
			Toast.makeText(this, "您没有选择照片", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!ckPublish.isChecked()){
			finish();
			return;
		}
		if(userId==null||"".equals(userId)){
			Toast.makeText(this, "您还没有登录，不可以发表影评,请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<ImageItem> selBm=new ArrayList<ImageItem>();
		for(ImageItem ii:lsImageItem){
			if(ii.selected){
				selBm.add(ii);
			}
		}
		// Selection order follows lsImageItem, which is the order of ut.getAllKeys().
		cpBitmap=generateCompBitmap(selBm);
		initPage2();
		fliper.setInAnimation(this,R.anim.push_right_in); 
		fliper.setOutAnimation(this,R.anim.push_right_out);
		fliper.showNext();
	}
	// stacks the selected images vertically, each slot sized like the first image
	Bitmap generateCompBitmap(List<ImageItem> ls){
		// Stays null when the list is empty; moveToPage2 never calls this with an empty list.
		Bitmap bm=null;
		int n=ls.size();
		if(n==0){
		}else{
			int w0=ls.get(0).imgW;
			int h0=ls.get(0).imgH;
			// The canvas is the first image's width by n times its height, so three 720x1280 shots
			// give 720x3840; larger later images are clipped and smaller ones leave empty space.
			bm=Bitmap.createBitmap(w0, h0*n, Bitmap.Config.ARGB_8888);
			Canvas canv=new Canvas(bm);
			int h=0;
			Paint p=new Paint();
			p.setAntiAlias(true);
			for(int i=0;i<n;i++){
				String pth=ls.get(i).path;
				Bitmap bmi=BitmapFactory.decodeFile(pth);
				if(bmi!=null){
					canv.drawBitmap(bmi, 0, h, p);
				}
				// The offset advances even when a file fails to decode, so that image's slot stays
				// blank instead of shifting the others up.
				h+=h0;
			}
		}
		return bm;
	}
	         
	/**
	 * Runs once from onViewReady with no composite, which hides the preview, and again from
	 * moveToPage2 to show the new one.
	 */
	void initPage2(){
		lUploading.setVisibility(View.INVISIBLE);
		titleBar2.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveToPage1();
			}
		});
		titleBar2.getRightButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The send button stays disabled until post finds no upload service or
				// onPostResult re-enables it, so one tap queues one task.
				titleBar2.getRightButton().setEnabled(false);
				String str=edPoint.getText().toString();
				lUploading.setVisibility(View.VISIBLE);
				post(str);
			}
		});
		bindChartCounter(edPoint, txtCount);
		if(cpBitmap!=null){
			bz.setImageBitmap(cpBitmap);
			bz.setVisibility(View.VISIBLE);
		}else{
			bz.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * The counter text is a format string filled with the number of characters still free,
	 * starting at MAX_CHART.
	 */
	void bindChartCounter(final EditText ed,final TextView ct){
		final String str=getString(R.string.info_chart_count_lest);
		ct.setText(String.format(str, Integer.valueOf(MAX_CHART)));
		InputFilter filter=new InputFilter() {
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				int ns=source.length();
				// The replaced range dest[dstart,dend) does not count, so deleting frees room.
				int ne=ed.getText().length()-(dend-dstart);
				// Example: 138 characters present and 5 pasted with nothing replaced gives ne=138,
				// ns=5, so only 2 characters are kept and the counter shows 0.
				if((ns+ne)>MAX_CHART){
					int n=MAX_CHART-ne;
					ct.setText(String.format(str, Integer.valueOf(0)));
					source=source.subSequence(0, n);
				}else{
					int n=MAX_CHART-ne-ns;
					ct.setText(String.format(str, Integer.valueOf(n)));
				}
				return source;
			}
		};
		ed.setFilters(new InputFilter[]{filter});
	}
	
	/**
	 * The user id is read again from preferences here rather than from the field filled in
	 * onViewReady.
	 */
	protected void post(String vp) {
		String userId=myPref.userId().get();
		if(userId==null){
			onPostResult(false, 0);
		}else{
			HashMap<String,String> pm=new HashMap<String,String>();
			pm.put("UserId", userId);
			pm.put("nocache", "true");
			pm.put("ProId", ProId);
			pm.put("Content", vp);
			pm.put("ClientType", getString(R.string.client_type));
			// The fixed name means each post overwrites the previous cached JPEG.
			String fn="Image.jpg";
			File f=new File(getCacheDir(),fn);
			// The file is created even without a composite, so localUrl always points at an
			// existing path; only the Image parameter is left out then.
			if(!f.exists()){
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(cpBitmap!=null){
				try {
					Matrix m=new Matrix();
					int hsrc=cpBitmap.getHeight();
					int wsrc=cpBitmap.getWidth();
					int dstw=wsrc;
					int dsth=hsrc;
					// limit the upload to 1280 px high or 720 px wide
					if(hsrc>1280){
						// Example: a 720x2560 composite gives s=0.5 and an output of 360x1280; the
						// width branch is tried only when the height is already within 1280.
						float s=1280f/hsrc;
						dstw=(int) Math.ceil(wsrc*s);
						dsth=1280;
					}else if(wsrc>720){
						float s=720f/wsrc;
						dsth=(int) Math.ceil(hsrc*s);
						dstw=720;
					}
					DEBUG.d(TAG, "Output Bitmap= {"+dstw+","+dsth+"}");
					FileOutputStream out=new FileOutputStream(f);
					// Written as JPEG at quality 75 without filtering during the scale.
					Bitmap.createScaledBitmap(cpBitmap, dstw, dsth, false).compress(Bitmap.CompressFormat.JPEG, 75, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				pm.put("Image", fn);
			}
			
			ITaskManager.TaskInfo info=new ITaskManager.TaskInfo();
			info.remoteUrl=postMySaysUrl;
			info.localUrl=f.getAbsolutePath();
			info.fileType="image/*.*";
			info.params=pm;
			
			// Describes the multipart file field: form name "Image" and the cached file name.
			HashMap<String,String> fp=new HashMap<String,String>();
			fp.put("name", "Image");
			fp.put("filename", f.getName());
			info.fileParams=fp;
			if(app.getTaskManager()!=null){
				app.getTaskManager().addUnmanagedTask(info);
			}else{
				Toast.makeText(this, "上传服务未准备好，请稍后上传", Toast.LENGTH_SHORT).show();
				lUploading.setVisibility(View.INVISIBLE);
				titleBar2.getRightButton().setEnabled(true);
				return;
			}
			// In this method onPostResult only runs when no user id is stored. After the task is
			// queued, the page closes straight away; without the upload service it stays for a retry.
			finish();
		}
	}
	private static final String TAG=PublishViewPointActivity.class.getSimpleName();
	/**
	 * Runs on the UI thread; success closes the page, failure keeps it open with the send button
	 * enabled again.
	 */
	@UiThread
	void onPostResult(boolean ok,int info){
		lUploading.setVisibility(View.INVISIBLE);
		titleBar2.getRightButton().setEnabled(true);
		if(ok){
			Toast.makeText(this, R.string.upload_ok, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			Toast.makeText(this, R.string.upload_fail, Toast.LENGTH_SHORT).show();
		}
	}
	void moveToPage1(){
		fliper.setInAnimation(this,R.anim.push_left_in); 
		fliper.setOutAnimation(this,R.anim.push_left_out);
		fliper.showPrevious();
	}
	
	/**
	 * Called from onDestroy, so it runs on every close path, including finish after queuing and
	 * the publish-off exit.
	 */
	void saveBeforeExit(){
		boolean ck=ckSave.isChecked();
		if(ck){
			ut.moveToGallery();
		}
		MyPref_.MyPrefEditor_ e=myPref.edit();
		e.saveToPhoto().put(ckSave.isChecked()).publish().put(ckPublish.isChecked()).apply();
	}
	@Override
	protected void onDestroy() {
		saveBeforeExit();
		super.onDestroy();
	}

	/**
	 * userId is read once here; moveToPage2 checks this value, while post reads the preference
	 * again.
	 */
	@AfterViews void onViewReady(){
		userId=myPref.userId().get();
		Display dl=getWindowManager().getDefaultDisplay();
		winW=dl.getWidth();
		winH=dl.getHeight();
		initPage1();
		initPage2();
	}
	
	/**
	 * Holds one capture's key, file path, pixel size from the bounds-only decode, and its
	 * selection flag.
	 */
	class ImageItem{
		int imgId=0;
		boolean selected=false;
		int imgW=1,imgH=1;
		String path="";
	}
	class MyImageAdapter extends BaseAdapter {
		/**
		 * Target cell size set by initPage1; each thumbnail is fitted inside it.
		 */
		int w=1,h=1;
		public void setSize(int ww,int hh){
			w=ww;h=hh;
		}

		@Override
		public int getCount() {
			return lsImageItem==null?0:lsImageItem.size();
		}

		@Override
		public ImageItem getItem(int position) {
			return lsImageItem==null?null:lsImageItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup parent) {
			Holder hold;
			if(cv==null){
				cv=View.inflate(PublishViewPointActivity.this, R.layout.screencap_selector_item, null);
				hold=new Holder();
				hold.img=(ImageView) cv.findViewById(R.id.image);
				hold.selector=(ImageView) cv.findViewById(R.id.selector);
				cv.setTag(hold);
			}else{
				hold=(Holder) cv.getTag();
			}
			// The selector overlay shows the selection flag, so notifyDataSetChanged is enough to
			// refresh the ticks.
			ImageItem item=getItem(pos);
			hold.selector.setVisibility(item.selected?View.VISIBLE:View.INVISIBLE);
			int w0=item.imgW;
			int h0=item.imgH;
			float sw=(w*1f)/w0;
			float sh=(h*1f)/h0;
			// The smaller ratio keeps the whole image inside the cell; a 460x344 image in a
			// 230x172 cell gives s=0.5 and a 230x172 view.
			float s=sw>sh?sh:sw;
			int dw=(int) (w0*s);
			int dh=(int) (h0*s);
			AbsListView.LayoutParams lp0=new AbsListView.LayoutParams(dw, dh);
			cv.setLayoutParams(lp0);
			Bitmap bm=null;
			BitmapFactory.Options opt=new BitmapFactory.Options();
			// Decodes at roughly the displayed size: s=0.5 gives inSampleSize 2, which reads every
			// second pixel in each direction.
			int sp=(int) Math.ceil(1.0/s);
			opt.inSampleSize=sp;
			String bp=item.path;
			if(bp!=null){
				bm=BitmapFactory.decodeFile(bp,opt);
			}
			if(bm!=null){
				hold.img.setImageBitmap(bm);
			}else{
				// A missing or unreadable file shows a transparent cell so a recycled view doesn't
				// keep the previous image.
				hold.img.setImageResource(android.R.color.transparent);
			}
			return cv;
		}
		class Holder{
			ImageView img,selector;
		}
		
	};
	
}
