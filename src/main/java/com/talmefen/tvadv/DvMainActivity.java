/*
 * Captures one photo or one timed video with the back camera into a path given by the caller, and
 * returns the file's Uri as the result. Mode, output base path, target size and duration come from
 * intent extras. The surface callback opens the camera and picks a picture size. The start button
 * then takes a picture or starts the recorder. A saved photo leaves the screen open for previewing
 * until start is pressed again. A video is stopped by the per-second tick after duration seconds.
 * Each failure goes through fail, which cancels the result and closes.
 */
package com.talmefen.tvadv;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Answers com.talmefen.tvadv.takePhotoVideo.PICK: takes a photo (setOutput + ".jpg") or records
 * setDuration seconds of video (setOutput + ".mp4") and returns the file's Uri.
 */
public class DvMainActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

    public static final int MODE_TAKE_PHOTO = 0;
    public static final int MODE_TAKE_VIDEO = 1;

    /**
     * seconds counts the elapsed recording seconds for tick, and duration is the limit in seconds.
     */
    int mode, width, height, duration, seconds;
    String output;
    Camera camera;
    MediaRecorder recorder;
    File photo;
    ProgressBar pbRecordTime;
    TextView txtRecordTime;
    View btOutPreview;
    Handler handler = new Handler();

    /**
     * Runs once a second while recording. With duration 10 it shows 1/10 through 10/10 and calls
     * stopRecord on the tenth run. A duration of zero or less stops after the first run.
     */
    Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            pbRecordTime.setProgress(seconds);
            txtRecordTime.setText(seconds + "/" + duration);
            if (seconds < duration)
                handler.postDelayed(this, 1000);
            else
                stopRecord();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dv_main);
        Intent it = getIntent();
        mode = it.getIntExtra("setMode", MODE_TAKE_PHOTO);
        output = it.getStringExtra("setOutput");
        width = it.getIntExtra("setWidth", 1280);
        height = it.getIntExtra("setHeight", 720);
        duration = it.getIntExtra("setDuration", 10);
        pbRecordTime = (ProgressBar) findViewById(R.id.pb_record_time);
        txtRecordTime = (TextView) findViewById(R.id.txt_record_time);
        btOutPreview = findViewById(R.id.bt_out_preview);
        ((SurfaceView) findViewById(R.id.surf_preview)).getHolder().addCallback(this);
        findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a photo is saved the result is already set, so the button just closes. In
                // video mode a running recorder makes further taps do nothing.
                if (photo != null)
                    finish();
                else if (camera == null)
                    toast(R.string.camera_not_ready);
                else if (mode == MODE_TAKE_PHOTO)
                    camera.takePicture(null, null, DvMainActivity.this);
                else if (recorder == null)
                    startRecord();
            }
        });
        btOutPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the saved photo. photo is set in onPictureTaken, which also makes this
                // button visible.
                startActivity(new Intent(DvMainActivity.this, PhotoPreviewActivity.class).setData(Uri.fromFile(photo)));
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera.
            if (camera == null) {
                fail(R.string.no_camera);
                return;
            }
            Camera.Parameters p = camera.getParameters();
            Camera.Size best = null;
            // Picks the supported size whose pixel count is nearest the requested one. For
            // 1280x720 (921600), a list holding 1920x1080 (off by 1152000) and 1024x768 (off by
            // 135168) gives 1024x768. A tie keeps the earlier size.
            for (Camera.Size s : p.getSupportedPictureSizes())
                if (best == null || Math.abs(s.width * s.height - width * height) < Math.abs(best.width * best.height - width * height))
                    best = s;
            p.setPictureSize(best.width, best.height);
            camera.setParameters(p);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            fail(R.string.camera_error);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (recorder != null) {
            // The pending tick is cancelled first so stopRecord cannot run on a released recorder.
            // The recorder is released before the camera it was given.
            handler.removeCallbacks(tick);
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        File f = new File(output + ".jpg");
        try {
            // Empty picture data is handled like a write error.
            if (data == null || data.length == 0)
                throw new IOException("no picture data");
            FileUtils.writeByteArrayToFile(f, data);
        } catch (IOException e) {
            fail(R.string.camera_error);
            return;
        }
        // Setting photo turns the start button into a close button.
        photo = f;
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        btOutPreview.setVisibility(View.VISIBLE);
        toast(R.string.take_photo_ok);
        // Taking a picture stops the preview, so it is restarted here to keep the view live.
        cam.startPreview();
    }

    void startRecord() {
        recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before MediaRecorder can take it. The setters follow the
            // order MediaRecorder requires: sources, format, encoders, size and file, prepare,
            // start.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(width, height);
            recorder.setOutputFile(output + ".mp4");
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            fail(R.string.recorder_error);
            return;
        }
        // The timer starts only after start succeeds. recorder stays set, which stops the button
        // from starting a second recording.
        seconds = 0;
        pbRecordTime.setMax(duration);
        handler.postDelayed(tick, 1000);
    }

    void stopRecord() {
        File f = new File(output + ".mp4");
        boolean ok;
        try {
            // stop throws when no valid data was recorded, and an empty output file also counts as
            // a failure.
            recorder.stop();
            ok = f.length() > 0;
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok) {
            fail(R.string.recorder_error);
            return;
        }
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        toast(R.string.take_video_ok);
        finish();
    }

    void fail(int msg) {
        toast(msg);
        // Closes with RESULT_CANCELED and no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    void toast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
