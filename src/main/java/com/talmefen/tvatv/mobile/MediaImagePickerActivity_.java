/*
 * Extends MediaImagePickerActivity. onGetExtraData runs before the base onCreate. Every
 * setContentView binds the title bar, the directory and media grids and the flipper, then attaches
 * item-click handlers before onViewsReady. A tap on the directory grid hands the adapter's String
 * item to onClickDir, and a tap on the media grid hands its MediaItem to onClickList.
 */
package com.talmefen.tvatv.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.TitleBarView;

public final class MediaImagePickerActivity_
    extends MediaImagePickerActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_manage);
    }

    private void init_(Bundle savedInstanceState) {
        onGetExtraData();
    }

    private void afterSetContentView_() {
        titleBar = ((TitleBarView) findViewById(R.id.titleBar2));
        lsDir = ((GridView) findViewById(R.id.ls_dir));
        lsView = ((GridView) findViewById(R.id.ls_main));
        fliper = ((ViewFlipper) findViewById(R.id.viewFlipper1));
        {
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.ls_main));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter must hold MediaItem objects, or this cast throws when an
                        // item is tapped.
                        onClickList(((MediaImagePickerActivity.MediaItem) ((Adapter) parent.getAdapter()).getItem(position)));
                    }

                }
                );
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.ls_dir));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Directory entries must be Strings, or the cast fails on tap.
                        onClickDir(((String) ((Adapter) parent.getAdapter()).getItem(position)));
                    }

                }
                );
            }
        }
        // Called only after every field and handler above is set.
        onViewsReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

}
