/*
 * Shows a preview of one local image or video in a box half the screen tall and lets the user type
 * a caption; the title bar's right button queues an upload and opens the task manager screen. The
 * extras give the mode, the local path, the post URL and a JSON array of key/value pairs.
 * onDataReady sizes the box before onViewsReady lays it out and calls showImage. showImage decodes
 * on a background thread and sizes the preview on the UI thread. sendTask merges the JSON pairs
 * with the path and caption into one upload task.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.TitleBarView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.upload_edit)
public class SuperUploadEditActivity extends Activity{
	
	/**
	 * Any viewMode other than VIEW_VIDEO is treated as an image.
	 */
	public static final int VIEW_IMAGE=0;
	public static final int VIEW_VIDEO=1;
	
	@App protected TvatvApplication app;
	@Extra protected int viewMode=VIEW_IMAGE;
	@Extra protected String path="";
	@Extra protected String postUrl="";
	/**
	 * JSON array text of objects with "key" and "value", read only in sendTask.
	 */
	@Extra protected String params="";
	
	@ViewById(R.id.rl_box) protected RelativeLayout rlBox;
	@ViewById(R.id.title_bar) protected TitleBarView titleBar;
	@ViewById(R.id.ed_text) protected EditText txtText;  
	@ViewById(R.id.img_preview) protected ImageView imgPreview;
	
	
	/**
	 * Replaced in onDataReady by the full screen width and half the screen height, e.g. a
	 * 1080x1920 screen gives 1080x960.
	 */
	protected int imgBoxW=1;
	protected int imgBoxH=1;
	protected String text;
	/**
	 * Runs before the views are bound, so imgBoxW and imgBoxH are set when onViewsReady and
	 * showImage use them.
	 */
	@AfterInject
	protected void onDataReady(){		
		DisplayMetrics dm=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		imgBoxW=dm.widthPixels;
		imgBoxH=dm.heightPixels/2;
	}
	
	@AfterViews
	protected void onViewsReady(){
		titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SuperUploadEditActivity.this.setResult(RESULT_CANCELED);
				SuperUploadEditActivity.this.finish();
			}
		});
		titleBar.getRightButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The caption is read at click time, so it includes every edit made before the
				// press.
				text=txtText.getText().toString();
				sendTask();
			}
		});
		rlBox.getLayoutParams().width=imgBoxW;
		rlBox.getLayoutParams().height=imgBoxH;
		rlBox.requestLayout();
		TextView title=titleBar.getTitleText();
		if(VIEW_VIDEO==viewMode){
			title.setText("选择视频");
			showImage(path,VIEW_VIDEO);
		}else{
			title.setText("选择图片");
			showImage(path,VIEW_IMAGE);
		}
	
	}

	/**
	 * Does nothing, and stays on this screen, if the application has no task manager.
	 */
	private void sendTask() {
		ITaskManager taskmgr=app.getTaskManager();
		if(taskmgr!=null){
			HashMap<String,String> taskParams=new HashMap<String,String>();
			try {
				// On a parse error the loop stops, pairs read so far are kept, and the upload
				// still goes ahead. Entries without "key" are skipped, a missing "value" becomes
				// "", and a repeated key keeps its last value.
				JSONArray ja=new JSONArray(params);
				int n=ja.length();
				for(int i=0;i<n;i++){			
					JSONObject jo=ja.getJSONObject(i);				
					if(jo.has("key")){
						String key=jo.optString("key","");
						taskParams.put(key, jo.optString("value", ""));	
					}
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			// Added after the JSON pairs, so these override any "url" or "title" keys from params.
			taskParams.put("url",path);
			taskParams.put("title",text);
			String remoteUrl=postUrl;
			if(taskParams.containsKey("UserId")){
				String user_id=taskParams.get("UserId");
				remoteUrl+="?UserId="+user_id;
			}
			if(VIEW_VIDEO==viewMode){
				ITaskManager.TaskInfo info=new ITaskManager.TaskInfo();
				info.fileType="video/*.*";
				info.localUrl=path;
				info.remoteUrl=remoteUrl;
				taskParams.put("url", info.localUrl);
				HashMap<String,String> fileParams=new HashMap<String, String>();				
				// The file goes in a form field named "url", with the local path as its filename.
				fileParams.put("name", "url");
				fileParams.put("filename", info.localUrl);			
				info.params=taskParams;
				info.fileParams=fileParams;
				taskmgr.addTask(info);
			}else{
				ITaskManager.TaskInfo info=new ITaskManager.TaskInfo();
				info.fileType="image/*.*";
				info.localUrl=path;
				info.remoteUrl=remoteUrl;
				taskParams.put("url", info.localUrl);
				HashMap<String,String> fileParams=new HashMap<String, String>();				
				fileParams.put("name", "url");
				fileParams.put("filename", info.localUrl);			
				info.params=taskParams;
				info.fileParams=fileParams;
				taskmgr.addTask(info);
			}
			
			// REORDER_TO_FRONT brings an existing task manager screen forward instead of stacking
			// a new one; this activity is not finished.
			TaskManagerActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).start();
			
		}
	}

	private void showImage(final String path,final int mode) {
		// Stays hidden until a bitmap is ready; if decoding yields null, it remains hidden.
		imgPreview.setVisibility(View.INVISIBLE);
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap=null;
				if(VIEW_VIDEO==mode){
					bitmap = ThumbnailUtils.createVideoThumbnail(path,Thumbnails.MICRO_KIND);  
				}else{
					BitmapFactory.Options opts=new BitmapFactory.Options();
					// The first decode only fills in the dimensions, so no pixel memory is
					// allocated.
					opts.inJustDecodeBounds=true;
					BitmapFactory.decodeFile(path, opts);
					int w=opts.outWidth;  
					// Ratio of image width to box width, rounded and at least 1. For example, 4000
					// px wide in a 1080 box gives 3.70, rounded to 4.
					int s=Math.round(1f*w/imgBoxW);
					if(s<1){
						s=1;
					}
					opts.inSampleSize=s;
					opts.inJustDecodeBounds=false;
					bitmap=BitmapFactory.decodeFile(path, opts);
				}
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if(null!=bitmap){
					int w=bitmap.getWidth();
					int h=bitmap.getHeight();
					float sw=imgBoxW*1.0f/w;
					float sh=imgBoxH*1.0f/h;
					// Example: a 1000x750 bitmap in a 1080x960 box gives sw=1.08 and sh=1.28, so
					// 1.08 wins and the preview is 1080x810.
					sw=sw<sh?sw:sh;
					/**按较小的比例等比缩放图片,使其恰好放入显示框*/
					int w1,h1;
					w1=(int)Math.floor(w*sw);
					h1=(int)Math.floor(h*sw);
					imgPreview.getLayoutParams().width=w1;
					imgPreview.getLayoutParams().height=h1;
					imgPreview.requestLayout();
					imgPreview.setImageBitmap(bitmap);
					imgPreview.setVisibility(View.VISIBLE);
				}
			}
			
		}.execute();
	}

}
