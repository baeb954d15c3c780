/*
 * Hosts a live-video page in a full-screen WebView, with a draggable floating button that closes
 * it. onCreate parses the JSON "data" extra for url, dir and gp_code, then fixes the orientation
 * and screen extents. It builds the WebView next and the float button last. Touches on the button
 * pass through onFloatViewTouch, which keeps the down and current raw positions in shared fields,
 * moves the button once a drag leaves the touch slop, and otherwise treats the release as a click.
 * Both close paths, Back and a button click, go through closeWebViewActivity, which hands gpCode
 * back to the caller with result code 999.
 */
package com.evtalix.h5qp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.floatwindow.FloatViewListener;
import com.evtalix.h5qp.floatwindow.SystemUtils;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class LiveVideoWebView extends Activity {

    public RelativeLayout mLayout;
    int screenWidth;
    int screenHeight;
    private String gamePath;
    private String gpCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra("data");
        // The extra must be JSON carrying url, dir and gp_code; dir is dereferenced below, so it
        // cannot be absent.
        JSONObject dataJObj= JSONObject.parseObject(data);
        String sUrl = dataJObj.getString("url");    //需要打开的url
        String dir = dataJObj.getString("dir");     //横/纵屏
        gpCode = dataJObj.getString("gp_code");     //来自的GP游戏编码

        //非全屏竖版动态设置
        if(dir.equalsIgnoreCase("v") && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if(dir.equalsIgnoreCase("h") && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(getResId("livevideowebview", "layout"));
        mLayout = findViewById(getResId("livevideowebview", "id"));

        //初始化屏幕高宽
        screenWidth = SystemUtils.getScreenWidth(this);
        screenHeight = SystemUtils.getScreenHeight(this);
        // For dir "v" the width and height readings are swapped, so a 2340 by 1080 reading becomes
        // width 1080 and height 2340; these extents bound the float button in updateViewPosition.
        if(dir.equalsIgnoreCase("v")){
            screenHeight = SystemUtils.getScreenWidth(this);
            screenWidth = SystemUtils.getScreenHeight(this);
        }

        // gamePath must be set before initWebViewSettings, which builds the app cache path from
        // it.
        gamePath = getFilesDir().getPath() + "/release/";

        //相对布局内层-网页层
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // The WebView is built in code on the application context and added to mLayout;
        // closeWebViewActivity later detaches it through its parent.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(webParams);
        mLayout.addView(webView);
        initWebViewSettings(webView);

        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in the same view and returning true keeps link navigation inside
                // this page.
                view.loadUrl(url);
                return true;
            }
        });

        webView.loadUrl(sUrl);
        margin = SystemUtils.dip2px(getApplication(), 15f);

        //浮动按钮
        createFloatView();

    }

    /**
     * 返回键关闭页面
     */
    @Override
    public void onBackPressed() {
        closeWebViewActivity();
    }

    public int getResId(String resName, String resType) {
        return getResources().getIdentifier(resName, resType, getPackageName());
    }

    private WebView webView;

    /**
     * Result code 999 with the gpCode extra tells the launching activity which game's video page
     * closed. After finish() the WebView's history is cleared, it is detached and destroyed, and
     * the field is nulled so a second call skips the cleanup.
     */
    private void closeWebViewActivity() {
        Intent intent = new Intent();
        intent.putExtra("gpCode", gpCode);
        setResult(999, intent);
        finish();

        if (webView != null) {
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    public void initWebViewSettings(WebView mWebView) {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);//启用js
        settings.setDomStorageEnabled(true);//开启DOM存储功能
        settings.setSupportZoom(false);  //支持缩放, 默认true。是下面那个的前提
        settings.setDisplayZoomControls(false);  //隐藏原生的缩放控件
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);  //默认的就是100

        //满足热更需求,进行硬缓存=====================
        settings.setAppCacheEnabled(true);//允许HTML5的一些特性
        // The cache directory sits under the app's files dir in the release folder that gamePath
        // points to.
        settings.setAppCachePath(gamePath + "liveVideoWebViewCache");
        settings.setAllowFileAccess(true);//脚本可以访问文件系统
        settings.setSavePassword(false);//不保存密码
        settings.setLoadsImagesAutomatically(true);//自动加载图片
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);//资源缓存模式;LOAD_DEFAULT使用缓存
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //网页页面中js打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportMultipleWindows(true);   //设置多窗口
        settings.setGeolocationEnabled(true);       //启用地理定位, 默认true
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);//启用插件,默认ON_DEMAND

    }

    /**
     * 浮动按钮
     */
    private LinearLayout mFloatLayout;
    private Button mFloatView;
    /**
     * Every touch on the button is routed to onFloatViewTouch, whose return value tells Android
     * whether the event was consumed.
     */
    private final View.OnTouchListener onMovingTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return onFloatViewTouch(event);
        }
    };
    private float xInScreen;
    private float yInScreen;
    private float xDownInScreen;
    private float yDownInScreen;
    private float xInView;
    private float yInView;
    private boolean isDragged = false;
    private boolean isMoving = false;
    private int margin;

    private void createFloatView() {
        FrameLayout fl = getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        mFloatLayout = (LinearLayout) getLayoutInflater().inflate(getResId("floatview", "layout"), null);
        fl.addView(mFloatLayout);

        mFloatView = mFloatLayout.findViewById(getResId("button", "id"));
        mFloatView.setOnTouchListener(onMovingTouchListener);
    }

    public boolean onFloatViewTouch(MotionEvent event) {
        // While isDragged is true, every event is consumed without updating the position or firing
        // the listener.
        if (isDragged) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoving = false;
                xInView = event.getX();
                yInView = event.getY();
                Rect outRect = new Rect();
                mFloatLayout.getGlobalVisibleRect(outRect);
                // When the point lies outside the layout's visible screen rectangle, the down
                // event is left unconsumed and no down position is recorded.
                if (!outRect.contains((int) xInView, (int) yInView)) return false;

                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                xInScreen = xDownInScreen;
                yInScreen = yDownInScreen;
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                // The first MOVE beyond the touch slop only sets isMoving; the button follows from
                // the next MOVE onward, so jitter within the slop never moves it.
                if (!isMoving) isMoving = !isClickedEvent();
                else updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // A release within the slop of the down point counts as a click and closes the
                // page through the listener; a longer travel calls onMoved, which has an empty
                // body.
                if (isClickedEvent() && listener != null) listener.onClick();
                else if (listener != null) listener.onMoved();
                isMoving = false;
                break;
        }
        return true;
    }

    /**
     * Only onClick has an effect; move and drag notifications are ignored.
     */
    private FloatViewListener listener = new FloatViewListener() {
        public void onClick() {
            closeWebViewActivity();
        }

        @Override
        public void onMoved() {
        }

        @Override
        public void onDragged() {

        }
    };

    private boolean isClickedEvent() {
        // Each axis is tested separately against the scaled slop: with a slop of 24 px, a finger
        // that travelled 10 px right and 30 px down is not a click.
        int touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        if (Math.abs(xDownInScreen - xInScreen) > touchSlop || Math.abs(yDownInScreen - yInScreen) > touchSlop)
            return false;
        return true;
    }

    private synchronized void updateViewPosition() {
        // Subtracting the grab offset inside the button keeps that point under the finger, and the
        // result is clamped to 0 through the screen extent minus the button size. Example:
        // screenWidth 1080, button 120 wide, raw x 1050 and xInView 20 give 1030, clamped to 960
        // and passed on as 959; y at its limit passes unchanged.
        int x = (int) (xInScreen - xInView);
        int y = (int) (yInScreen - yInView);
        if (x <= 0) x = 0;
        if (y <= 0) y = 0;

        int width = screenWidth - mFloatView.getWidth();
        int height = screenHeight - mFloatView.getHeight();
        if (x >= width) x = width;
        if (y >= height) y = height;

        reLayoutContentView(x >= width ? width - 1 : x, y >= height ? height : y);
    }

    private void reLayoutContentView(int l, int t) {
        // layout() places the button directly without touching its layout params, so a later
        // layout pass of its parent can move it back.
        int r = l + mFloatView.getWidth();
        int b = t + mFloatView.getHeight();
        mFloatView.layout(l, t, r, b);
    }

}
