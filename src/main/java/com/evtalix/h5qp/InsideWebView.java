/*
 * Shows the URL from the "url" intent extra in a full-screen in-app browser and keeps every link
 * the page follows inside the same WebView. onCreate sets window features before setContentView.
 * initViews then binds the view and close button by resource name, and after that initWebviews
 * configures and loads the page. The Back key steps through page history and closes the activity
 * only once no history is left.
 */
package com.evtalix.h5qp;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class InsideWebView extends AppCompatActivity {
    private WebView mWebView;
    private ImageButton closeButton;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to precede setContentView, which is why window setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Layout and view ids are resolved by name at run time, so a renamed resource yields id 0
        // and a null view instead of a build error.
        setContentView(getResources().getIdentifier("insidewebview", "layout", getPackageName()));
        url = getIntent().getStringExtra("url");//需要打开内部浏览的url
        // initViews must run before initWebviews, which dereferences mWebView.
        initViews();
        initWebviews();
    }

    //初始化webView
    private void initWebviews(){
        mWebView.setWebViewClient(new WebViewClient(){
            //链接在mWebView内打开
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                // Loading the URL here and returning true keeps navigation in mWebView instead of
                // handing it to another app.
                mWebView.loadUrl(s);
                return true;
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true); //允许执行JavaScript脚本
        //WebView视图设置 默认左右区域出现类似手机滚动条
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setDomStorageEnabled(true); //支持DomStorage缓存
        loadUrl();
    }

    //初始化loadUrl相关内容
    private void loadUrl(){
        mWebView.loadUrl(url);//用mWebView打开url
    }

    //初始化视图
    private void initViews(){
        mWebView = findViewById(getResources().getIdentifier("insidewebview", "id", getPackageName()));
        closeButton = findViewById(getResources().getIdentifier("imageButton", "id", getPackageName()));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {//返回上一页面
            mWebView.goBack();
            return true;
        }
        // With no history left, Back closes the page; other keys leave it open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
