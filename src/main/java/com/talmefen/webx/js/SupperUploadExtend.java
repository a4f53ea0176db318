/*
 * Lets page JavaScript, through the "SupperUpload" object, pick or capture an image or video and
 * hand the result to SuperUploadEditActivity_ for upload. Show stores postUrl and params, checks
 * the SD card and opens a three-button sheet. The chosen button starts a MediaStore pick or a
 * camera activity for result on the host HandleResultActivity. selectImageResult later receives
 * that result and starts the edit screen from the returned URI or the file prepared in cameraImg,
 * using the stored postUrl and params, so those fields must survive between the two steps.
 * addUploadFile, marked deprecated, turns params into upload tasks instead.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvadv.DvMainActivity;
import com.talmefen.tvatv.mobile.HandleResultActivity;
import com.talmefen.tvatv.mobile.ITaskManager;
import com.talmefen.tvatv.mobile.SuperUploadEditActivity_;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.util.DEBUG;
import com.talmefen.util.GalleryUtil;
import com.talmefen.webx.BaseJsExtendObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class SupperUploadExtend extends BaseJsExtendObject
{

	private static final String TAG = SupperUploadExtend.class.getSimpleName();
	/**
	 * Media kinds used by showSelection and passed as the edit screen's viewMode; they are
	 * separate from the request codes below.
	 */
	protected static final int IMAGE = 0;
	protected static final int VIDEO = 1;

	@App
	protected TvatvApplication app; // 应用程序，注册到全局应用池内的Bean

	@RootContext
	protected HandleResultActivity context;

	/**
	 * Set by Show and read when a result arrives; a second Show before then replaces them.
	 */
	private String postUrl;
	private String params;

	/**
	 * Handles all four request codes. A result that is not RESULT_OK, or an unknown code, falls to
	 * the final branch and shows a cancelled toast.
	 */
	HandleResultActivity.ActivityResultListener selectImageResult = new HandleResultActivity.ActivityResultListener()
	{

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{

			DEBUG.d(
					TAG,
					"requestCode=" + requestCode + ",resultCode=" + resultCode
							+ ",data=" + (data == null ? "null" : data.toString()));

			if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK)
			{
				// A returned data URI overrides the file prepared before launch; otherwise
				// cameraImg from onClickCamera or onClickCameraVideo is used.
				if (data != null)
				{
					Uri sourceFileUri = data.getData();
					DEBUG.d(TAG, "Return photo uri=" + sourceFileUri.toString());
					cameraImg = new File(sourceFileUri.getPath());
				}

				// onClickCamera creates the .jpg empty, so the length check tells a written photo
				// from the untouched placeholder.
				if (cameraImg != null && cameraImg.exists()
						&& cameraImg.length() > 0)
				{
					String fn = cameraImg.getPath();
					// FLAG_ACTIVITY_CLEAR_TOP brings an existing edit screen in the task to the
					// front, clearing activities above it, instead of stacking another.
					SuperUploadEditActivity_.intent(context).viewMode(IMAGE)
							.path(fn).postUrl(postUrl).params(params)
							.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();

				} else
				{
					toast("拍照失败");
				}

			} else if (requestCode == TAKE_VIDEO && resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					Uri sourceFileUri = data.getData();
					DEBUG.d(TAG, "Return video uri=" + sourceFileUri.toString());
					cameraImg = new File(sourceFileUri.getPath());
				}

				if (cameraImg != null && cameraImg.exists()
						&& cameraImg.length() > 0)
				{
					String fn = cameraImg.getPath();
					SuperUploadEditActivity_.intent(context).viewMode(VIDEO)
							.path(fn).postUrl(postUrl).params(params)
							.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();

				} else
				{
					toast("录制失败");
				}

			} else if (Activity.RESULT_OK == resultCode
					&& SELECT_IMAGE == requestCode)
			{
				// Gallery picks are resolved to a file path through getGalleryPath before the edit
				// screen starts.
				Uri uri = data.getData();
				if (uri != null)
				{
					String path = getGalleryPath(uri, SELECT_VIDEO);
					SuperUploadEditActivity_.intent(context).viewMode(IMAGE)
							.path(path).postUrl(postUrl).params(params)
							.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();

				} else
				{
					toast("获取失败");
				}
			} else if (Activity.RESULT_OK == resultCode
					&& SELECT_VIDEO == requestCode)
			{
				Uri uri = data.getData();
				if (uri != null)
				{
					String path = getGalleryPath(uri, SELECT_VIDEO);
					SuperUploadEditActivity_.intent(context).viewMode(VIDEO)
							.path(path).postUrl(postUrl).params(params)
							.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();

				} else
				{
					toast("获取失败");
				}
			} else
			{
				toast("用户已取消");
			}
		}

	};

	@UiThread
	@JavascriptInterface
	public void Show(String type, String postUrl, String params,
			String success, String fail)
	{
		DEBUG.i(TAG, "->show");
		this.postUrl = postUrl;
		this.params = params;
		// The success callback runs before the SD card check and before any choice, so it only
		// confirms the call was received; fail is never called.
		runJs(success, "");
		boolean has_sd = GalleryUtil.checkSdcardMounted();
		if (!has_sd)
		{

			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setMessage(R.string.sd_not_ready);
			adb.setPositiveButton(android.R.string.ok, null);
			adb.show();
			return;
		}
		// Any type other than "image" opens the video sheet; a null type throws
		// NullPointerException.
		if (type.equals("image"))
		{

			showSelection(IMAGE);
		} else
		{
			showSelection(VIDEO);
		}
	}

	protected SupperUploadExtend()
	{
		jsName = "SupperUpload";
	}

	/**
	 * Request codes for startActivityForResult, matched in selectImageResult.
	 */
	static int SELECT_IMAGE = 1;
	static int SELECT_VIDEO = 2;
	static int TAKE_PHOTO = 3;
	static int TAKE_VIDEO = 4;
	/**
	 * Expected output file of the last camera launch; each camera click resets it and sets it
	 * again.
	 */
	File cameraImg;

	/**
	 * show select dialog
	 * 
	 * @param type
	 */
	@UiThread
	protected void showSelection(final int type)
	{
		// Registers the result listener on the host activity before any picker or camera is
		// started from the sheet.
		context.addResultListener(SELECT_IMAGE, selectImageResult);
		if (type == IMAGE)
		{
			// Buttons are gallery pick, camera and cancel; each first dismisses the sheet.
			final MyDialog dlg = new MyDialog(context);
			dlg.setBt1("相册", new OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dlg.dismiss();
					Intent it = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					context.startActivityForResult(it, SELECT_IMAGE);

				}
			});
			dlg.setBt2("相机", new OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dlg.dismiss();
					onClickCamera();

				}
			});
			dlg.setBt3("取消", new OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dlg.dismiss();
				}
			});
			dlg.show();

		} else
		{
			final MyDialog dlg = new MyDialog(context);
			dlg.setBt1("本机视频", new OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dlg.dismiss();
					Intent it = new Intent(Intent.ACTION_PICK,
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
					context.startActivityForResult(it, SELECT_VIDEO);

				}
			});
			dlg.setBt2("录制视频", new OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dlg.dismiss();
					onClickCameraVideo();
				}
			});
			dlg.setBt3("取消", new OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dlg.dismiss();
				}
			});
			dlg.show();
		}

	}

	/**
	 * to open camera
	 */
	protected void onClickCameraVideo()
	{
		cameraImg = null;

		// The output base is passed without an extension, while cameraImg adds ".mp4". For
		// example, base VcMobile/video/tmp<millis> gives cameraImg tmp<millis>.mp4.
		File vcdir = new File(Environment.getExternalStorageDirectory(),
				"VcMobile/video");
		if (!vcdir.exists())
		{
			vcdir.mkdirs();
		}

		String fn = vcdir + "/tmp" + System.currentTimeMillis();
		cameraImg = new File(fn + ".mp4");
		// Extras for the activity answering this custom action: mode, output base, a 1280x720 size
		// and a duration.
		Intent it = new Intent("com.talmefen.tvadv.takePhotoVideo.PICK");
		it.putExtra("setMode", DvMainActivity.MODE_TAKE_VIDEO);
		it.putExtra("setOutput", fn);
		it.putExtra("setWidth", 1280);
		it.putExtra("setHeight", 720);
		// capture duration;
		it.putExtra("setDuration", 10);
		context.startActivityForResult(it, TAKE_VIDEO);

	}

	/**
	 * to open camera
	 */
	void onClickCamera()
	{
		cameraImg = null;

		File vcdir = new File(Environment.getExternalStorageDirectory(),
				"VcMobile");
		if (!vcdir.exists())
		{
			vcdir.mkdirs();
		}
		String fn = vcdir + "/tmp" + System.currentTimeMillis();
		cameraImg = new File(fn + ".jpg");
		// The placeholder is created empty; a failed createNewFile is only printed, and the launch
		// still happens.
		if (!cameraImg.exists())
		{
			try
			{
				cameraImg.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent it = new Intent("com.talmefen.tvadv.takePhotoVideo.PICK");

		it.putExtra("setMode", DvMainActivity.MODE_TAKE_PHOTO);
		it.putExtra("setOutput", fn);
		it.putExtra("setWidth", 1280);
		it.putExtra("setHeight", 720);
		context.startActivityForResult(it, TAKE_PHOTO);
	}

	private String getGalleryPath(Uri uri, int mode)
	{
		// Paths starting with "/external", such as /external/images/media/42, are looked up in the
		// DATA column chosen by mode; any other URI keeps its raw path.
		String path = uri.getPath();
		if (path.startsWith("/external"))
		{
			String pathcol;
			if (SELECT_IMAGE == mode)
				pathcol = MediaStore.Images.Media.DATA;
			else
				pathcol = MediaStore.Video.Media.DATA;
			String[] proj = { pathcol };
			Cursor cs = context.getContentResolver().query(uri, proj, null,
					null, null);
			if (cs != null)
			{
				int ipath = cs.getColumnIndex(pathcol);
				// If the cursor is null, lacks the column or is empty, the raw URI path is
				// returned.
				if (ipath >= 0 && cs.moveToFirst())
					path = cs.getString(ipath);
				cs.close();
			}
		}
		return path;
	}

	@UiThread
	void toast(String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Full-width sheet built from image_selector. setBt1 to setBt3 must be called before show,
	 * because onCreate reads the texts and listeners then and passes which as 0, 1 or 2.
	 */
	class MyDialog extends Dialog
	{

		String text1, text2, text3;
		OnClickListener click1;
		OnClickListener click2;
		OnClickListener click3;

		public MyDialog(Context context)
		{
			super(context, R.style.MyDialog);
		}

		public void setBt1(String text, OnClickListener click)
		{
			this.text1 = text;
			click1 = click;
		}

		public void setBt2(String text, OnClickListener click)
		{
			text2 = text;
			click2 = click;
		}

		public void setBt3(String text, OnClickListener click)
		{
			text3 = text;
			click3 = click;
		}

		View v;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Inflated against the outer activity, whose window also supplies the sizing below.
			v = View.inflate(context, R.layout.image_selector, null);
			Button bt1 = (Button) v.findViewById(R.id.bt_gallery);
			Button bt2 = (Button) v.findViewById(R.id.bt_camera);
			Button bt3 = (Button) v.findViewById(R.id.bt_cancel);
			bt1.setText(text1);
			bt2.setText(text2);
			bt3.setText(text3);

			bt1.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					click1.onClick(MyDialog.this, 0);

				}
			});
			bt2.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					click2.onClick(MyDialog.this, 1);

				}
			});
			bt3.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					click3.onClick(MyDialog.this, 2);

				}
			});

			setContentView(v);
			// Height is the screen height minus the top of the visible frame; for example, 1920 −
			// 75 = 1845 pixels with a 75-pixel status bar.
			Rect frame = new Rect();
			context.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			v.getLayoutParams().width = w;
			v.getLayoutParams().height = h - statusBarHeight;
			Animation anim = AnimationUtils.loadAnimation(context,
					R.anim.push_up_in);
			v.setAnimation(anim);
			v.requestLayout();

		}

		/**
		 * Dismisses only after the push-down animation ends; if onCreate has not yet set v, this
		 * call does nothing.
		 */
		@Override
		public void dismiss()
		{
			if (v != null)
			{
				Animation anim = AnimationUtils.loadAnimation(getContext(),
						R.anim.push_down_out);

				anim.setAnimationListener(new AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{

					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Calls Dialog.dismiss directly, bypassing this override, so the animation
						// is not started again.
						MyDialog.super.dismiss();
					}
				});
				v.startAnimation(anim);
			}

		}

	}

	@Override
	public BaseJsExtendObject init()
	{
		// Returns this so the call can be chained.
		super.init();
		return this;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	protected void addUploadFile(int requestCode, ArrayList<MyItem> paths)
	{

		// params is read as a JSON array of {"key","value"} objects. Entries without "key" are
		// skipped, and a parse error keeps the pairs read so far.
		HashMap<String, String> p1 = new HashMap<String, String>();
		try
		{
			JSONArray ja = new JSONArray(params);
			p1 = new HashMap<String, String>();
			int n = ja.length();
			for (int i = 0; i < n; i++)
			{
				JSONObject jo = ja.getJSONObject(i);
				if (jo.has("key"))
				{
					String key = jo.optString("key", "");
					p1.put(key, jo.optString("value", ""));
				}

			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// For example, a postUrl of /up with UserId 7 becomes /up?UserId=7; the field itself is
		// changed.
		if (p1.containsKey("UserId"))
		{
			String user_id = p1.get("UserId");
			postUrl += "?UserId=" + user_id;
		}

		// Nothing is queued when the application has no task manager.
		ITaskManager task = app.getTaskManager();
		if (task != null)
		{
			// Image request codes queue image tasks; every other code is treated as video.
			if (requestCode == SELECT_IMAGE || requestCode == TAKE_PHOTO)
			{

				for (MyItem p : paths)
				{
					ITaskManager.TaskInfo info = new ITaskManager.TaskInfo();
					info.fileType = "image/*.*";

					info.localUrl = p.path;
					info.thumb_id = p.thumb_id;
					info.thumb_type = p.type;
					info.remoteUrl = postUrl;
					p1.put("url", info.localUrl);
					// Each task's file part is named "url" with the local path as its filename,
					// and "url" in the shared form map is set to that path.
					HashMap<String, String> p2 = new HashMap<String, String>();
					p2.put("name", "url");
					p2.put("filename", info.localUrl);
					info.params = p1;
					info.fileParams = p2;
					task.addTask(info);
				}
			} else
			{
				for (MyItem p : paths)
				{
					ITaskManager.TaskInfo info = new ITaskManager.TaskInfo();
					info.fileType = "video/*.*";
					info.localUrl = p.path;
					info.thumb_id = p.thumb_id;
					info.thumb_type = p.type;
					info.remoteUrl = postUrl;
					p1.put("url", info.localUrl);
					HashMap<String, String> p2 = new HashMap<String, String>();
					p2.put("name", "url");
					p2.put("filename", info.localUrl);
					info.params = p1;
					info.fileParams = p2;
					task.addTask(info);
				}
			}
		}
	}

	/**
	 * image path item
	 * 
	 * @deprecated
	 */
	@Deprecated
	class MyItem
	{
		String type = "";
		String path = "";
		int thumb_id = 0;

	}

}
