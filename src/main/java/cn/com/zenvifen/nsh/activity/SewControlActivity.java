/*
 * Runs the embroidery control screen. A WebView page previews the DST pattern, while an
 * EmTcpHelper link drives the machine and feeds the stitch, color and status views. After each
 * page load, the intent's DST file is read on a worker thread, Base64-encoded and sent to the
 * page. The page replies through callNative with the pattern bytes and totals. On connecting, the
 * machine's last job is requested: without one the stored bytes are uploaded, and with one the
 * counters are restored and its file is sent to the page. onResume and the device dialogs lead to
 * a connection, and onStop closes it.
 */
package cn.com.zenvifen.nsh.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.Constant;
import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.dialog.DeviceListDialog;
import cn.com.zenvifen.nsh.dialog.GuideFindDeviceDialog;
import cn.com.zenvifen.nsh.dialog.NormalDialog;
import cn.com.zenvifen.nsh.helper.ProgressDialogHelper;
import cn.com.zenvifen.nsh.manager.DeviceInfoManager;
import cn.com.zenvifen.nsh.model.HUpdateDstFileInfoArgs;
import cn.com.zenvifen.nsh.model.TcpResumeDto;
import cn.com.zenvifen.nsh.model.WVJSCallbackRequest;
import cn.com.zenvifen.nsh.model.WVJSCallbackResponse;
import cn.com.zenvifen.nsh.utils.BuildProperties;
import cn.com.zenvifen.nsh.utils.EmTcpHelper;
import cn.com.zenvifen.nsh.utils.UriUtils;
import cn.com.zenvifen.nsh.utils.WVJBWebViewClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so one onClick switch handles every button and text
 * action registered in onCreate.
 */
public class SewControlActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SewControlActivity";
    private TextView tvTitleActionbar;
    private ImageButton ibtnBack, ibtnHelp;
    private WebView webviewDstPreview;
    private TextView tvStitchNumMax, tvStitchNumValue, tvSpinNumMax, tvSpinNumValue, tvColorNumMax, tvColorNumValue;
    private TextView tvWangge, tvHuigui, tvJianxian, tvSetting;
    private Button btnStart, btnCancel, btnZoukuang, btnPause;
    private LinearLayout llOperation;

    /**
     * Per-color stitch boundaries from the page or the machine. Entry i is compared with one less
     * than the reported stitch to decide whether color i+1 is still running. Null means no color
     * data, which forces the shown color to 0.
     */
    private List<Integer> colorList;
    /**
     * One-based index of the color shown as current. 0 means no stitch has been counted since a
     * quit or since the list went missing, and updateCurrentStitchColor moves it to 1 on the first
     * stitch.
     */
    private int colorIndex;

    /**
     * Reply callback of the pending callNative request. webJsCallback uses it once and clears it,
     * so each request gets at most one answer.
     */
    private WVJBWebViewClient.WVJBResponseCallback mCallback;
    /**
     * Callback of the page's pending file chooser. It must receive one value, a Uri array or null,
     * which webFileChooserReturn delivers and then clears.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private WVJBWebViewClient webViewClient;
    /**
     * Assigned only in onCreate, from the embroider_path extra. sendDSTFileRunnable reads it after
     * every page load.
     */
    private Uri dstUri;//dst文件Uri
    /**
     * Holds only the most recently shown message dialog, so dismissConfirmMsgDialog closes that
     * one and no earlier ones.
     */
    private AlertDialog confirmDialog;
    private ProgressDialogHelper progressDialogHelper;
    private DeviceListDialog deviceListDialog;
    /**
     * Bound to the looper of the thread that builds the activity, which is the main thread. Posted
     * runnables therefore run on the UI thread.
     */
    private Handler handler = new Handler(Looper.myLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialogHelper = new ProgressDialogHelper();
        setContentView(R.layout.activity_sew_control);
        tvTitleActionbar = findViewById(R.id.tv_title_actionbar);
        ibtnBack = findViewById(R.id.ibtn_back);
        ibtnHelp = findViewById(R.id.ibtn_help);
        // The device-list button is only wired to onClick and not kept in a field.
        findViewById(R.id.ibtn_device_list).setOnClickListener(this);
        webviewDstPreview = findViewById(R.id.webview_dst_preview);
        tvStitchNumMax = findViewById(R.id.tv_stitch_num_max);
        tvStitchNumValue = findViewById(R.id.tv_stitch_num_value);
        tvSpinNumMax = findViewById(R.id.tv_spin_num_max);
        tvSpinNumValue = findViewById(R.id.tv_spin_num_value);
        tvColorNumMax = findViewById(R.id.tv_color_num_max);
        tvColorNumValue = findViewById(R.id.tv_color_num_value);
        tvWangge = findViewById(R.id.tv_wangge);
        tvHuigui = findViewById(R.id.tv_huigui);

        tvJianxian = findViewById(R.id.tv_jianxian);
        tvSetting = findViewById(R.id.tv_setting);
        btnStart = findViewById(R.id.btn_start);
        btnCancel = findViewById(R.id.btn_cancel);
        btnZoukuang = findViewById(R.id.btn_zoukuang);
        llOperation = findViewById(R.id.ll_operation);
        btnPause = findViewById(R.id.btn_pause);

        ibtnBack.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnZoukuang.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        tvWangge.setOnClickListener(this);
        tvHuigui.setOnClickListener(this);
        tvJianxian.setOnClickListener(this);
        tvSetting.setOnClickListener(this);
        tvTitleActionbar.setOnClickListener(this);
        // Built before any connection exists. Its listener is where machine events reach the
        // views, and most callbacks wrap view changes in runOnUiThread so they run on the main
        // thread whatever thread calls them.
        emTcpHelper = new EmTcpHelper(new EmTcpHelper.EmListener() {

            @Override
            public void onConnect(String ip, int port) {
                // Marks the title as connected, then shows a loading dialog and asks the machine
                // for its last job. onResumeResult dismisses the dialog.
                connectDeviceUi(true);
                if (emTcpHelper != null) {
                    progressDialogHelper.show(SewControlActivity.this, "加载中...", false);
                    emTcpHelper.sendResume();
                }
            }

            @Override
            public void onDisConnect(String tag, String msg) {
                // Also dismisses any loading dialog, so a link dropped during resume, upload or
                // pause does not leave it on screen.
                connectDeviceUi(false);
                if (progressDialogHelper != null) {
                    progressDialogHelper.dismiss();
                }
                Toast.makeText(SewControlActivity.this, "断开连接", Toast.LENGTH_SHORT).show();
            }


            @Override
            public void onCmdResult(int cmd, boolean isSuccess, String msg) {
                // File-transfer commands are handled apart from the rest. Among the other
                // commands, only CMD_STOP matters: it closes the pause dialog and brings back the
                // start and cancel buttons. Successful SENDFILE_INIT or SENDFILE_DATA results
                // match no branch and change nothing.
                if (cmd != EmTcpHelper.CMD.CMD_SENDFILE_INIT && cmd != EmTcpHelper.CMD.CMD_SENDFILE_DATA && cmd != EmTcpHelper.CMD.CMD_SENDFILE_DONE) {
                    if (cmd == EmTcpHelper.CMD.CMD_STOP) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialogHelper.dismiss();
                                updateOperationBtn(Constant.EmrStatus.STOPPED);
                            }
                        });
                    }
                } else if (cmd == EmTcpHelper.CMD.CMD_SENDFILE_DONE && isSuccess) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialogHelper.dismiss();
                            tvStitchNumValue.setText("0");
                            colorIndex = 1;
                            tvColorNumValue.setText(colorIndex + "");
                            Toast.makeText(SewControlActivity.this, R.string.dst_upload_success, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (!isSuccess) {//上传文件失败
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialogHelper.dismiss();
                            String errMsg = getString(R.string.dst_upload_failed);
                            if (!TextUtils.isEmpty(msg)) {
                                errMsg = "上传文件失败，" + msg;
                            }
                            if (!TextUtils.isEmpty(errMsg)) {
                                showConfirmMsgDialog(errMsg);
                            }
                        }
                    });
                }
            }

            @Override
            public void onStitchNumChange(int stitchNum) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new stitch means the machine is running, so an earlier error dialog is
                        // dismissed and the pause button replaces start and cancel.
                        dismissConfirmMsgDialog();
                        updateOperationBtn(Constant.EmrStatus.DOING);
                        updateCurrentStitchColor(stitchNum);
                    }
                });
            }

            @Override
            public void onCmdSend(final int currentCmd) {
                // Only toasts that a command left. The buttons and counters change when the
                // matching result, stitch or status callbacks arrive.
                if (currentCmd == EmTcpHelper.CMD.CMD_START) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SewControlActivity.this, "启动命令已发送,请等待...", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (currentCmd == EmTcpHelper.CMD.CMD_STOP) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SewControlActivity.this, "暂停命令已发送,请等待...", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (currentCmd == EmTcpHelper.CMD.CMD_QUIT) {
                    // Quitting clears the job: totals and counters reset to zero, and colorIndex
                    // returns to 0 so the next stitch report starts again at color 1.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvColorNumMax.setText("0");
                            tvStitchNumMax.setText("0");

                            colorIndex = 0;
                            tvColorNumValue.setText("0");
                            tvStitchNumValue.setText("0");
                        }
                    });
                }
            }

            @Override
            public void onResumeResult(final boolean isHad, final TcpResumeDto dto) {
                String str = dto == null ? "dto is null" : dto.toString();
                System.out.println(">>>>>> isSuccess: " + isHad + ", TcpResumeDto: " + str);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogHelper.dismiss();
                        // With no saved job, the bytes last reported by the page are uploaded if
                        // there are any. If isHad is true but dto is null, nothing is restored or
                        // sent.
                        if (!isHad || dto == null) {
                            if (!isHad && embByteList != null && embByteList.length > 0) {//没数据，发送上次编辑的dst文件
                                getDstByteSend(embByteList);
                            }
                            return;
                        }
                        System.out.println(">>>>>> emb file data length: " + (embByteList == null ? 0 : embByteList.length));
                        tvColorNumMax.setText(dto.colorNum + "");
                        tvStitchNumMax.setText(dto.totalStitch + "");

                        // Restores the machine's totals and color list, then takes the current
                        // color as the first entry at or above currentStitch - 1. For a list 99,
                        // 249, 399 and currentStitch 180, 179 exceeds 99 but not 249, so
                        // colorIndex becomes 2. If no entry qualifies, colorIndex keeps its
                        // previous value. Without a list, the color total is shown instead.
                        colorList = dto.colorList;
                        tvStitchNumValue.setText(dto.currentStitch + "");
                        if (null != colorList && colorList.size() > 0) {
                            for (int i = 0; i < colorList.size(); i++) {
                                if (dto.currentStitch - 1 <= colorList.get(i)) {
                                    colorIndex = i + 1;
                                    break;
                                }
                            }
                        } else {
                            colorIndex = dto.colorNum;
                        }
                        tvColorNumValue.setText(colorIndex + "");
                        updateOperationBtn(dto.embStatus);

                        //恢复缝纫机之前刺绣数据
                        isResume = true;
                        mFileBytes = dto.embData;
                        // Posted to the main-thread handler, so the encoding and bridge call run
                        // after this runnable returns.
                        handler.post(sendDSTByteRunnable);
                        Toast.makeText(SewControlActivity.this, "已恢复上次刺绣任务", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onStatusData(int type, String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Any status other than DOING is treated as stopped. FINISHED also sets
                        // the stitch value to the shown maximum and the color value to the list
                        // size.
                        if (type != Constant.EmrStatus.DOING) {
                            updateOperationBtn(Constant.EmrStatus.STOPPED);
                            if (!TextUtils.isEmpty(msg)) {
                                showConfirmMsgDialog(msg);
                            }

                            if (type == Constant.EmrStatus.FINISHED) {
                                tvStitchNumValue.setText(tvStitchNumMax.getText().toString());
                                if (null != colorList) {
                                    tvColorNumValue.setText(colorList.size() + "");
                                }
                            }
                        }
                    }
                });
            }
        });

        // Starts with the offline look until onConnect reports a link.
        connectDeviceUi(false);
        webSetting();
        String url = getIntent().getStringExtra("url");
        // An explicit url extra wins; otherwise the control page under the build's web root is
        // loaded. Finishing this load triggers the DST send.
        webviewDstPreview.loadUrl(TextUtils.isEmpty(url) ? BuildConfig.WEB_URL + Constant.WebPath.CONTROL : url);
        String dstPath = getIntent().getStringExtra("embroider_path");
        if (!TextUtils.isEmpty(dstPath)) {
            dstUri = Uri.parse(dstPath);
            System.out.println(">>>>> dstUri : " + dstUri);
        }
        // Seeds the device dialog with the stored last device. onStop and the cancel button clear
        // both again.
        DeviceListDialog.LastDevice = DeviceInfoManager.getInstance().getLastDeviceInfo();
    }

    /**
     * Shows the stitch count and advances colorIndex while one less than the stitch passes the end
     * of the current color. With a list 99, 249, 399: stitch 1 moves 0 to 1. Stitch 180 gives 179
     * > 99, so 2, and 179 ≤ 249 stops there. Stitch 400 gives 399 > 249, so 3, where the size
     * bound stops it.
     */
    private void updateCurrentStitchColor(int currentStitch) {
        tvStitchNumValue.setText(currentStitch + "");
        if (null != colorList) {
            currentStitch = currentStitch - 1;
            if (colorIndex == 0) {//第一次更新
                colorIndex = 1;
                tvColorNumValue.setText(colorIndex + "");
            } else if (colorIndex < colorList.size() && currentStitch > colorList.get(colorIndex - 1).intValue()) {
                colorIndex++;
                while (colorIndex < colorList.size() && currentStitch > colorList.get(colorIndex - 1).intValue()) {
                    colorIndex++;
                }
                tvColorNumValue.setText(colorIndex + "");
            }
        } else {
            // No color data, so 0 is shown rather than a stale index.
            colorIndex = 0;
            tvColorNumValue.setText("0");
        }
    }

    /**
     * Swaps the start/cancel row with the pause button. Other status values leave the buttons
     * alone, and the visibility checks make repeated calls with the same status do nothing.
     */
    private void updateOperationBtn(int type) {
        if (type == Constant.EmrStatus.DOING) {
            if (llOperation.getVisibility() == View.VISIBLE) {//启动，等待 命令执行
                llOperation.setVisibility(View.GONE);//隐藏启动，取消按钮
                btnPause.setVisibility(View.VISIBLE);//显示暂停按钮
            }
        } else if (type == Constant.EmrStatus.STOPPED) {//设置为启动，取消按钮
            if (btnPause.getVisibility() == View.VISIBLE) {
                llOperation.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkConnectDevice();
    }


    /**
     * Storage read permission that is needed before the page's file chooser can open the system
     * picker.
     */
    String[] PER_PICK_VIDEO = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * True from restoring a machine job in onResumeResult until the page's next updateDstFileInfo
     * reply, which then keeps the restored totals.
     */
    boolean isResume = false;
    /**
     * Mirrors the last state passed to connectDeviceUi.
     */
    boolean connectStatus = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked file, or null on cancel or missing data, goes back to the page's pending
        // chooser so the WebView is not left waiting.
        if (requestCode == Constant.ActReqCode.PICK_DST_FILE) {
            if (resultCode == RESULT_OK && data != null) {
                webFileChooserReturn(new Uri[]{data.getData()});
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.ActReqCode.SEW_CONTROL_SETTING) {//绣片设置页面返回，更新缝纫机状态
            if (webviewDstPreview != null) {
                webviewDstPreview.reload();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When permission was granted, isPickDstFileAllow itself calls pickDstFile, so only the
        // denied case needs handling here.
        if (requestCode == Constant.PerReqCode.PICK_DST_FILE && !isPickDstFileAllow()) {
            Toast.makeText(this, "选择DST文件失败，缺少权限!", Toast.LENGTH_SHORT).show();
            webFileChooserReturn(null);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen closes the machine link and forgets the last device, so coming back
        // goes through the offline path in onResume.
        super.onStop();
        Log.d(TAG, "onStop");
        if (emTcpHelper != null) {
            emTcpHelper.close();
        }
        DeviceListDialog.LastDevice = null;
        DeviceInfoManager.getInstance().deleteDeviceInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //连接成功/失败提示
    private void connectDeviceUi(boolean isConnected) {
        // The state is recorded first so checkConnectDevice sees it. The spans give the first four
        // characters the title color and the text from index 5 to the end blue or red. Index 4,
        // the separator, keeps the default color.
        connectStatus = isConnected;
        if (isConnected) {
            tvTitleActionbar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_circle_blue, 0, 0, 0);
            String content = "联机状态：已联机";
            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.tv_title)), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue)), 5, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTitleActionbar.setText(ssb);
        } else {
            tvTitleActionbar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_circle_red, 0, 0, 0);
            String content = "联机状态：未联机";
            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.tv_title)), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red)), 5, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTitleActionbar.setText(ssb);
        }
    }

    private void checkConnectDevice() {
        // Acts only while not connected. Wi-Fi being off, or an association that is not COMPLETED,
        // gets a toast. Otherwise, when the UI still shows offline, the search guide opens half a
        // second later.
        if (emTcpHelper != null && !emTcpHelper.isConnect()) {
            WifiManager mWifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            if (!mWifiManager.isWifiEnabled()) {
                Toast.makeText(this, "wifi未开启，请先开启wifi", Toast.LENGTH_SHORT).show();
            } else if (mWifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
                Toast.makeText(this, "Wi-Fi连接异常，请检查wifi连接状态", Toast.LENGTH_SHORT).show();
            } else if (!connectStatus) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showGuideFindDeviceDialog();
                    }
                }, 500);
            }
        }
    }

    /**
     * Assigned only in onCreate. The null checks elsewhere guard against calls made without it.
     */
    private EmTcpHelper emTcpHelper;
    GuideFindDeviceDialog guideFindDeviceDialog;

    private void showGuideFindDeviceDialog() {
        // Built once and reused. The isShowing check keeps repeated triggers, such as onResume
        // plus a title tap, from opening it twice.
        if (guideFindDeviceDialog == null) {
            guideFindDeviceDialog = new GuideFindDeviceDialog(this);
            guideFindDeviceDialog.setListener(new GuideFindDeviceDialog.OnButtonListener() {
                @Override
                public void confirm() {
                    showDeviceListDialog();
                    // showDeviceListDialog has just created the list dialog, so it is non-null
                    // when the delayed scan starts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceListDialog.startScanDevice();
                        }
                    }, 500);
                }
            });
        }
        if (!guideFindDeviceDialog.isShowing()) {
            guideFindDeviceDialog.show();
        }
    }

    private void webSetting() {
        WebSettings webSettings = webviewDstPreview.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);//是否允许执行js，默认为false
        webSettings.setDatabaseEnabled(true);//是否允许本地存储的，默认是false
        webSettings.setGeolocationEnabled(true);//是否使用内置的Geolocation定位API处于开启状态，默认值是false
        webSettings.setGeolocationDatabasePath(getApplicationContext().getDir("nsh_db", Context.MODE_PRIVATE).getPath());//设置定位的数据库路径
        webSettings.setDomStorageEnabled(true);//是否使用Javascript的DOM 存储API(localStorage and sessionStorage)
        webSettings.setSupportZoom(true);//是否支持缩放，默认为true
        webSettings.setBuiltInZoomControls(false);//设置是否开启WebView内置的缩放
        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式
        webSettings.setLoadWithOverviewMode(true);//和setUseWideViewPort(true)一起解决网页自适应问题
        webSettings.setLoadsImagesAutomatically(true);    //图片自动加载
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //https页面不加载http资源
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setDefaultTextEncodingName("UTF-8");
        //设置此属性，WebView可以通过"content://URL"访问 内容;
        webSettings.setAllowContentAccess(true);
        //设置此属性，WebView可以通过"file://URL" 访问 本地文件
        webSettings.setAllowFileAccess(true);
        //获取设备描述
        webSettings.setUserAgentString(BuildProperties.getDeviceInfo());

        // Image and video requests, and requests with no accept types, return false and are left
        // to the WebView. Any other type is treated as a DST pick. Returning true means
        // filePathCallback must be answered later, through onActivityResult, pickDstFile or the
        // permission result.
        webviewDstPreview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes.length > 0) {
                    if (acceptTypes[0].contains("image/*")) {
                        return false;
                    } else if (acceptTypes[0].contains("video/*")) {
                        return false;
                    } else {
                        uploadMessageAboveL = filePathCallback;
                        // When permission is already held, isPickDstFileAllow calls pickDstFile,
                        // which opens the picker or answers null. Otherwise permission is
                        // requested and onRequestPermissionsResult continues the flow.
                        if (!isPickDstFileAllow()) {
                            requestPickDstFile();
                        }
                        return true;
                    }
                } else {
                    return false;
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // The bridge client carries the callNative handler and the page-load hooks defined in
        // MyWebViewClient.
        webViewClient = new MyWebViewClient(webviewDstPreview);
        webViewClient.enableLogging();
        webviewDstPreview.setWebViewClient(webViewClient);
    }

    /**
     * The page calls callNative with a JSON method description. Its function name selects goBack,
     * updateDstFileInfo, or a -1 reply for anything else.
     */
    class MyWebViewClient extends WVJBWebViewClient {

        public MyWebViewClient(WebView webView) {
            super(webView);
            enableLogging();
            registerHandler("callNative", new WVJBHandler() {
                @Override
                public void request(Object data, WVJBResponseCallback callback) {
                    // An empty payload is answered with null at once and is never stored in
                    // mCallback.
                    String methodJson = data.toString();
                    if (TextUtils.isEmpty(methodJson)) {
                        callback.callback(null);
                        return;
                    }
                    // Kept so webJsCallback can answer this request; a newer request replaces it.
                    mCallback = callback;
                    String functionName = WVJSCallbackRequest.getFunctionName(methodJson);
                    if (TextUtils.equals(functionName, "goBack")) {
                        // finish only schedules closing, so the page still receives its success
                        // reply.
                        finish();
                        webJsCallback(new WVJSCallbackResponse<>(1, null));
                    } else if (TextUtils.equals(functionName, "updateDstFileInfo")) {
                        WVJSCallbackRequest<HUpdateDstFileInfoArgs> request = new WVJSCallbackRequest<>(methodJson, HUpdateDstFileInfoArgs.class);
                        // A page-side failure of -1 only shows a toast. Otherwise the data is
                        // stored only while the machine has not confirmed a file. During a resume,
                        // the machine's totals are kept and only the bytes are taken.
                        if (request.args != null && request.args.uploadDstSuccess == -1) {
                            Toast.makeText(SewControlActivity.this, R.string.dst_upload_failed, Toast.LENGTH_SHORT).show();
                        } else if (request.args != null && (emTcpHelper == null || !emTcpHelper.isConfirmed())) {//设备未确认文件时，保存用户编辑的刺绣数据
                            if (!isResume) {
                                tvColorNumMax.setText(request.args.colorCount + "");
                                tvStitchNumMax.setText(request.args.stitchesCount + "");
                                colorList = request.args.colorList;
                            }
                            // Cleared after one reply, so later edits update the totals again.
                            isResume = false;
                            embByteList = request.args.byteList;
                        }
                        // Both the toast path and the store path answer success to the page.
                        webJsCallback(new WVJSCallbackResponse<>(1, null));
                    } else {
                        webJsCallback(new WVJSCallbackResponse<>(-1, null));
                    }
                }
            });
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // Every load, including reloads, shows the progress dialog until onPageFinished.
            progressDialogHelper.show(SewControlActivity.this, null, true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialogHelper.dismiss();
            // Half a second after the page finishes, the DST file is read on a new thread, keeping
            // file reading and Base64 encoding off the main thread. sendDSTDataToH5 posts the
            // bridge call back to it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(sendDSTFileRunnable).start();//发送dst文件
                }
            }, 500);

        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            super.onLoadResource(webView, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // tel: links open the dialer instead of loading in the WebView; everything else
            // follows the bridge client's handling.
            if (webResourceRequest != null && webResourceRequest.getUrl().toString().startsWith("tel:")) {//拨打电话
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(webResourceRequest.getUrl());
                startActivity(intent);
                return true;//返回true，由应用程序处理
            }
            return super.shouldOverrideUrlLoading(webView, webResourceRequest);
        }
    }

    /**
     * Answers the stored callNative request once and drops it. A second call has no effect until
     * the page sends another request.
     */
    private void webJsCallback(WVJSCallbackResponse jsRes) {
        if (mCallback != null) {
            mCallback.callback(jsRes);
            mCallback = null;
        }
    }

    /**
     * Delivers the chooser result once and drops the callback, so later calls without a new
     * chooser do nothing.
     */
    private void webFileChooserReturn(Uri[] uris) {
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(uris);
            uploadMessageAboveL = null;
        }
    }

    /**
     * 选择dst图纸文件，读写权限
     */
    private boolean isPickDstFileAllow() {
        // With an empty list the checks are skipped. Returning true always calls pickDstFile as a
        // side effect, which both callers rely on.
        if (PER_PICK_VIDEO.length > 0) {
            for (String permission : PER_PICK_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        pickDstFile();
        return true;
    }

    private void requestPickDstFile() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_DST_FILE);
    }

    private void pickDstFile() {
        // Picking needs a connected machine that has not yet confirmed a file. Otherwise the
        // page's chooser is answered with null so it is released.
        if (emTcpHelper == null || !emTcpHelper.isConnect()) {
            Toast.makeText(this, R.string.send_dst_file_after_connect, Toast.LENGTH_SHORT).show();
            webFileChooserReturn(null);
        } else if (emTcpHelper.isConfirmed()) {
            Toast.makeText(this, R.string.send_dst_file_before_confirm, Toast.LENGTH_SHORT).show();
            webFileChooserReturn(null);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The result comes back in onActivityResult under PICK_DST_FILE.
            startActivityForResult(Intent.createChooser(intent, "选取文件"), Constant.ActReqCode.PICK_DST_FILE);
        }
    }

    /**
     * Selecting an entry connects by its ssid; success comes back through onConnect.
     */
    private DeviceListDialog.DialogCallback deviceListDialogCallback = new DeviceListDialog.DialogCallback() {
        @Override
        public void onSelect(String ssid) {
            if (emTcpHelper != null) {
                emTcpHelper.connect(ssid);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_back:
                onBackPressed();
                break;
            case R.id.ibtn_device_list:
                showDeviceListDialog();
                break;
            case R.id.btn_start:
                if (emTcpHelper == null || !emTcpHelper.isConfirmed()) {//1.设备是否接受指令 2.是否有上传文件
                    Toast.makeText(this, "请先联机", Toast.LENGTH_SHORT).show();
                } else {
                    // The running state is shown later by onStitchNumChange, not here.
                    emTcpHelper.sendStart();
                }
                break;
            case R.id.btn_cancel:
                if (emTcpHelper == null || !emTcpHelper.isConnect()) {//缝纫机未连接
                    Toast.makeText(this, "请先联机", Toast.LENGTH_SHORT).show();
                } else {
                    // Quitting also forgets the saved device.
                    emTcpHelper.sendQuit();
                    DeviceListDialog.LastDevice = null;
                    DeviceInfoManager.getInstance().deleteDeviceInfo();
                }
                // Runs whether or not a quit was sent, so cancel leaves the screen in both cases.
                onBackPressed();
                break;
            case R.id.btn_zoukuang:
                Toast.makeText(this, "暂未开放", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_wangge:
                Toast.makeText(this, "暂未开放", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_huigui:
                Toast.makeText(this, "暂未开放", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_jianxian:
                if (emTcpHelper == null || !emTcpHelper.isConfirmed()) {//1.设备是否接受指令 2.是否有上传文件
                    Toast.makeText(this, "请先联机并上传缝纫文件", Toast.LENGTH_SHORT).show();
                } else {
                    emTcpHelper.sendTrim();
                }
                break;
            case R.id.tv_setting://绣片设置
                if (emTcpHelper == null || !emTcpHelper.isConfirmed()) {//1.设备是否接受指令 2.是否有上传文件
                    Toast.makeText(this, "请先联机并上传缝纫文件", Toast.LENGTH_SHORT).show();
                } else {
                    SewControlSettingActivity.startSelfActivity(this, Constant.ActReqCode.SEW_CONTROL_SETTING);
                }
                break;
            case R.id.btn_pause:
                if (emTcpHelper == null || !emTcpHelper.isConfirmed()) {//1.设备是否接受指令 2.是否有上传文件
                    Toast.makeText(this, "请先联机并上传缝纫文件", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog stays until the CMD_STOP result or a disconnect dismisses it.
                    progressDialogHelper.show(this, "", false);
                    System.out.println(">>>>>> pause");
                    emTcpHelper.sendStop();
                }
                break;
            case R.id.tv_title_actionbar:
                // Tapping the connection status reruns the connection check.
                checkConnectDevice();
                break;
            default:
                break;
        }

    }

    /**
     * Created once with the connect callback and reused after that.
     */
    private void showDeviceListDialog() {
        if (deviceListDialog == null) {
            deviceListDialog = new DeviceListDialog(this);
            deviceListDialog.setCallback(deviceListDialogCallback);
        }
        deviceListDialog.show();
    }

    /**
     * Each call builds a new dialog; only the latest is remembered for dismissal.
     */
    private void showConfirmMsgDialog(String msg) {
        NormalDialog dialog = new NormalDialog(this);
        dialog.setMessage(msg).show();
        confirmDialog = dialog.getDialog();
    }

    private void dismissConfirmMsgDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Pattern bytes from the page's last stored updateDstFileInfo, one Integer per byte.
     * onResumeResult uploads them when the machine has no job.
     */
    private Integer[] embByteList;
    // 发送dst文件的Runnable
    private Runnable sendDSTFileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Context context = getApplicationContext();
                byte[] bytes = UriUtils.readUriToBytes(context, dstUri);// 读取文件为字节数组
                String base64String = Base64.encodeToString(bytes, Base64.NO_WRAP);// 转换为Base64字符串
                String fileName = UriUtils.getFileNameFromUri(dstUri);

                sendDSTDataToH5(fileName, base64String);
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "文件读取失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    /**
     * The machine's file from a restored job. It is sent to the page once and then cleared.
     */
    public byte[] mFileBytes;
    private Runnable sendDSTByteRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on the main thread through handler.post. The null check makes a repeated
                // post do nothing.
                if (mFileBytes == null) {
                    return;
                }
                String base64String = Base64.encodeToString(mFileBytes, Base64.NO_WRAP);// 转换为Base64字符串
                System.out.println(">>>>>> mFileBytes length: " + mFileBytes.length);
                sendDSTDataToH5("previousFile.dst", base64String);
                mFileBytes = null;
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "文件读取失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Wraps the name and Base64 content as JSON under the sendDSTFile function and posts the
     * callWeb bridge call to the UI thread, since WebView calls must run there. No reply callback
     * is passed. A JSONException reaches the caller's catch.
     */
    private void sendDSTDataToH5(String fileName, String fileBase64) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fileName", fileName);
        json.put("fileBase64", fileBase64);
        final WVJSCallbackRequest<String> request = new WVJSCallbackRequest<>("sendDSTFile", json.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webViewClient.callHandler("callWeb", request, null);
            }
        });
    }

    /**
     * Converts the Integers to raw bytes, keeping the low eight bits of each, so 200 becomes -56.
     * The upload starts only on a connected machine without a confirmed file. The progress dialog
     * is dismissed here on each early exit, and otherwise by the upload results in onCmdResult or
     * by a disconnect.
     */
    private void getDstByteSend(Integer[] byteList) {
        progressDialogHelper.show(this, "文件解析传输中...", false);
        if (byteList != null && byteList.length > 0) {
            int size = byteList.length;
            byte[] dstData = new byte[size];
            for (int i = 0; i < byteList.length; i++) {
                dstData[i] = byteList[i].byteValue();
            }

            Log.d("getDstBytesSend", "dataLength=" + size);
            if (emTcpHelper == null || !emTcpHelper.isConnect()) {
                progressDialogHelper.dismiss();
                Toast.makeText(this, R.string.send_dst_file_after_connect, Toast.LENGTH_SHORT).show();
            } else if (emTcpHelper.isConfirmed()) {
                progressDialogHelper.dismiss();
                Toast.makeText(this, R.string.send_dst_file_before_confirm, Toast.LENGTH_SHORT).show();
            } else {
                emTcpHelper.sendFileInit(dstData);
            }
        } else {
            Toast.makeText(this, R.string.dst_upload_failed, Toast.LENGTH_SHORT).show();
            progressDialogHelper.dismiss();
        }
    }
}
