/*
 * Both update methods only enqueue the parent's version on handler_ and return, so the list
 * changes after the call, not during it.
 */
package com.talmefen.tvatv.remote;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.talmefen.yaokong.communication.Proxy.ServerInfo;

import java.util.Collection;

/**
 * Posts the list updates to the thread that built the view, so observers on any thread may call
 * them.
 */
public final class RemoteServerListView_
    extends RemoteServerListView
{

    /**
     * Takes the Looper of the thread that constructs the view, the UI thread when the view is
     * inflated from a layout.
     */
    private Handler handler_ = new Handler();

    /**
     * The (Context, AttributeSet) constructor is the one layout inflation uses.
     */
    public RemoteServerListView_(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateConnectServer(final String selected, final String wantSelect) {
        // selected and wantSelect are captured and read only when the Runnable runs.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    RemoteServerListView_.super.updateConnectServer(selected, wantSelect);
                } catch (RuntimeException e) {
                    Log.e("RemoteServerListView_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void updateServerList(final Collection<ServerInfo> list) {
        // The collection is passed by reference, not copied, so changes the caller makes before
        // the post runs are what the parent sees.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    RemoteServerListView_.super.updateServerList(list);
                } catch (RuntimeException e) {
                    Log.e("RemoteServerListView_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
