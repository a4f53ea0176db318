/*
 * Shows the image file named by the launching intent's data Uri, turned upright according to its
 * EXIF orientation tag. The tag is read first, then the file is decoded, and a rotation matrix is
 * applied only when the angle is not zero.
 */
package com.talmefen.tvadv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

public class PhotoPreviewActivity extends Activity {

    ImageView imgPhoto;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dv_photo_preview);

        imgPhoto=(ImageView)findViewById(R.id.img_preview);

        Intent it=getIntent();
        Uri imgUri=it.getData();
        // This path is used as a plain file path by both ExifInterface and BitmapFactory.
        String pth=imgUri.getPath();
        int angleToRotate=0;
        try {
            ExifInterface ef=new ExifInterface(pth);
            // A missing tag reads as normal, and values outside the four cases, such as flips,
            // leave the angle at 0.
            int orientation=ef.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation){
                case ExifInterface.ORIENTATION_NORMAL://正常
                    angleToRotate=0;
                break;
                case ExifInterface.ORIENTATION_ROTATE_90://顺时针90
                    angleToRotate=90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180://顺时针180
                    angleToRotate=180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270://顺时针270
                    angleToRotate=270;
                    break;
            }
        } catch (IOException e) {
            // If the tag can't be read, the angle stays 0 and the image is shown without rotation.
            e.printStackTrace();
        }

        Bitmap original=BitmapFactory.decodeFile(pth);

        if(angleToRotate==0)
            imgPhoto.setImageBitmap(original);
        else{
            Matrix mt=new Matrix();
            mt.setRotate(angleToRotate);
            // For example, a 4000x3000 image rotated by 90 comes out as 3000x4000.
            Bitmap bm= Bitmap.createBitmap(original,0,0,original.getWidth(),original.getHeight(),mt,false);

            imgPhoto.setImageBitmap(bm);
        }
    }

    /**
     * The toast is posted to the UI thread, so this can be called from any thread.
     */
    void toast(final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PhotoPreviewActivity.this,text,Toast.LENGTH_SHORT).show();
            }
        });
    }
}
