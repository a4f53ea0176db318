/*
 * Shows one image in one of two modes chosen by the `mode` extra. In preview mode it downloads
 * `url` on a background thread, displays it, and can save the displayed bitmap to the gallery. In
 * upload mode the user loads a picture from the gallery or the camera and moves it under a fixed
 * clip window. The clipped bitmap is then written as a JPEG and posted as a multipart form to
 * `url`, together with the key-value pairs parsed from `params`. `onGetExtraData` must run before
 * `onViewsReady`, because the branch taken there depends on `mapPara`, and `onUploadResult`
 * reports the server's return code back to the caller.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.util.DataParser;
import com.talmefen.tvatv.view.GestureImageView;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.util.DEBUG;
import com.talmefen.util.GalleryUtil;
import com.talmefen.util.HttpFormDataUploadUtil;
import com.talmefen.util.UrlTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@NoTitle
@EActivity(R.layout.image_preview)
public class ImagePreviewUploadActivity extends Activity
{
	private static final String TAG = ImagePreviewUploadActivity.class.getSimpleName();
	/** 图像预览模式,仅显示 */
	public static final int MODE_PREVIEW = 0;
	/** 图像上传模式，可以选择裁剪或是选择相册图像 */
	public static final int MODE_UPLOAD = 1;
	// 数据规范要求的用户头像尺寸
	final static int[] sizePic= { 716, 716 };
	// 数据规范要求的背景图像尺寸
	final static int[] sizeBg = { 720, 356 };
	/** 从相册或文件浏览器中取得图片的标记值 */
	static final int GET_GALLERY = 0;
	/** 从本地相机取得图片的标记值 */
	static final int GET_CAMERA = 1;

	@ViewById(R.id.titleBar2)
    TitleBarView titleBar2;
	@ViewById(R.id.pp_connecting)
	ProgressBar loading;
	@ViewById(R.id.upload_bottom)
	LinearLayout bottom;
	/** 标题栏中的左侧按钮 */
	Button btLeft;
	/** 标题栏中的右侧按钮 */
	Button btRight;
	/** 标题栏中的名称 */
	TextView txtTitle;
	/** 主图像视图 */
	@ViewById(R.id.gestureImageView1)
	GestureImageView img;
	/** 传入图像的URL，在预览模式时直接载入，在上传模式时用于参考 */
	@Extra
	String url="";
	/** 指定载入一个本地文件默认作为上传图像使用 */
	@Extra
	String localImg = "";
	/** 指定运行模式 */
	@Extra
	int mode = MODE_PREVIEW;
	/** 上传进程的附加参数,json文本 */
	@Extra
	String params= "";
	/**
	 * Form fields for the upload. When it is null in upload mode, onViewsReady shows an error and
	 * finishes; uploadBmpToServer adds the image key to it before sending every entry.
	 */
	HashMap<String, String> mapPara;
	/**
	 * 解析传入的上传参数
	 */
	@AfterInject
	void onGetExtraData()
	{
		DEBUG.d(TAG, String.format("mode=%d,url=%s,param=%s", mode,url,params));
		// AndroidAnnotations runs @AfterInject after the extras are injected and before
		// @AfterViews, so mapPara is ready when onViewsReady branches on it.
		mapPara = DataParser.parseJsonKvPairs(params);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// The push-down transition applies to every close that goes through finish: the title-bar
		// back button, a successful upload and the parameter-error path.
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	@AfterViews
	void onViewsReady()
	{
		// 设置左侧按钮点击
		btLeft = titleBar2.getLeftButton();
		btLeft.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		btRight = titleBar2.getRightButton();
		txtTitle = titleBar2.getTitleText();
		img.setSensity(2.5f);
		//获取屏幕尺寸
		Display d = getWindowManager()
				.getDefaultDisplay();
		// Screen size is stored in winW/winH, which later set the bottom bar height and the
		// background clip width.
		winW = d.getWidth();
		winH = d.getHeight();
		if (mode == MODE_PREVIEW) { //预览模式
			txtTitle.setText(R.string.image_preview);
			btRight.setText(R.string.save);
			btRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//执行文件保存
					saveBmpToGallery();
				}
			});
			bottom.setVisibility(View.INVISIBLE);
			loading.setVisibility(View.VISIBLE);
			img.setClipEnable(false);
			// The spinner stays visible until showLoadedImg receives a non-null bitmap.
			downloadImg(url);
		} else if (mapPara != null) {
			//上传图片模式
			btRight.setText(R.string.upload);
			// The button stays disabled from the moment of the clip until onUploadResult
			// re-enables it after a failure, so a second tap cannot start a parallel upload.
			btRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//截取图像
					bmUpload=img.getClipBitmap(); 
					//分别显示上传与预览
					btRight.setEnabled(false);
					loading.setVisibility(View.VISIBLE);
					uploadBmpToServer();
				}
			});
			bottom.setVisibility(View.VISIBLE);
			//重新计算bottom的高度
			int h0 = (int) Math.ceil((double) winH * 0.07);
			ViewGroup.LayoutParams lp0 = bottom.getLayoutParams();
			lp0.height = h0;
			bottom.setLayoutParams(lp0);
			// Only the presence of a "UserPic" key selects avatar mode with a fixed 716x716 clip;
			// any other parameter set is treated as a background upload.
			if (mapPara.containsKey("UserPic")) {
				upMode = UP_PIC;
				clipW = sizePic[0];
				clipH = sizePic[1];
				txtTitle.setText(R.string.edit_usr_pic);
			} else {
				upMode = UP_BG;
				//计算裁剪区域,保证足够的大小
				float s = 1.0f*winW / sizeBg[0];
				clipW = Math.round(sizeBg[0] * s);
				clipH = Math.round(sizeBg[1] * s);
				txtTitle.setText(R.string.edit_usr_pic);
			}
			img.setClipSize(clipW, clipH);
			img.setClipEnable(true);
			if (localImg != null) {
				// 加载默认图像
				Bitmap bm = BitmapFactory.decodeFile(localImg);
				// If the file cannot be decoded, the view is left empty and the user must pick an
				// image.
				if (bm != null) {
					img.setImageBitmap(bm);
				}
			}
			loading.setVisibility(View.INVISIBLE);
		} else{
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	Bitmap bmUpload=null; //待上传用的bitmap
	int upMode=0; //0=上传头像，1=上传背景
	int UP_PIC = 0,UP_BG=1;
	/**
	 * Used as the reciprocal when scaling the background clip before upload; at 1.0 the clip is
	 * sent at its clipped size.
	 */
	float clipScale = 1.0f; //裁剪图的缩放系数，原始size/显示size
	int clipW = 0, clipH = 0; //裁剪图像的尺寸
	/**
	 * 上传图像到后台
	 */
	protected void uploadBmpToServer() {
		// Every upload reuses the single cache file tmp.jpg, which is overwritten each time.
		if (bmUpload == null) {
			DEBUG.d(TAG, "null bmp");
			return;
		}
		File f = new File(getCacheDir(), "tmp.jpg");
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!f.exists()) {
			return;
		}
		try {
			String key;
			FileOutputStream out = new FileOutputStream(f);
			if (upMode==UP_PIC) {
				key="UserPic";
				// The file name is also put into mapPara, so the server receives it as a text
				// field under the same key as the file part.
				mapPara.put(key, f.getName());
				bmUpload.compress(Bitmap.CompressFormat.JPEG, 50, out);
			} else {
				key="HomeBG";
				mapPara.put(key, f.getName());
				//需要对原始图像进行缩放，以便上传的尺寸符合要求
				Matrix mt=new Matrix();
				//显示与原始放大系数，反转就是缩小
				float ss = 1.0f/clipScale;
				// Scaling by 1/clipScale undoes the display magnification, e.g. clipScale 2.0
				// halves a 1440x712 clip to 720x356.
				mt.setScale(ss, ss);
				//生成新的bitmap
				Bitmap bm = Bitmap.createBitmap(bmUpload, 0, 0, 
						bmUpload.getWidth(), bmUpload.getHeight(), 
						mt, false);
				bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
			}
			// The stream is closed before the upload starts, so the file on disk holds the
			// complete JPEG.
			out.close();
			HttpFormDataUploadUtil form_upload = new HttpFormDataUploadUtil(
					url);
			for (Map.Entry<String, String> kv : mapPara.entrySet()) {
				form_upload.addKeyValueFormDat(new HttpFormDataUploadUtil.KeyValueFormData(kv.getKey(),
						kv.getValue()));
			}
			form_upload.addFileFormData(new HttpFormDataUploadUtil.FileFormData(key,
					f.getName(), "image/*.*", f));
			form_upload.setUploadListener(new HttpFormDataUploadUtil.UploadListener() {

				@Override
				public void onResume() {

				}

				@Override
				public void onPercentChanged(int percent, long total,
						long completed) {

				}

				@Override
				public void onPause() {

				}

				@Override
				public void onError(Exception err) {
					DEBUG.d(TAG, "Upload ERROR:" + err.getMessage());
					// An error maps to code 0, which onUploadResult treats as a failure.
					onUploadResult(0);
				}

				@Override
				public void onCompleted(String result) {
					String r = DataParser.getReturnCodes(result);
					int rc = DataParser.parseReturnCode(r);
					onUploadResult(rc);
				}
			});
			form_upload.start();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}


	/**
	 * 获取图像上传结果并显示错误信息
	 * @param rc 返回码
	 */
	@UiThread
	protected void onUploadResult(int rc) {
		//结果返回到上级窗口
		setResult(rc);
		// The caller receives rc itself as the result code, so success arrives as 1 rather than
		// RESULT_OK. Only 1 counts as success here; any other code keeps the activity open for a
		// retry.
		if (rc == 1) {
			Toast.makeText(this, R.string.upload_ok, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			Toast.makeText(this, R.string.upload_fail, Toast.LENGTH_SHORT)
			.show();
			btRight.setEnabled(true);
			loading.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 下载图像
	 * 
	 * @param url
	 */
	@Background
	void downloadImg(String url)
	{
		// A null result reaches showLoadedImg, which reports the failure.
		Bitmap bm = UrlTool.getBitmapFromWeb(url);
		showLoadedImg(bm);
	}

	/**
	 * 显示取得的图像
	 * 
	 * @param bm
	 *            取得的图像
	 */
	@UiThread
	void showLoadedImg(Bitmap bm)
	{
		if (bm == null)
		{
			// On failure the spinner stays visible, and nothing else is shown.
			Toast.makeText(this, R.string.load_fail, Toast.LENGTH_SHORT).show();
		} else
		{
			// loadImage shrinks images above MAX_STANDARD_SIZE before display.
			loadImage(bm);
			loading.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void saveBmpToGallery() {
		boolean has_sd = GalleryUtil.checkSdcardMounted();  
		if (has_sd != true) {
			AlertDialog.Builder adb=new AlertDialog.Builder(this);
			adb.setMessage(R.string.sd_not_ready);
			adb.setPositiveButton(android.R.string.ok,null);
			adb.show();
			return;
		}
		GalleryUtil ut = new GalleryUtil(this);
		// Saves whatever the view currently shows, which may be the downscaled copy made by
		// loadImage rather than the original download.
		BitmapDrawable bd = (BitmapDrawable) img.getDrawable();
		if (bd == null) {
			Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = ut.saveToGallery(bd.getBitmap());
		if (uri == null) {
			Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.save_ok, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Set by onClickCamera and read in onActivityResult; loadImage(File) deletes the file after
	 * decoding it.
	 */
	File cameraImg=null; //相机文件名
	
	/** 启动相册或浏览 */
	@Click(R.id.bt_gallery)
	void onClickGallery() {
		Intent wrapperIntent = Intent.createChooser(
				new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "选择"); 
		startActivityForResult(wrapperIntent, GET_GALLERY);
	}  
	
	/** 启动相机并拍照 */
	@Click(R.id.bt_camera)
	void onClickCamera() {
		boolean has_sd = GalleryUtil.checkSdcardMounted();  
		if (has_sd != true) {
			AlertDialog.Builder adb=new AlertDialog.Builder(this);
			adb.setMessage(R.string.sd_not_ready);
			adb.setPositiveButton(android.R.string.ok,null);
			adb.show();
			return;
		}
		// With EXTRA_OUTPUT the camera writes the full-size photo to this fixed path, so
		// onActivityResult reads the file instead of the returned Intent.
		cameraImg = new File(Environment.getExternalStorageDirectory(),
				"tmp.jpg");  
		if (!cameraImg.exists()) {
			try {
				cameraImg.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}  
		Uri uri = Uri.fromFile(cameraImg);  
		Intent intent = new Intent(  
				MediaStore.ACTION_IMAGE_CAPTURE);  
		intent.putExtra( MediaStore.EXTRA_OUTPUT, uri);  
		startActivityForResult(intent, GET_CAMERA);  
	}  
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Cancelled picks and captures are ignored and leave the current image in place.
		if (resultCode == Activity.RESULT_OK) {  
			if (requestCode == GET_GALLERY) {  
				//from gallery  
				Uri uri = data.getData();  
				Log.e("uri", uri.toString());  
				ContentResolver cr = this.getContentResolver();  
				try {  
					// The gallery image is decoded at full size, and loadImage(Bitmap) then
					// shrinks it if needed.
					InputStream in = cr.openInputStream(uri);
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					loadImage(bitmap);
				} catch (IOException e) {  
					Log.e("Exception", e.getMessage(),e);  
				}  
			} else if(requestCode == GET_CAMERA) {  
				loadImage(cameraImg);
			}  
		}  
		super.onActivityResult(requestCode, resultCode, data);  
	}

	/**
	 * 显示图像的标准尺寸上限（720p的像素数），超过时进行缩小
	 */
	final static int MAX_STANDARD_SIZE = 1280*720;
	/** 屏幕客户区的尺寸，单位：象素 */
	int winW=1,winH=1;
	/**
	 * 加载图像文件到窗口中，如果图像超过2MP,则按采样率缩小后载入，载入后删除该文件
	 * @param imageFile，本地图像文件路径
	 */
	private void loadImage(File imageFile){
		// The file is decoded twice: first only for bounds, then with a sample size that keeps the
		// pixel count near 2 MP. E.g. 4000x3000 is 12,000,000 pixels; 12,000,000/2,000,000 = 6,
		// sqrt is about 2.45, ceil gives 3. The decoder may round that down to 2, giving
		// 2000x1500.
		if(imageFile.exists())  
		{
			String path = imageFile.getAbsolutePath();  
			BitmapFactory.Options op = new BitmapFactory.Options();  
			op.inJustDecodeBounds = true;  
			BitmapFactory.decodeFile(path, op);  
			int bw = op.outWidth;  
			int bh = op.outHeight;  
			DEBUG.d(TAG, "Bitmap src={"+bw+"x"+bh+"}");
			long ss = bw*bh;
			long max_s = 2000000; //最大2MP 
			//如果尺寸超过2MP,因为是2的指数运算所以还是不能精确到1MP内
			int samp = 1;
			if (ss > max_s ) {
				samp = (int)Math.ceil(Math.sqrt(ss/(double)max_s));
			}
			
			op.inSampleSize = samp;
			op.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(path, op);
			// Deleting the temporary photo means the next camera capture starts from a fresh file.
			imageFile.delete();
			DEBUG.d(TAG, "Bitmap ={"+bm.getWidth()+"x"+bm.getHeight()+"}");
			//执行显示
			img.setImageBitmap(bm);
		}  
	}
	
	private void loadImage(Bitmap bm){
		//如果图像尺寸超过标准尺寸，就进行缩小
		int w = bm.getWidth();
		int h = bm.getHeight();
		if (w * h > MAX_STANDARD_SIZE) {
			//计算缩放系数,显示适应客户区
			float s = (float)Math.sqrt((double)MAX_STANDARD_SIZE / (double) w/h);
			Matrix mt = new Matrix();
			mt.setScale(s, s);
			Bitmap bmp = Bitmap.createBitmap(bm, 0, 0, 
					bm.getWidth(), bm.getHeight(), mt, false);
			img.setImageBitmap(bmp);
		} else {
			//执行显示
			img.setImageBitmap(bm);
		}
	}
}
