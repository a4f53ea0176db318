/*
 * Exposes an "ImageUpload" object whose upload shows a two-button pop-up offering the photo album
 * or the camera. It then hands the chosen image's file path, the post URL and params to
 * ImagePreviewUploadActivity. Results come back through the root HandleResultActivity: a listener
 * is registered per request code before each activity starts. The UPLOAD_OVER listener finally
 * runs the success or fail script.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.talmefen.tvatv.mobile.HandleResultActivity;
import com.talmefen.tvatv.mobile.ImagePreviewUploadActivity;
import com.talmefen.tvatv.mobile.ImagePreviewUploadActivity_;
import com.talmefen.tvatv.mobile.IphonePopDialog;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@EBean
public class ImageUploadExtend extends BaseJsExtendObject {

	private static final String TAG = ImageUploadExtend.class.getSimpleName();

	protected ImageUploadExtend() {
		jsName = "ImageUpload";
	}

	@RootContext
	HandleResultActivity context;
	IphonePopDialog.PopButtonList popButton;

	@JavascriptInterface
	public void upload(String postUrl, String params, final String successCallback,
			final String failCallback) {
		DEBUG.i(TAG, "->upload "+postUrl);
		List<IphonePopDialog.ButtonDesc> buttons = new ArrayList<IphonePopDialog.ButtonDesc>();
		IphonePopDialog.ButtonDesc bt1 = new IphonePopDialog.ButtonDesc();
		bt1.text = "相册";
		IphonePopDialog.ButtonDesc bt2 = new IphonePopDialog.ButtonDesc();
		bt2.text = "照相机";
		buttons.add(bt1);
		buttons.add(bt2);
		// Registered first so the preview activity's result reaches the page whichever source the
		// image came from. A result code of exactly 1 counts as success; anything else, including
		// a cancel, counts as failure.
		context.addResultListener2(UPLOAD_OVER, new HandleResultActivity.ActivityResultListener2() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if(resultCode==1){
                	Log.d("upload", "upload ok");
                	runJs(successCallback, "");
                }else{
                	runJs(failCallback, "");
                }
            }
        });
		bt1.click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Registered before startActivityForResult below, so the PIC_FROM_FILE result has
				// a listener when it arrives.
				context.addResultListener2(PIC_FROM_FILE, new HandleResultActivity.ActivityResultListener2() {

					@Override
					public void onActivityResult(int resultCode, Intent data) {
						System.out.println(data);
						if (resultCode == Activity.RESULT_OK && data != null) {
							Uri uri = data.getData();
							Log.i("info", "onActivityResult-->uri:"
									+ uri + "-->uri.getAuthority()"
									+ uri.getAuthority());
							// A URI without an authority is ignored, and neither callback runs.
							if (!TextUtils.isEmpty(uri.getAuthority())) {
								// The content URI is resolved to a file path through the DATA
								// column. A missing column, an empty cursor or a null path runs
								// the fail script instead of starting the upload.
								Cursor cursor = context.getContentResolver()
										.query(uri,
												new String[] { MediaStore.Images.Media.DATA },
												null, null, null);
								String path = null;
								if (cursor != null) {
									int idata = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
									if (idata >= 0 && cursor.moveToFirst())
										path = cursor.getString(idata);
									cursor.close();
								}
								if (path == null) {
									runJs(failCallback, "");
									return;
								}
								ImagePreviewUploadActivity_.intent(context).localImg(path).mode(ImagePreviewUploadActivity.MODE_UPLOAD).url(postUrl).params(params).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).startForResult(UPLOAD_OVER);
							}
						}
					}
				});
				context.startActivityForResult(intent, PIC_FROM_FILE);
				// popButton is set before the pop-up is shown, so it is non-null by the time a
				// click can happen.
				popButton.dismiss();
			}
		};
		bt2.click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to one fixed file in external storage, so each capture
				// overwrites the previous one.
				File tmpFile = new File(Environment.getExternalStorageDirectory(),
						"image1204.jpg");
				final Uri outputFileUri = Uri.fromFile(tmpFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				context.addResultListener2(PIC_FROM_CAMERA, new HandleResultActivity.ActivityResultListener2() {
					public void onActivityResult(int resultCode, Intent data) {
						Log.d("updload", "upload camera 2");
						// The image is taken from the given output file rather than from data; a
						// non-OK result runs no callback.
						if (resultCode == Activity.RESULT_OK) {
							String path = outputFileUri.toString();
							path = path.replace("file://", "");
							ImagePreviewUploadActivity_.intent(context).localImg(path).mode(ImagePreviewUploadActivity.MODE_UPLOAD).url(postUrl).params(params).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).startForResult(UPLOAD_OVER);
						}
					}
				});
				context.startActivityForResult(intent, PIC_FROM_CAMERA);
				popButton.dismiss();
			}
		};
		popButton = new IphonePopDialog.PopButtonList(context);
		popButton.setButtons(buttons);
		popButton.show();
	}

	/**
	 * Distinct request codes route each activity result to its own listener.
	 */
	static final int PIC_FROM_FILE = 10;
	static final int PIC_FROM_CAMERA = 11;
	static final int UPLOAD_OVER = 12;

}
