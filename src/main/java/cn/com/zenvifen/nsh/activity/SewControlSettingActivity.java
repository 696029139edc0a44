/*
 * Hosts the web page for embroidery file settings. onCreate finds the views, configures the
 * WebView and its JavaScript bridge client, then loads BuildConfig.WEB_URL plus the
 * CONTROL_SETTING route. Callers start it through startSelfActivity so a result can come back
 * under their request code. A progress dialog is shown when a page starts loading and dismissed
 * when it finishes or when the activity is destroyed. A failure panel with a reload button appears
 * when the page title says the page cannot be opened, and Back walks the WebView history before
 * the activity closes.
 */
package cn.com.zenvifen.nsh.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.Constant;
import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.helper.ProgressDialogHelper;
import cn.com.zenvifen.nsh.utils.BuildProperties;
import cn.com.zenvifen.nsh.utils.WVJBWebViewClient;

/**
 * 绣花控制设置界面
 */
public class SewControlSettingActivity extends AppCompatActivity implements View.OnClickListener {

    // 进度对话框
    private ProgressDialogHelper progressDialogHelper;
    // 顶部按钮工具栏
    private TextView tvTitleActionbar;
    private ImageButton ibtnBack, ibtnHelp;
    // 页面显示
    private WebView webviewDstSetting;
    private LinearLayout llLoadFailure;
    private Button btnReload;
    // 页面显示
    private WVJBWebViewClient webViewClient;

    /**
     * The screen is started for a result, so context must be an Activity, and the result returns
     * to it under requestCode.
     */
    public static void startSelfActivity(Activity context, int requestCode) {
        Intent intent = new Intent(context, SewControlSettingActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created before any page loads, because onPageStarted shows it and
        // onDestroy dismisses it.
        progressDialogHelper = new ProgressDialogHelper();
        setContentView(R.layout.activity_sew_control_setting);

        tvTitleActionbar = findViewById(R.id.tv_title_actionbar);
        ibtnBack = findViewById(R.id.ibtn_back);
        ibtnHelp = findViewById(R.id.ibtn_help);
        webviewDstSetting = findViewById(R.id.webview_dst_setting);
        llLoadFailure = findViewById(R.id.ll_load_failure);
        btnReload = findViewById(R.id.btn_failure_reload);
        btnReload.setOnClickListener(this);

        ibtnBack.setOnClickListener(this);

        // webSetting must run before loadUrl, so that JavaScript, storage and the bridge client
        // are in place for the first page.
        webSetting();
        connectDeviceUi(true);
        webviewDstSetting.loadUrl(BuildConfig.WEB_URL + Constant.WebPath.CONTROL_SETTING);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here as well, because a page may still be loading and
        // onPageFinished would not yet have hidden it.
        progressDialogHelper.dismiss();
        webviewDstSetting.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the previous page in the WebView's history; the activity closes
        // only when there is no earlier page.
        if (webviewDstSetting.canGoBack()) {
            webviewDstSetting.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                onBackPressed();
                break;
            case R.id.btn_failure_reload:
                if (webviewDstSetting != null) {
                    webviewDstSetting.reload();
                }
                break;
            default:
                // Nothing to do
        }
    }

    private void connectDeviceUi(boolean isConnected) {

    }

    private void webSetting() {
        //设置WebView属性，能够执行Javascript脚本
        WebSettings webSettings = webviewDstSetting.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Geolocation data is stored under the app's private nsh_db directory.
        String database = this.getApplicationContext().getDir("nsh_db", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(database);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true); //将图片调整到适合WebView的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setMediaPlaybackRequiresUserGesture(false); //支持播放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Android 5.0 and later an HTTPS page cannot load HTTP sub-resources; earlier
            // versions keep the WebView default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // https页面不加载http的资源
        }
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // 设置WebView的用户标识
        webSettings.setUserAgentString(BuildProperties.getDeviceInfo());
        // The page title is the only load-failure signal used here. A non-empty title containing
        // 网页无法打开 ("page cannot be opened") shows the failure panel, and any other title hides it,
        // so a successful reload clears the panel.
        webviewDstSetting.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!TextUtils.isEmpty(title) && title.contains("网页无法打开")) {
                    llLoadFailure.setVisibility(View.VISIBLE);
                } else {
                    llLoadFailure.setVisibility(View.GONE);
                }
            }
        });

        // 设置WebViewClient来响应各种事件及进行页面的跳转
        webViewClient = new MyWebViewClient(webviewDstSetting);
        webViewClient.enableLogging();
        webviewDstSetting.setWebViewClient(webViewClient);
    }

    class MyWebViewClient extends WVJBWebViewClient {

        public MyWebViewClient(WebView webView) {
            super(webView);
            this.enableLogging();
            // Registers the callNative handler, which receives messages the page sends through the
            // bridge.
            this.registerHandler("callNative", new WVJBHandler() {
                @Override
                public void request(Object data, WVJBResponseCallback jsCallback) {
                    // 页面传递消息
                }
            });
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // The dialog is shown each time a page starts loading and is hidden again in
            // onPageFinished.
            progressDialogHelper.show(SewControlSettingActivity.this, null, true);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            progressDialogHelper.dismiss();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null && request.getUrl().toString().startsWith("tel:")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(request.getUrl());
                startActivity(intent);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }
}
