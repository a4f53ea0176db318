/*
 * Extends VitamioMediaController so it builds its own content and wiring. The constructors set the
 * application, preferences and AudioManager. The first onFinishInflate inflates vc_mc into this
 * view, binds child views to fields, attaches click, item and seek listeners that forward to the
 * base handler methods, and then calls initControllerView. The build factories create an instance
 * from code and trigger that same inflation. Two result-display methods are posted to a Handler
 * while pushToTv moves onto BackgroundExecutor, and runtime exceptions on either path are logged
 * rather than thrown.
 */
package com.talmefen.tvatv.mobile.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.tvatv.remote.IRemoteClientService;
import com.talmefen.tvatv.remote.RemoteServerListView;
import com.talmefen.yaokong.communication.Proxy;

public final class VitamioMediaController_
    extends VitamioMediaController
{

    private Context context_;
    /**
     * Guards the one-time inflation. build calls onFinishInflate itself, and a second call must
     * not add the layout's children again.
     */
    private boolean mAlreadyInflated_ = false;
    /**
     * Bound to the looper of the thread that constructs this view, normally the UI thread, where
     * the posted display updates then run.
     */
    private Handler handler_ = new Handler();

    public VitamioMediaController_(Context context) {
        super(context);
        init_();
    }

    public VitamioMediaController_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Runs from both constructors before any inflation, so preferences, the audio service and app
     * are ready when initControllerView runs. app is set only when the view's Context is an
     * Activity; with any other Context it keeps its default.
     */
    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
            app = ((TvatvApplication) activity.getApplication());
        }
        myPref = new MyPref_(context_);
        mAM = ((AudioManager) context_.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Binds fields by id from the inflated vc_mc layout. Each listener below is attached only when
     * its id exists, so a layout without a given button simply loses that action.
     */
    private void afterSetContentView_() {
        screencapEdit = ((ImageButton) findViewById(R.id.vc_edit_screencap));
        mCurrentTime = ((TextView) findViewById(R.id.vc_time_current));
        mEndTime = ((TextView) findViewById(R.id.vc_time_total));
        root = ((RelativeLayout) findViewById(R.id.root));
        vScreenPreview = findViewById(R.id.vc_preview);
        vTvListBar = findViewById(R.id.vc_tv_list_bar);
        btPlayPause = ((ImageButton) findViewById(R.id.vc_play_pause));
        gridAlbum = ((GridView) findViewById(R.id.vc_mv_album));
        imgScreenCapPreview = ((ImageView) findViewById(R.id.vc_screen_preview));
        lsTvs = ((RemoteServerListView) findViewById(R.id.ls_tv));
        seekProgress = ((SeekBar) findViewById(R.id.vc_seekbar));
        seekVol = ((SeekBar) findViewById(R.id.vc_seek_vol));
        txtTitle = ((TextView) findViewById(R.id.vc_movie_title));
        btMute = ((ImageButton) findViewById(R.id.vc_mute));
        vAlbumBar = findViewById(R.id.vc_album_bar);
        View view_edit_screencap = findViewById(R.id.vc_edit_screencap);
        if (view_edit_screencap!= null) {
            view_edit_screencap.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VitamioMediaController_.this.onClickEditScreencap();
                }

            });
        }
        View view_fprev = findViewById(R.id.vc_fprev);
        if (view_fprev!= null) {
            view_fprev.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VitamioMediaController_.this.onClickFastPrev();
                }

            });
        }
        View view_fnext = findViewById(R.id.vc_fnext);
        if (view_fnext!= null) {
            view_fnext.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VitamioMediaController_.this.onClickFastNext();
                }

            });
        }
        View view_screen_cap = findViewById(R.id.vc_screencap);
        if (view_screen_cap!= null) {
            view_screen_cap.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VitamioMediaController_.this.onClickScreenCap();
                }

            });
        }
        View view_play_pause = findViewById(R.id.vc_play_pause);
        if (view_play_pause!= null) {
            view_play_pause.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VitamioMediaController_.this.onClickPlayPause();
                }

            });
        }
        View view_vc_movie_album = findViewById(R.id.vc_movie_album);
        if (view_vc_movie_album!= null) {
            view_vc_movie_album.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VitamioMediaController_.this.onClickShowAlbum();
                }

            });
        }
        View view_bt_exit = findViewById(R.id.bt_exit);
        if (view_bt_exit!= null) {
            view_bt_exit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VitamioMediaController_.this.onClickExit();
                }

            });
        }
        View view_vc_push_tv = findViewById(R.id.vc_push_tv);
        if (view_vc_push_tv!= null) {
            view_vc_push_tv.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VitamioMediaController_.this.onClickPushTv();
                }

            });
        }
        // The adapter behind ls_tv must return Proxy.ServerInfo items. Another item type throws
        // ClassCastException in this click handler, where nothing catches it.
        AdapterView<?> adapterView_ls_tv = ((AdapterView<?> ) findViewById(R.id.ls_tv));
        if (adapterView_ls_tv!= null) {
            adapterView_ls_tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VitamioMediaController_.this.onClickTvItem(((Proxy.ServerInfo) parent.getAdapter().getItem(position)));
                }
            });
        }
        // The same rule holds for the album grid, whose adapter items must be
        // PlayerActivity.JujiItem.
        AdapterView<?> adapterView_vc_mv_album = ((AdapterView<?> ) findViewById(R.id.vc_mv_album));
        if (adapterView_vc_mv_album!= null) {
            adapterView_vc_mv_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VitamioMediaController_.this.onClickAlbumItem(((PlayerActivity.JujiItem) parent.getAdapter().getItem(position)));
                }
            });
        }
        // Forwards all three seek phases. fromUser tells user drags apart from progress set by
        // code.
        SeekBar seekBar_vc_seekbar = ((SeekBar) findViewById(R.id.vc_seekbar));
        if (seekBar_vc_seekbar!= null) {
            seekBar_vc_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    VitamioMediaController_.this.onSeekStarted();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    VitamioMediaController_.this.onSeekChanged(progress, fromUser);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    VitamioMediaController_.this.onSeekStop();
                }
            });
        }
        // The volume bar ignores start and intermediate progress. Only the release calls
        // onSeekVolStop, so the base code reacts once when the drag ends, not while dragging.
        SeekBar seekBar_vc_seek_vol = ((SeekBar) findViewById(R.id.vc_seek_vol));
        if (seekBar_vc_seek_vol!= null) {
            seekBar_vc_seek_vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    VitamioMediaController_.this.onSeekVolStop();
                }
            });
        }
        // Called last, once every field and listener is in place.
        initControllerView();
    }

    /**
     * Android calls this after inflating the view from XML. The flag makes the vc_mc inflation and
     * binding happen only once, even when build has already called it, while the base
     * onFinishInflate runs on every call.
     */
    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            // Attaches the layout's children to this view as their parent instead of returning a
            // separate tree.
            inflate(getContext(), R.layout.vc_mc, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * For code that creates the controller without XML. The explicit onFinishInflate call inflates
     * and binds the children, which the framework would otherwise trigger during inflation, so
     * callers get a fully wired instance typed as the base class.
     */
    public static VitamioMediaController build(Context context) {
        VitamioMediaController_ instance = new VitamioMediaController_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static VitamioMediaController build(Context context, AttributeSet attrs) {
        VitamioMediaController_ instance = new VitamioMediaController_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Both display methods return at once and run the base method on the handler's looper in a
     * later pass, so they can be called from any thread, including background work such as
     * pushToTv. A RuntimeException is logged and not rethrown.
     */
    @Override
    public void showErrorNoTvClient() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    VitamioMediaController_.super.showErrorNoTvClient();
                } catch (RuntimeException e) {
                    Log.e("VitamioMediaController_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showPushTvResult(final boolean sent) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    VitamioMediaController_.super.showPushTvResult(sent);
                } catch (RuntimeException e) {
                    Log.e("VitamioMediaController_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Runs the base pushToTv on BackgroundExecutor with all four arguments captured at call time.
     * The caller returns before the push happens, and its runtime failures only reach the log. The
     * base body must not touch views directly.
     */
    @Override
    public void pushToTv(final IRemoteClientService remote, final String msg, final Proxy.ServerInfo server, final boolean new_ip) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    VitamioMediaController_.super.pushToTv(remote, msg, server, new_ip);
                } catch (RuntimeException e) {
                    Log.e("VitamioMediaController_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
