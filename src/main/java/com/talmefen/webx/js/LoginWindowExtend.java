/*
 * Exposes a LoginWindow object that lets page JavaScript open the login activity. show passes a
 * post URL, parameters and actions supplied by the page. checkLogin reports success when a user
 * session exists, and otherwise opens the same activity with defaults from the application's
 * config map. The subclass fills the application, preferences and activity fields before any
 * method runs.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.talmefen.tvatv.mobile.LoginActivity_;
import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;

import java.util.Map;

@EBean
public class LoginWindowExtend extends BaseJsExtendObject{

    private static final String TAG = LoginWindowExtend.class.getSimpleName();

    @App
    TvatvApplication app;

    @Pref
    MyPref_ myPref;

    @RootContext
    Activity context;

    @JavascriptInterface
    public void show(String postUrl, String params,String regBtnAct,String loginSuccessAct,String successCallback,String failCallback){
        DEBUG.i(TAG, "->show");
        // FLAG_ACTIVITY_SINGLE_TOP reuses a login activity that is already on top instead of
        // launching a second one. The success callback below runs right after the start, not after
        // a login completes.
        LoginActivity_.intent(context).postUrl(postUrl)
                .postPara(params)
                .loginAct(loginSuccessAct).regAct(regBtnAct)
                .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
        runJs(successCallback, "");

    }
    @JavascriptInterface
    public void checkLogin(String login,String successCallback,String failCallback){

        DEBUG.i(TAG, "->checkLogin");

        // A missing session, a null UserId or an empty UserId all count as logged out.
        String usrId=null;
        SessionExtend.UserSession us = SessionExtend.getUserSessionInfo(context);
        if(us!=null)    usrId=us.UserId;
        if(usrId!=null && !usrId.equals("")){
                runJs(successCallback, "");
        }else{
            // Not logged in: open the login window with the configured defaults
            Map<String,String> mp=app.getCfgMap();
            // These three keys are read from the application's config map; a missing key yields
            // null and is passed on to the intent as null.
            String postUrl=mp.get("default_login_post_url");
            String params=mp.get("default_login_post_param");
            String regBtnAct=mp.get("default_login_reg_action");
            // Here the page's login argument becomes the login-success action, and this branch
            // runs no callback.
            LoginActivity_.intent(context).postUrl(postUrl)
                    .postPara(params)
                    .loginAct(login).regAct(regBtnAct)
                    .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
        }
    }

    protected LoginWindowExtend() {
        jsName = "LoginWindow";
    }

}
