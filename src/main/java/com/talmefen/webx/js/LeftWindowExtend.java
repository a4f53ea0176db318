/*
 * Exposes a LeftWindow object that lets page JavaScript drive the left panel of HomeActivity. It
 * can replace menus from XML, show or hide the panel, and set a tip message on a menu node. Every
 * method except updateMenu reports back by calling the success or fail callback name, and it takes
 * the fail path when no HomeActivity is bound.
 */
package com.talmefen.webx.js;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.talmefen.tvatv.mobile.HomeActivity;
import com.talmefen.tvatv.mobile.util.DataParser;
import com.talmefen.webx.BaseJsExtendObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

@EBean
public class LeftWindowExtend extends BaseJsExtendObject{

    private static final String TAG = LeftWindowExtend.class.getSimpleName();

    @RootContext
    HomeActivity context;

    @JavascriptInterface
    public void updateMenu(String menuxmlstr){
        // Null or empty XML is ignored, and no callback is invoked.
        if(menuxmlstr!=null && menuxmlstr.length()!=0)
        {
            try {
                // The string is encoded as UTF-8 bytes for the parser, and each map key names a
                // menu that HomeActivity.updateMenu receives together with its item list.
                Map<String,List<DataParser.MenuItem>> menus=DataParser.parseMenuXml(new ByteArrayInputStream(menuxmlstr.getBytes("UTF-8")));
                for(String key:menus.keySet())
                {
                    List<DataParser.MenuItem> menu=menus.get(key);
                    context.updateMenu(key,menu);
                }

            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a required charset on every Java platform, so this branch is not
                // expected to run in practice.
                e.printStackTrace();
            }

        }
    }
    @JavascriptInterface
    public void show(String success,String fail){

        Log.v(TAG, "->show");
        // context stays null when the bean was bound to a Context that is not a HomeActivity.
        if (context == null) {
            runJs(fail, "");
        } else {
            context.showLeftWindow();
            runJs(success, "");
        }
    }
    @JavascriptInterface
    public void hidden(String success,String fail){
        Log.v(TAG, "->hidden");
        if (context == null) {
            runJs(fail, "");
        } else {
            // Hiding the left panel is done by switching HomeActivity back to its center window.
            context.showCenterWindow();
            runJs(success, "");
        }
    }

    @JavascriptInterface
    public void showTip(String nodeid,String msg, String success,String fail){
        Log.v(TAG, "->showTip");
        if (context == null) {
            runJs(fail, "");
        } else {
            // nodeid selects the menu node and msg is the tip text, and HomeActivity receives both
            // unchanged.
            context.updateMenuMsg(nodeid,msg);
            runJs(success, "");
        }
    }


    protected LeftWindowExtend() {
        jsName = "LeftWindow";
    }


}
