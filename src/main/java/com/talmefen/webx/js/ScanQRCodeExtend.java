/*
 * Exposes a ScanQRCode object that lets page JavaScript start a QR capture screen and receive the
 * scanned text. start pushes the success callback name onto a stack and launches CaptureActivity.
 * The result arrives as a ScanResultAction broadcast, which the receiver registered in init()
 * passes to callSuccess. callSuccess pops the newest callback name and runs it with the text as a
 * quoted string argument. init() must run before a scan for the broadcast to be received, and
 * releaseThis() unregisters the receiver.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.talmefen.Zxing.CaptureActivity;
import com.talmefen.tvatv.mobile.SupperWindowsActivity_;
import com.talmefen.util.UrlTool;
import com.talmefen.webx.BaseJsExtendObject;
import com.vatata.tools.LOG;

import java.util.Stack;

@EBean
public class ScanQRCodeExtend extends BaseJsExtendObject{

    private static final String TAG = ScanQRCodeExtend.class.getSimpleName();
    /**
     * Any sender must use this broadcast action and this extra key for the receiver to pick up the
     * scan text.
     */
    public static final String ScanResultAction="ScanResultAction";
    public static final String ScanResultData="ScanResultData";

    @RootContext
    Activity context;

    String url;
    String paramName;

    /**
     * Default values for the title and content extras sent to CaptureActivity, which the title and
     * content setters below replace.
     */
    private String title="扫描二维码";
    private String content="请扫描维CTV电视端的二维码";
    private String title2="扫描结果";
    /**
     * Holds callback names from start, newest on top, and each non-empty result consumes one. For
     * example, two starts followed by one result run the second callback and leave the first one
     * waiting.
     */
    private Stack<String> code=new Stack<String>();
    /**
     * Tracks registration so the receiver is never registered twice or unregistered while not
     * registered.
     */
    private boolean reg=false;
    // Receives the scan result sent back by the capture activity
    private BroadcastReceiver recv=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action=intent.getAction();
            if(ScanResultAction.equals(action)){
                String scan_result=  intent.getStringExtra(ScanResultData);
                // A null or empty result is dropped without any callback, so the pending name
                // stays on the stack.
                if(scan_result!=null && !scan_result.equals(""))
                {
                     callSuccess(scan_result);

                }
            }
        }
    };

    @JavascriptInterface
    public void start(String url,String paramName,String successCallback,String failedCallBack){
        Log.v(TAG, "->start");
        this.url=url;
        this.paramName=paramName;
        // The name is pushed before the activity starts, so it is present by the time a result can
        // arrive.
        code.push(successCallback);
        Intent it=new Intent();
        it.setClass(context,CaptureActivity.class);
        it.putExtra("title",title);it.putExtra("content",content);
        // FLAG_ACTIVITY_CLEAR_TOP reuses a capture activity already in the task instead of
        // stacking another one.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(it);
    }
    protected ScanQRCodeExtend() {
        jsName = "ScanQRCode";

    }

    /**
     * Registers the receiver once; further calls do nothing until destory() clears reg.
     */
    @Override
    public BaseJsExtendObject init() {
        if(!reg){
            IntentFilter itf=new IntentFilter(ScanResultAction);
            context.registerReceiver(recv,itf);
            reg=true;
        }
        return this;
    }
    @Override
    public void releaseThis() {
        destory();
    }

    public ScanQRCodeExtend title(String title) {
        this.title = title;return this;
    }

    public ScanQRCodeExtend content(String content) {
        this.content = content;return this;
    }

    /**
     * Unregisters only when registered, so calling it twice, or before init(), is harmless.
     */
    public void destory(){
        if(reg){
            context.unregisterReceiver(recv);
            reg = false;

        }
    }
    /**
     * Resolves url against the WebView's current page URL, then opens the result in a
     * SupperWindowsActivity with the given title and JavaScript.
     */
    @UiThread
    protected void open(String title,String url,String jsCode)
    {
        Log.v(">>>","jsCode"+jsCode);
        String s= UrlTool.relative2Absolute(webview.getUrl(),url);
        LOG.v(s,"url="+s);
        SupperWindowsActivity_.intent(context).title(title).url(s).jscode(jsCode).start();
    }
   @UiThread
    void callSuccess(String arg)
    {
        // An empty stack gives null, so a result that arrives with no pending start is ignored.
        String fun=code.empty()?null:code.pop();
        if(fun!=null)
        {
            // The scanned text is passed as a JS string literal, so it must be escaped
            String escaped=arg.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
            // Backslashes are doubled first so the escapes added afterwards are not doubled again.
            // For example, the text it's becomes the argument 'it\'s', and a line break becomes
            // \n.
            runJs(fun, "'"+escaped+"'");
        }

    }

}
