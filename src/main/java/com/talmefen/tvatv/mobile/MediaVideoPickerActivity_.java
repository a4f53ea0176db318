/*
 * Extends MediaVideoPickerActivity. onGetExtraData runs before the base onCreate. Each
 * setContentView binds the list and the title bar, plus a click handler that passes the tapped
 * MediaImagePickerActivity.MediaItem to onClickList, before onViewsReady. The base updateThumb
 * runs on the BackgroundExecutor pool, while the base updateListUi is posted to the main thread,
 * so callers on either thread reach the right one.
 */
package com.talmefen.tvatv.mobile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.TitleBarView;

public final class MediaVideoPickerActivity_
    extends MediaVideoPickerActivity
{

    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_manage);
    }

    private void init_(Bundle savedInstanceState) {
        onGetExtraData();
    }

    private void afterSetContentView_() {
        lsView = ((ListView) findViewById(R.id.ls_tasks));
        titlebar = ((TitleBarView) findViewById(R.id.titleBar2));
        {
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.ls_tasks));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // List items must be MediaImagePickerActivity.MediaItem, the image
                        // picker's item type, or the cast fails on tap.
                        onClickList(((MediaImagePickerActivity.MediaItem) ((Adapter) parent.getAdapter()).getItem(position)));
                    }

                }
                );
            }
        }
        onViewsReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void updateListUi(final int id, final Bitmap bm) {
        // Runs later on the main thread, where views may be touched. id and bm are captured as
        // passed.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MediaVideoPickerActivity_.super.updateListUi(id, bm);
                } catch (RuntimeException e) {
                    Log.e("MediaVideoPickerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void updateThumb(final int id) {
        // Returns at once, and runtime exceptions on the pool thread are logged.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    MediaVideoPickerActivity_.super.updateThumb(id);
                } catch (RuntimeException e) {
                    Log.e("MediaVideoPickerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
