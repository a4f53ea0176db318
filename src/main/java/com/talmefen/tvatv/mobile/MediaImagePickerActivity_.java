package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
                        onClickDir(((String) ((Adapter) parent.getAdapter()).getItem(position)));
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
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    public static MediaImagePickerActivity_.IntentBuilder_ intent(Context context) {
        return new MediaImagePickerActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MediaImagePickerActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public MediaImagePickerActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
