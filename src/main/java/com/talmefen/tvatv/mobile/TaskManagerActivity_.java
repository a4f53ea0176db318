/*
 * Subclass of TaskManagerActivity that stores the application, binds the task list and title bar,
 * and posts its update methods to the creating thread. onCreate stores app before the superclass
 * onCreate runs, then sets the task_manage layout; the setContentView override binds the views and
 * calls onViewsReady. Both updateDynamicInfo overloads, toast and updateLists return at once and
 * run their superclass bodies later through handler_.
 */
package com.talmefen.tvatv.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ListView;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.TitleBarView;

public final class TaskManagerActivity_
    extends TaskManagerActivity
{

    /**
     * Bound to the Looper of the thread that creates the activity; every posted update runs there,
     * one at a time, in posting order.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_manage);
    }

    private void init_(Bundle savedInstanceState) {
        app = ((TvatvApplication) getApplication());
    }

    private void afterSetContentView_() {
        lsTasks = ((ListView) findViewById(R.id.ls_tasks));
        titleBar = ((TitleBarView) findViewById(R.id.titleBar2));
        onViewsReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static TaskManagerActivity_.IntentBuilder_ intent(Context context) {
        return new TaskManagerActivity_.IntentBuilder_(context);
    }

    @Override
    public void updateDynamicInfo(final TaskManagerActivity.MyAdapter.Holder holder, final ITaskManager.TaskInfo item) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    TaskManagerActivity_.super.updateDynamicInfo(holder, item);
                } catch (RuntimeException e) {
                    Log.e("TaskManagerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void toast(final String text) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    TaskManagerActivity_.super.toast(text);
                } catch (RuntimeException e) {
                    Log.e("TaskManagerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void updateDynamicInfo(final String key, final ITaskManager.TaskInfo info) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    TaskManagerActivity_.super.updateDynamicInfo(key, info);
                } catch (RuntimeException e) {
                    Log.e("TaskManagerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void updateLists() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    TaskManagerActivity_.super.updateLists();
                } catch (RuntimeException e) {
                    Log.e("TaskManagerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Sets no extras; start() simply opens TaskManagerActivity_.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, TaskManagerActivity_.class);
        }

        public TaskManagerActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
