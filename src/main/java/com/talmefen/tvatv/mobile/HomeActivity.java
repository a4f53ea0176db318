/*
 * Main screen of the app. It reads a navigation XML from the config, builds one web view per
 * navigation entry, and shows them through a three-page slide view: left menu, center web content
 * and right panel. AndroidAnnotations first injects extras and the app and calls onDataReady,
 * which loads navBarData. After the layout is set, onViewsReady builds the web views, tab bar and
 * menu lists, binds the remote, reservation and task services, and selects the first tab. The same
 * position i links navBarData, the flipper children and the tab-bar children, and lastIdx holds
 * the selected position. A background thread then compares the installed version code with a
 * remote XML file and offers a download.
 */
package com.talmefen.tvatv.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralteza.homestar.mobile.R;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.talmefen.tvatv.mobile.player.PlayerActivity_;
import com.talmefen.tvatv.mobile.util.DataParser;
import com.talmefen.tvatv.mobile.util.MyImageUtil;
import com.talmefen.tvatv.mobile.util.MySoundTool;
import com.talmefen.tvatv.remote.DevicesActivity_;
import com.talmefen.tvatv.remote.IRemoteClientService;
import com.talmefen.tvatv.remote.RemoteActivity_;
import com.talmefen.tvatv.view.SlideView;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.tvatv.view.VolUpDownView;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;
import com.talmefen.webx.ComboWebView;
import com.talmefen.webx.ComboWebView_;
import com.talmefen.webx.JsHelper;
import com.talmefen.webx.js.DialerExtend_;
import com.talmefen.webx.js.DialogExtend_;
import com.talmefen.webx.js.GeoLocationExtend_;
import com.talmefen.webx.js.GuidExtend_;
import com.talmefen.webx.js.ImageUploadExtend_;
import com.talmefen.webx.js.ImageWindowExtend_;
import com.talmefen.webx.js.LeftWindowExtend_;
import com.talmefen.webx.js.LoginWindowExtend_;
import com.talmefen.webx.js.ParentWinExtend_;
import com.talmefen.webx.js.RightWindowExtend_;
import com.talmefen.webx.js.ScanQRCodeExtend_;
import com.talmefen.webx.js.SessionExtend_;
import com.talmefen.webx.js.SupperUploadExtend_;
import com.talmefen.webx.js.SupperWindowsExtend_;
import com.talmefen.webx.js.TaskExtend_;
import com.talmefen.webx.js.VcplayerExtend_;
import com.talmefen.webx.js.weixinExtend_;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@EActivity(R.layout.activity_main)
@NoTitle
public class HomeActivity extends HandleResultActivity implements IRunCodeOnResume {
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Static flag shared by every instance. onDataReady sets it to true and onDestroy clears it
     * after super.onDestroy, so isRunning reports whether an instance is between those two points.
     */
    private static boolean thisRunning = false;
    /**
     * Static, so a caller can set it before the activity starts. onCreate fills in the sdcard
     * default only while it is still null.
     */
    public static String priv_id_file_path = null;

    public static boolean isRunning() {
        return thisRunning;
    }

    /*
     * Intent extra's
     */
    @Extra
    String baseUrl = "";
    @Extra
    String indexPath = "";
    /**
     * A non-empty url together with title makes handleReservationInfo open that page right after
     * the views are built.
     */
    @Extra
    String url = "";
    @Extra
    String title;

    /**
     * Created in initListView. Its data field is pointed at the current tab's menu list rather
     * than a copy, so edits to item extra or selected show after notifyDataSetChanged.
     */
    private MenuAdapter menuAdapter;
    /**
     * * Controller Element
     */
    @ViewById(R.id.titleBar2)
    protected TitleBarView titleBar2;

    /**
     * Three pages: 0 is the left menu, 1 is the center content and 2 is the right window. The
     * show*Window methods dock to these indices.
     */
    @ViewById(R.id.slideView1)
    protected SlideView slide;

    /**
     * Each child is tagged with its index by initNavBar. That tag is the position used in
     * navBarData and in the flipper.
     */
    @ViewById(R.id.lay_nav_bar)
    protected LinearLayout layNavBar;
    @ViewById(R.id.ls_menu)
    protected ListView lsMenu;
    @ViewById(R.id.ls_sub_menu)
    protected ListView lsSubMenu;
    /**
     * Holds one ComboWebView per navigation entry, added in navBarData order by initWebViews.
     */
    @ViewById(R.id.switch_webs)
    protected ViewFlipper flipper;

    /**
     * Starts at 1 and is replaced with the display size in onDataReady.
     */
    int winWidth = 1, winHeight = 1;

    /**
     * Pairs initLocationHelper in onDataReady with releaseLocationHelper in onDestroy, so the
     * helper is released only if it was set up.
     */
    boolean bLocInited = false;

    /**
     * One params object is shared by every web view added to the flipper, so each web view fills
     * it.
     */
    private FrameLayout.LayoutParams flipperLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Stays null if the navigation XML can't be opened. initWebViews and onClickNavBarButton check
     * for that before using it.
     */
    private List<DataParser.NavBarItem> navBarData;
    /**
     * -1 until the first tab is chosen. While it is -1, showNewWeb skips the slide animation, and
     * onClickNavBarButton subtracts it to get the direction.
     */
    int lastIdx = -1;

    @App
    TvatvApplication app;

    @ViewById(R.id.combo_vol)
    VolUpDownView volUpDown;

    MySoundTool sound;

    /**
     * Collects the JavaScript extension objects for all web views so that onDestroy can call
     * releaseThis on each one.
     */
    private List<BaseJsExtendObject> jsxList;
    /**
     * App configuration. This class reads the keys "xml_cfg_nav" and "default_zpy_action" from it.
     */
    protected Map<String, String> cfgMap;

    private String lastUrl = "";

    TvatvApplication.ServiceBinder taskManagerBinder;
    TvatvApplication.ServiceBinder remoteBinder = null;
    TvatvApplication.ServiceBinder reserverBinder = null;

    /**
     * Filled asynchronously by the bind listener. Every use checks it and its client for null,
     * because key presses can arrive before the bind completes.
     */
    IRemoteClientService remoteServ;
    IReservationManager book;

    @Pref
    MyPref_ myPref;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first so the annotation-generated setup runs before the device-id
        // file and resume hook are handled.
        super.onCreate(savedInstanceState);

        //-------write priv_id_file----------------------------
        if (priv_id_file_path == null)
            priv_id_file_path = "/sdcard/.tva_priv_id_file2";

        // The id is written only when the file is missing, so the first id written is kept for
        // later launches.
        File priv_id_file = new File(priv_id_file_path);
        if (!priv_id_file.exists()) {

            TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
            String priv_id = null;
            try {
                // getDeviceId can throw, for example without the phone-state permission. Any
                // exception just leaves the id null so the fallback is used.
                priv_id = manager.getDeviceId();
            }catch(Exception e) {
                priv_id = null;
            }

            // An id is rejected if it is null, shorter than 10 characters, or contains "00"
            // anywhere. In its place comes a random UUID with its dashes removed, which is 32 hex
            // characters.
            if (priv_id ==null || priv_id.length()<10 || priv_id.indexOf("00")>=0) {
                priv_id = UUID.randomUUID().toString().replaceAll("-","");
            }

            // Write failures are swallowed. The file then stays missing and the whole step runs
            // again on the next onCreate.
            try {
                FileOutputStream fout = new FileOutputStream(priv_id_file_path);
                fout.write(priv_id.getBytes());
                fout.close();
            }catch(FileNotFoundException e) {
            }catch(IOException e) {
            }
        }


        // On API levels above Gingerbread, StrictMode checks on this thread are turned off with
        // permitAll, so disk or network work on the main thread does not raise violations.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Registers this activity as the app's IRunCodeOnResume. onDestroy pops it, so the two
        // calls must stay paired.
        app.pushRunCodeOnResume(this);
    }

    void checkAndRemoveConflictRemoter() {
    }

    void removeApk(String apk) {
        // The "package:" scheme plus a package name makes ACTION_DELETE open the system uninstall
        // prompt for that app.
        Uri packageURI = Uri.parse("package:" + apk);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    @UiThread
    public void updateMenuMsg(String id, String msg) {
        // Needs a selected tab (lastIdx ≥ 0). Only the first menu item whose id matches gets msg
        // as its badge text. The sound and the list refresh happen even when no item matches.
        DataParser.NavBarItem nav = navBarData.get(lastIdx);
        if (nav == null || nav.menu == null)
            return;
        List<DataParser.MenuItem> mlist = nav.menu;
        for (DataParser.MenuItem one : mlist) {
            if (id.equals(one.id)) {
                one.extra = msg;
                break;
            }
        }
        sound.playMessage();
        menuAdapter.notifyDataSetChanged();

    }

    @UiThread
    public void showLeftWindow() {
        slide.dockToPage(0);
    }

    @UiThread
    public void showRightWindow() {
        slide.dockToPage(2);
    }

    @UiThread
    public void showCenterWindow() {
        slide.dockToPage(1);
    }

    @AfterInject
    void onDataReady() {
        // Runs after AndroidAnnotations has injected app and the intent extras, which this method
        // reads, and before the views exist.
        thisRunning = true;
        bindTaskManager();
        // The location helper is set up at most once per instance, and a first locate request is
        // made with null arguments.
        if (!bLocInited) {
            app.initLocationHelper(this);
            if (app.getLocationHelper() != null)
                app.getLocationHelper().locate(null, null);
            bLocInited = true;
        }
        app.getScreencap().clear();

        sound = new MySoundTool(this);

        Display dp = getWindowManager().getDefaultDisplay();
        winWidth = dp.getWidth();
        winHeight = dp.getHeight();
        cfgMap = app.getCfgMap();
        String bs = "";
        if (baseUrl.startsWith("file://"))
            bs = baseUrl.substring(7);
        String pCfgNav = cfgMap.get("xml_cfg_nav");
        File f_nav = new File(bs + pCfgNav);
        try {
            navBarData = DataParser.parseNavBarXml(new FileInputStream(f_nav));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "NO NAV BAR DATA");
            finish();
        }
    }

    /**
     * Created in checkUpdate, which runs on the UI thread from onViewsReady. Until then updateMenu
     * drops its calls.
     */
    Handler mHandler = null;

    /**
     * May be called from any thread. The Runnable replaces the menu of every navigation entry with
     * this id. If the current tab has this id, its left window is shown and the new menu is
     * non-empty, it also shows the list. It needs lastIdx ≥ 0.
     */
    public void updateMenu(final String id, final List<DataParser.MenuItem> menu) {
        if (menu == null || id == null || id.length() == 0)
            return;
        if (mHandler == null) {
            Log.d(TAG, "updateMenu failed, mHandler is null");
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataParser.NavBarItem navitem : navBarData) {
                    if (id.equals(navitem.id)) {
                        Log.d(TAG, "update menu for " + id + " with size " + menu.size());
                        navitem.menu = menu;
                    }
                }
                DataParser.NavBarItem nav = navBarData.get(lastIdx);
                if (id.equals(nav.id)) {
                    Log.d(TAG, "try show menu for " + nav.id + " : menu " + nav.menu);
                    if (nav != null && nav.left_window.isshow && nav.menu != null
                            && nav.menu.size() > 0) {
                        menuAdapter.data = nav.menu;
                        menuAdapter.notifyDataSetChanged();
                        lsMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Adds one ComboWebView per navigation entry, so flipper child i belongs to navBarData entry
     * i. Each web view gets its own set of 17 extension objects from their getInstance_ factories.
     */
    private void initWebViews() {
        if (navBarData != null) {
            jsxList = new ArrayList<>();
            int n = navBarData.size();
            for (int i = 0; i < n; i++) {
                ComboWebView cw = ComboWebView_.build(this);
                flipper.addView(cw, flipperLayoutParams);
                WebView webview = cw.getWebView();

                BaseJsExtendObject jsxs[] = {DialerExtend_.getInstance_(this),
                        DialogExtend_.getInstance_(this), GeoLocationExtend_.getInstance_(this),
                        GuidExtend_.getInstance_(this), ImageWindowExtend_.getInstance_(this),
                        ImageUploadExtend_.getInstance_(this), LeftWindowExtend_.getInstance_(this),
                        RightWindowExtend_.getInstance_(this), ScanQRCodeExtend_.getInstance_(this),
                        SessionExtend_.getInstance_(this), SupperWindowsExtend_.getInstance_(this),
                        VcplayerExtend_.getInstance_(this), weixinExtend_.getInstance_(this),
                        LoginWindowExtend_.getInstance_(this),
                        ParentWinExtend_.getInstance_(this),
                        SupperUploadExtend_.getInstance_(this),
                        TaskExtend_.getInstance_(this)};
                for (BaseJsExtendObject one : jsxs) {
                    // setWebView returns the object, so init runs only once the web view is
                    // attached. bindJavascript then exposes it to the page.
                    one.setWebView(webview).init();
                    one.bindJavascript();
                    jsxList.add(one);
                }
            }
        }
    }


    @AfterViews
    protected void onViewsReady() {
        // Page 1 is the center, so the content area shows first.
        slide.setInitPage(1);
        // The order matters. Web views must exist before the first tab loads a URL into flipper
        // child 0. initNavBar must tag the buttons, and initListView must create menuAdapter,
        // before onClickNavBarButton reads both.
        initWebViews();
        initNavBar();
        initListView();
        initRemotPanel();
        checkAndRemoveConflictRemoter();
        bindTalmefenRemoteMobileService();
        bindBookService();
        handleReservationInfo();
        // Selects the first tab as if it were tapped. This needs at least one child in the
        // navigation bar.
        onClickNavBarButton(layNavBar.getChildAt(0));
        // Also creates mHandler, so updateMenu calls only take effect from here on.
        checkUpdate();
        Log.d("checkUpdate", "checkUpdate Over , onViewsReady over ");
    }

    private void handleReservationInfo() {
        if (url != null && !url.equals("")) {
            if (url.startsWith("file://")) {
                SupperWindowsActivity_.intent(this).title(title).url(url).start();
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
            } else {
                String param = String
                        .format("{title:\"%s\",url:\"%s\"}", title, url);
                PlayerActivity_.intent(this).param(param).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
            }
        }
    }

    /**
     * Resources are released in reverse: extension objects, resume hook, location helper, then the
     * three service bindings. The running flag is cleared only after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (jsxList != null) {
            for (BaseJsExtendObject one : jsxList) {
                one.releaseThis();
            }
        }
        app.popRunCodeOnResume();
        if (bLocInited) {
            app.releaseLocationHelper();
            bLocInited = false;
        }
        unbindTalmefenRemoteMobileService();
        unbindBookService();
        unbindTaskManager();
        super.onDestroy();
        thisRunning = false;
    }


    private void initNavBar() {
        Log.v(TAG, "initNavBar");
        int navCount = layNavBar.getChildCount();
        for (int i = 0; i < navCount; i++) {
            View navChild = layNavBar.getChildAt(i);
            // The Integer tag is what onClickNavBarButton uses to index navBarData and the
            // flipper.
            navChild.setTag(Integer.valueOf(i));
            navChild.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickNavBarButton(v);
                }
            });
        }
    }


    /**
     * Handles a tab change: loads the tab's page into its web view, rebuilds the left menu and
     * title bar, marks the tapped button and returns to the center page. It does nothing if the
     * navigation data never loaded.
     */
    private void onClickNavBarButton(View v) {
        if (navBarData == null)
            return;
        // hide sub menu
        lsSubMenu.setVisibility(View.GONE);
        // Relies on the Integer tag set by initNavBar. A button whose position is at or beyond the
        // size of navBarData skips the content refresh but still updates the selection.
        Integer itag = (Integer) v.getTag();

        DEBUG.i(TAG, "navigation to -->" + itag);

        int nn = navBarData.size();
        if (itag < nn) {
            DataParser.NavBarItem nav = navBarData.get(itag);
            if (nav != null && nav.url != null && !nav.url.equals("")) {
                Log.v(TAG, "navigate to --->" + nav.id);
                // The direction is computed before lastIdx changes. Going from tab 1 to tab 3
                // gives +2 (push-left animation), and going from 3 to 1 gives -2 (push-right).
                showNewWeb(nav.url, itag, itag - lastIdx);
            }
            // refresh left menu
            if (nav.left_window.isshow && nav.menu != null
                    && nav.menu.size() > 0) {
                menuAdapter.data = nav.menu;
                menuAdapter.notifyDataSetChanged();
                lsMenu.setVisibility(View.VISIBLE);
            } else {
                lsMenu.setVisibility(View.GONE);
            }


            // refresh title bar
            DataParser.TitleBarItem tb = nav.title_bar;
            if (tb != null) {
                titleBar2.getTitleText().setText(nav.title_bar.title);
                Button leftButton = titleBar2.getLeftButton();

                // The left button is set up first. When it has no action, the listener below
                // replaces the one initTitleBarButton attached, so the button toggles the left
                // menu instead of running empty script.
                initTitleBarButton(leftButton, tb.left_button);
                String act = tb.left_button.action;

                if (act == null || act.equals(""))

                    titleBar2.getLeftButton().setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    toggleLeftMenu();
                                }
                            });

                initTitleBarButton(titleBar2.getRightButton(), tb.right_button);
            }

        }

        // refresh slect status for nav bar
        int id = v.getId();
        // A button is marked selected when its view id equals the tapped view's id, not its tag.
        int n = layNavBar.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = layNavBar.getChildAt(i);
            if (id == child.getId())
                child.setSelected(true);
            else
                child.setSelected(false);
        }

        showCenterWindow();
        // Updated last so that everything above still sees the previous tab index.
        lastIdx = itag;//turn the last selected idx of nav to new one.
    }

    protected void toggleLeftMenu() {
        // From the left or right page this returns to the center. Only from the center does it
        // open the left menu.
        if (slide.getCurrentPageIndex() != 1)
            showCenterWindow();
        else
            showLeftWindow();
    }


    /**
     * Hides the button (INVISIBLE, so it keeps its space) when there is no info or isshow is
     * false. Otherwise it builds pressed/normal backgrounds from bgimg and hoverimg resolved
     * against baseUrl, and a tap runs the action as script in the current web view.
     */
    private void initTitleBarButton(Button bt, DataParser.BarButtonItem btInfo) {
        if (btInfo == null)
            bt.setVisibility(View.INVISIBLE);
        else if (btInfo.isshow) {
            StateListDrawable img = MyImageUtil.getStateListDrawableFromHtmlDir(btInfo.bgimg,
                    btInfo.hoverimg, baseUrl);
            bt.setBackgroundDrawable(img);
            bt.setVisibility(View.VISIBLE);
            final String act = btInfo.action;
            bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HomeActivity.this.runJs(act);
                }
            });
        } else
            bt.setVisibility(View.INVISIBLE);
    }


    @ItemClick(R.id.ls_menu)
    protected void onClickMenu(DataParser.MenuItem item) {
        // An item with children opens the sub-menu list and loads its own URL into the current tab
        // without animation, and the slide view stays where it is.
        if (item.sub != null && item.sub.size() > 0) {
            // show sub menu
            subMenuAdapter.data = item.sub;
            subMenuAdapter.notifyDataSetChanged();
            lsSubMenu.setVisibility(View.VISIBLE);
            showNewWeb(item.url, lastIdx, 0);
        } else {
            lsSubMenu.setVisibility(View.GONE);
            //specify menu actions
            if (item.name.equals("\u93b5\u70ac\u6e45\u9359\ufffd")) {
                // An item whose name equals the fixed literal above opens in a separate window,
                // with the configured "default_zpy_action" as its right action. Items with target
                // "_blank" also open separately. Any other item with a URL loads into the current
                // tab.
                SupperWindowsActivity_.intent(this).url(item.url).title(item.name)
                        .rightAct(cfgMap.get("default_zpy_action")).start();
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
            } else if (item.target != null && item.target.equals("_blank")) {
                SupperWindowsActivity_.intent(this).url(item.url).title(item.name).start();
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
            } else if (item.url != null && !item.url.equals(""))
                showNewWeb(item.url, lastIdx, 0);

            if (item.extra != null)
                item.extra = null;// clear old extra info
            showCenterWindow();

        }
        // Runs for both branches, so the tapped item is highlighted in the main menu whether or
        // not it has children.
        updateMenuGroupSelected(menuAdapter.data, item);
        menuAdapter.notifyDataSetChanged();
        slide.updateCurrentPage();
    }


    @ItemClick(R.id.ls_sub_menu)
    protected void onClickSubMenu(DataParser.MenuItem item) {
        // Only the sub-menu's own selection changes. The parent's highlight in the main menu is
        // kept.
        updateMenuGroupSelected(subMenuAdapter.data, item);
        subMenuAdapter.notifyDataSetChanged();
        if (item.url != null && !item.url.equals(""))
            showNewWeb(item.url, lastIdx, 0);
        showCenterWindow();
        slide.updateCurrentPage();
    }

    @UiThread
    void showNewWeb(String url, int tag, int direction) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = baseUrl + url;
        DEBUG.d(TAG, "nav to->" + tag + ",direct=" + direction + " ,nav url=" + url);

        // Zero direction, or no previous tab, switches without animation. A negative direction
        // pushes from the right and a positive one from the left.
        if (direction == 0 || lastIdx == -1) {
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
        } else if (direction < 0) {
            flipper.setInAnimation(this, R.anim.push_right_in);
            flipper.setOutAnimation(this, R.anim.push_right_out);
        } else if (direction > 0) {
            flipper.setInAnimation(this, R.anim.push_left_in);
            flipper.setOutAnimation(this, R.anim.push_left_out);

        }

        int n = flipper.getChildCount();
        // An out-of-range tag loads nothing, although the animations set above stay in place for
        // the next switch. A valid tag reloads that tab's web view every time, even when the tab
        // is revisited.
        if (tag >= 0 && tag < n) {
            ComboWebView cw = (ComboWebView) flipper.getChildAt(tag);

            if (cw != null)
                cw.loadUrl(url);
            flipper.setAnimationCacheEnabled(true);
            flipper.setDisplayedChild(tag);
        }

    }


    void initListView() {

        menuAdapter = new MenuAdapter();
        lsMenu.setAdapter(menuAdapter);

        // The sub-menu list starts hidden and appears only when a menu item with children is
        // tapped.
        subMenuAdapter = new SubMenuAdapter();
        lsSubMenu.setAdapter(subMenuAdapter);
        lsSubMenu.setVisibility(View.GONE);

    }

    /**
     * Adapter for the left menu. Each row shows name, badge text (extra) and a selected
     * background. Rows are recycled through a Holder kept in the view tag.
     */
    private class MenuAdapter extends BaseAdapter {
        List<DataParser.MenuItem> data;
        Activity context = HomeActivity.this;

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public DataParser.MenuItem getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View cv, ViewGroup parent) {
            Holder h = null;
            if (cv == null) {
                cv = View.inflate(context, R.layout.menu_item, null);
                h = new Holder();
                h.icon = (ImageView) cv.findViewById(R.id.icon);
                h.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                h.title = (TextView) cv.findViewById(R.id.title);
                h.msg = (TextView) cv.findViewById(R.id.extra);
                cv.setTag(h);
            } else {
                h = (Holder) cv.getTag();
            }
            DataParser.MenuItem item = getItem(pos);

            if (item.name != null)
                h.title.setText(item.name);

            // The badge appears only for non-empty extra text. It is made INVISIBLE rather than
            // GONE, so rows keep the same layout.
            if (item.extra != null && !item.extra.equals("")) {
                h.msg.setText(item.extra);
                h.msg.setVisibility(View.VISIBLE);
            } else
                h.msg.setVisibility(View.INVISIBLE);

            // The background must be set in both cases, because recycled rows keep whatever the
            // previous item had.
            if (item.selected)
                cv.setBackgroundResource(R.drawable.menu_bg_1);
            else
                cv.setBackgroundResource(R.drawable.menu_bg_0);
            return cv;
        }

        class Holder {
            TextView title, msg;
            ImageView icon;
        }
    }

    private SubMenuAdapter subMenuAdapter;

    /**
     * Adapter for the sub-menu. Each row shows only the name, colored by selection.
     */
    public class SubMenuAdapter extends BaseAdapter {
        List<DataParser.MenuItem> data;
        Activity context = HomeActivity.this;

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public DataParser.MenuItem getItem(int position) {
            return data == null ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View cv, ViewGroup parent) {
            Holder h;
            if (cv == null) {
                cv = View.inflate(context, R.layout.sub_menu_item, null);
                h = new Holder();
                h.title = (TextView) cv.findViewById(R.id.title);
                cv.setTag(h);
            } else {
                h = (Holder) cv.getTag();
            }
            DataParser.MenuItem item = getItem(pos);
            if (item == null || item.name == null)
                return cv;

            h.title.setText(item.name);
            // The selected item is drawn in "#09b9d1" and all others in gray.
            h.title.setTextColor(item.selected ? Color.parseColor("#09b9d1")
                    : Color.GRAY);
            // setTextSize(float) takes scaled pixels, so every row gets 18 / 1.25 = 14.4 sp.
            h.title.setTextSize((float) (18 / 1.25));

            return cv;
        }

        class Holder {
            TextView title;
            ImageView icon;
        }
    }

    /**
     * Compares by reference. Exactly one item ends up selected when selected is in the group, and
     * none when it is not.
     */
    private void updateMenuGroupSelected(List<DataParser.MenuItem> group, DataParser.MenuItem selected) {
        for (DataParser.MenuItem one : group)
            one.selected = one == selected;
    }

    //===============================remote===================================

    private boolean bindTalmefenRemoteMobileService() {
        // The app returns a binder whose listener receives the service object asynchronously. That
        // object is stored in remoteServ, and its client starts listening for servers. If no
        // binder comes back, nothing is bound and remoteServ stays null.
        remoteBinder = app.getRemoteServiceBinder(this, new TvatvApplication.OnServiceBindListener() {

            @Override
            public void onGetTarget(Object target) {
                remoteServ = (IRemoteClientService) target;
                Client cl = remoteServ.getClient();
                if (cl != null) {
                    cl.startListenServer();
                } else {
                    Log.v(TAG, "No client");
                }
            }
        });
        if (remoteBinder != null)
            remoteBinder.bind();
        return remoteBinder != null;
    }

    private void unbindTalmefenRemoteMobileService() {
        // The open TCP connection is ended and server listening is stopped before the binding is
        // released.
        if (remoteServ != null && remoteServ.getClient() != null) {
            Client.Connection conn = remoteServ
                    .getClient()
                    .getTcpConnectionChangedObservable()
                    .getConnection();
            if (conn != null)
                conn.end();

            Client cl = remoteServ.getClient();
            if (cl != null)
                cl.endListenServer();
        }
        if (remoteBinder != null)
            remoteBinder.unbind();
    }

    void initRemotPanel() {
    }

    void connectRemoteServer() {
        if (remoteServ == null || remoteServ.getClient() == null)
            return;
        remoteServ.getClient()
                .getServerListChangedObservable().getList();
    }

    @Click(R.id.bt_remote_expand)
    void onClickExpandRemote() {
        // SINGLE_TOP reuses the remote screen if it is already on top instead of stacking another
        // copy.
        RemoteActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);

    }


    /**
     * Despite its name, this runs once after the views are ready. It installs the listener that
     * turns volume up and down taps into remote key codes.
     */
    @AfterViews
    void onClickVolCtrl() {
        volUpDown.setVolListener(new VolUpDownView.VolListener() {
            @Override
            public void onClick(int buttonId) {
                switch (buttonId) {
                    case VolUpDownView.VOL_UP:
                        sendRemoteKey(26);
                        break;
                    case VolUpDownView.VOL_DOWN:
                        sendRemoteKey(27);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Click({R.id.bt_remote_mute, R.id.bt_remote_home})
    void onClickRemote(View v) {
        switch (v.getId()) {
            case R.id.bt_remote_mute:
                sendRemoteKey(32);
                break;
            case R.id.bt_remote_home:
                sendRemoteKey(23);
                break;
            default:
                break;
        }

    }

    @Background
    void sendRemoteKey(int keyCode) {
        if (remoteServ == null || remoteServ.getClient() == null) {
            openDevicesSelection();
            return;
        }
        Client.Connection conn = remoteServ.getClient()
                .getTcpConnectionChangedObservable().getConnection();
        if (conn != null) {
            conn.send(Proxy.genrate(new Proxy.Data(keyCode)));
        } else {
            openDevicesSelection();
        }
    }

    @UiThread
    void openDevicesSelection() {
        DevicesActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);

    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. "Yes" finishes the activity and "no" just closes the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.confirm_exit);
        adb.setPositiveButton(android.R.string.yes,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        adb.setNegativeButton(android.R.string.no, null);
        adb.show();
    }


    //----------------------book service------------------------------------------
    void bindBookService() {
        // The reservation service object arrives asynchronously in book and stays null until the
        // bind completes.
        reserverBinder = app.getTvaServiceBinder(this, new TvatvApplication.OnServiceBindListener() {
            @Override
            public void onGetTarget(Object target) {
                book = (IReservationManager) target;
            }
        });
        if (reserverBinder != null)
            reserverBinder.bind();
    }

    void unbindBookService() {
        if (reserverBinder != null)
            reserverBinder.unbind();
    }

    @UiThread
    void showBookInfo(final IReservationManager.ItemInfo info) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(info.title);
        adb.setMessage(info.content);
        // Type 2 items play in the player. Any other type opens its URL in a separate window.
        if (info.type == 2)//live tv
            adb.setPositiveButton(R.string.play,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PlayerActivity_.intent(HomeActivity.this).title(info.title)
                                    .url(info.url).start();
                        }
                    });
        else {
            adb.setPositiveButton(R.string.open,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SupperWindowsActivity_.intent(HomeActivity.this).title(info.title)
                                    .url(info.url).start();
                        }
                    });
        }
        adb.setNegativeButton(android.R.string.cancel, null);
        adb.show();
    }
    //--------------------------------------------------------
    //-----------------task bind------------------------------

    void bindTaskManager() {
        // No listener is passed. The binding is only held from onDataReady until onDestroy.
        taskManagerBinder = app.getTaskServiceBinder(this, null);
        taskManagerBinder.bind();
    }

    void unbindTaskManager() {
        if (taskManagerBinder != null)
            taskManagerBinder.unbind();
    }
    //-----------------------------------------------------------
    boolean hasExtCode = false;
    /**
     * Script pushed through pushCode is kept here until the next onResume, which runs it once in
     * the web view shown at that time.
     */
    String extCode = null;

    @Override
    protected void onResume() {
        super.onResume();
        if (hasExtCode) {
            // popCode clears the flag before returning the code, so the same script does not run
            // again on later resumes.
            runJs(popCode());
        }
    }

    void runJs(String js) {
        DEBUG.d(TAG, js);
        // Script always goes to the web view the flipper currently shows, that is, the active tab.
        ComboWebView cw = (ComboWebView) flipper.getCurrentView();
        if (cw != null)
            JsHelper.runJsInWebview(cw.getWebView(), js);

    }

    @Override
    public void pushCode(String code) {
        extCode = code;
        hasExtCode = true;
    }

    @Override
    public String popCode() {
        hasExtCode = false;
        return this.extCode;
    }

    private void checkUpdate() {

        // Created here on the UI thread, so posts from the update thread and from updateMenu run
        // on the main looper.
        mHandler = new Handler();
        Thread checkUpdate = new Thread() {
            public void run() {
                try {
                    // Waits three seconds before checking, and an interrupt just ends the wait
                    // early.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                String updateUrlString = HomeActivity.this
                        .getString(R.string.updateurl);
                String localVersion = "1508011";
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(
                            getPackageName(), 0);
                    // The installed versionCode, as a string, replaces the built-in fallback value
                    // when the package lookup succeeds.
                    localVersion = pi.versionCode + "";
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
                Log.d("checkUpdate", "checkUpdate , local version: "
                        + localVersion);
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory
                            .newInstance();
                    try {
                        // Makes the parser reject documents that contain a DOCTYPE declaration.
                        // Parsers that don't support this feature throw, which is caught and
                        // skipped.
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // parser does not support this feature
                    }
                    try {

                        DocumentBuilder builder = factory.newDocumentBuilder();
                        // parse with a string treats it as a URI, so this call fetches and parses
                        // the remote XML.
                        Document doc = builder.parse(updateUrlString);

                        NodeList nl = doc.getElementsByTagName("tv");

                        // The remote version is the "version" attribute of the first <tv> element.
                        String currentVersion = nl.item(0).getAttributes()
                                .getNamedItem("version").getTextContent();

                        Log.d("checkUpdate", "checkUpdate, network update version : " + currentVersion);

                        // This is a plain string comparison, so any difference prompts. For
                        // example, local "12" against remote "13", or against "11", both show the
                        // dialog.
                        if (!localVersion.equals(currentVersion)) {
                            Log.d("version", "try update ");
                            final String apkurl = nl.item(0).getAttributes().getNamedItem("url").getTextContent();
                            Log.d("version", "try update " + apkurl);

                            // The dialog has to be built on the UI thread, so it is posted through
                            // mHandler instead of being shown from this worker thread.
                            mHandler.post(new Runnable() {


                                @Override
                                public void run() {
                                    Log.d("version", "show dialog for update "
                                            + apkurl);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            HomeActivity.this);
                                    builder.setMessage("New Version Found, Update?")
                                            .setCancelable(true)
                                            .setPositiveButton(
                                                    "Yes",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                            // ACTION_VIEW on the download URL lets the system
                                                            // hand it to whatever app handles that URL.
                                                            Intent intent = new Intent();
                                                            intent.setAction(Intent.ACTION_VIEW);
                                                            Uri content_url = Uri.parse(apkurl);
                                                            intent.setData(content_url);
                                                            startActivity(intent);
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    "No",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    Log.d("version", "try update " + apkurl);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        }

                    } catch (ParserConfigurationException | SAXException e) {
                        // Parser setup and XML syntax errors are only logged, and the app goes on
                        // without prompting.
                        Log.d("chekupdate",
                                " update meet exception 3 : " + e.getLocalizedMessage());
                    }

                } catch (MalformedURLException e) {
                    Log.d("chekupdate",
                            " update meet exception : " + e.getLocalizedMessage());

                } catch (IOException e) {
                    Log.d("chekupdate",
                            " update meet exception 2 : " + e.getLocalizedMessage());
                }
            }
        };
        // The check runs on its own thread, so onViewsReady returns without waiting for the
        // network.
        checkUpdate.start();
        Log.d("checkUpdate", "checkUpdate thread started!");
    }

}
