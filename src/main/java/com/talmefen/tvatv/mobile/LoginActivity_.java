/*
 * Extends LoginActivity with its set-up and threading. Before the base onCreate it creates the
 * preference wrapper, copies the post address, the parameters and the two action strings from the
 * intent, fetches the application object, removes the title bar and calls onGetExtraData. Each
 * setContentView binds the name, password and progress views and the login button before
 * onViewsReady. postLogin runs on the BackgroundExecutor pool and onLoginResult is posted to the
 * main thread. IntentBuilder_ fills the extras that injectExtras_ reads.
 */
package com.talmefen.tvatv.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.TitleBarView;

import java.util.HashMap;

public final class LoginActivity_
    extends LoginActivity
{

    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields the base onCreate may use are filled first.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
    }

    private void init_(Bundle savedInstanceState) {
        myPref = new MyPref_(this);
        injectExtras_();
        // The cast assumes the application class is TvatvApplication; any other class throws
        // ClassCastException here.
        app = ((TvatvApplication) getApplication());
        // Must run before any layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        onGetExtraData();
    }

    /**
     * Called from setContentView after inflation. The login handler is attached only if the button
     * exists in the layout.
     */
    private void afterSetContentView_() {
        titleBar2 = ((TitleBarView) findViewById(R.id.titleBar2));
        edName = ((EditText) findViewById(R.id.ed_usr));
        edPwd = ((EditText) findViewById(R.id.ed_psd));
        pbUploading = ((ProgressBar) findViewById(R.id.progressBar1));
        {
            View view = findViewById(R.id.bt_login);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickLogin();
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

    public static LoginActivity_.IntentBuilder_ intent(Context context) {
        return new LoginActivity_.IntentBuilder_(context);
    }

    /**
     * The cast is unchecked, and a type mismatch surfaces at the field assignment inside the
     * caller's try block.
     */
    private <T >T cast_(Object object) {
        return ((T) object);
    }

    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        // Missing extras or keys leave the fields at their defaults, and a value of the wrong type
        // is logged and skipped.
        if (extras_!= null) {
            if (extras_.containsKey("postUrl")) {
                try {
                    postUrl = cast_(extras_.get("postUrl"));
                } catch (ClassCastException e) {
                    Log.e("LoginActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("postPara")) {
                try {
                    postPara = cast_(extras_.get("postPara"));
                } catch (ClassCastException e) {
                    Log.e("LoginActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("loginAct")) {
                try {
                    loginAct = cast_(extras_.get("loginAct"));
                } catch (ClassCastException e) {
                    Log.e("LoginActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("regAct")) {
                try {
                    regAct = cast_(extras_.get("regAct"));
                } catch (ClassCastException e) {
                    Log.e("LoginActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void onLoginResult(final int code, final String userId, final String userName) {
        // The base result handler runs later on the main thread. Runtime exceptions there are
        // logged, not rethrown.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    LoginActivity_.super.onLoginResult(code, userId, userName);
                } catch (RuntimeException e) {
                    Log.e("LoginActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void postLogin(final String post, final String name, final String pwd, final HashMap<String, String> arg) {
        // The base post runs on a pool thread, and this call returns before it completes. The
        // arguments are captured by reference.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    LoginActivity_.super.postLogin(post, name, pwd, arg);
                } catch (RuntimeException e) {
                    Log.e("LoginActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, LoginActivity_.class);
        }

        public LoginActivity_.IntentBuilder_ flags(int flags) {
            // Replaces any flags set earlier.
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Starts without a request code, so no result comes back to the caller.
         */
        public void start() {
            context_.startActivity(intent_);
        }

        public LoginActivity_.IntentBuilder_ postUrl(String postUrl) {
            intent_.putExtra("postUrl", postUrl);
            return this;
        }

        public LoginActivity_.IntentBuilder_ postPara(String postPara) {
            intent_.putExtra("postPara", postPara);
            return this;
        }

        public LoginActivity_.IntentBuilder_ loginAct(String loginAct) {
            intent_.putExtra("loginAct", loginAct);
            return this;
        }

        public LoginActivity_.IntentBuilder_ regAct(String regAct) {
            intent_.putExtra("regAct", regAct);
            return this;
        }

    }

}
