/*
 * Scans camera preview frames until one holds a QR code, then beeps, broadcasts the decoded text
 * and closes. The title and the text field are filled from the intent extras "title" and
 * "content". The surface callback opens the camera, records the preview size and streams frames
 * into onPreviewFrame. Each frame goes through the shared reader, and frames with no readable code
 * are dropped. surfaceDestroyed releases the camera and onDestroy frees the sound pool.
 */
package com.talmefen.Zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talmefen.Zxing.view.TitleBarView;
import com.talmefen.webx.js.ScanQRCodeExtend;

import java.io.IOException;

/**
 * Scans a QR code from the camera preview and broadcasts its text to ScanQRCodeExtend.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    int previewWidth, previewHeight;
    QRCodeReader reader = new QRCodeReader();
    SoundPool sp;
    int beepId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_main);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBarView1);
        titleBar.getTitleText().setText(getIntent().getStringExtra("title"));
        titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txtResult)).setText(getIntent().getStringExtra("content"));
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        // At most one stream plays; the beep is loaded once here and played by its id in
        // onPreviewFrame.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        beepId = sp.load(this, R.raw.beep, 1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // The size is read once, and onPreviewFrame assumes every frame has exactly these
            // dimensions.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            // An open or preview failure shows the exception text and closes the scanner, so
            // nothing is broadcast.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Clearing the callback before stopping keeps frames from reaching onPreviewFrame for
            // a released camera. Nulling camera makes a second destroy do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The whole frame is the crop, unmirrored. Only its first width*height bytes are read, as
        // luminance, which is the Y plane at the head of a YUV preview frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // This frame had no code, or it failed the checksum or format checks, so wait for the
            // next frame.
            return;
        }
        // Stops further frames first, so a later frame cannot broadcast a second result before
        // finish takes effect.
        cam.setPreviewCallback(null);
        sp.play(beepId, 1, 1, 1, 0, 1);
        sendBroadcast(new Intent(ScanQRCodeExtend.ScanResultAction).putExtra(ScanQRCodeExtend.ScanResultData, result.getText()));
        finish();
    }

    @Override
    protected void onDestroy() {
        sp.release();
        super.onDestroy();
    }
}
