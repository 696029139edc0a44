/*
 * Singleton around the Getui PushManager. register starts the SDK with the application context and
 * caches the client id it reports. getPushModel wraps that id, or an empty string when none has
 * been stored, with the push way GE_TUI. isGetTui and isNoticeSoundSet are read-only checks built
 * on getPushModel and on the API level. setGtClientId is public, so the cached id can also be
 * replaced after registration.
 */
package cn.com.zenvifen.nsh.sdk.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import cn.com.zenvifen.nsh.Constant;
import cn.com.zenvifen.nsh.model.PushModel;

import com.igexin.sdk.PushManager;

import java.util.List;

/**
 * 推送sdk工具类
 */
public class PushHelper {

    private static final String TAG = "PushHelper";
    private static final String PUSH_ID_SPLIT = ",";
    /**
     * Stays null until register keeps the client id; until then getPushModel reports an empty id.
     */
    private String gtClientId = null;

    private static volatile PushHelper instance = null;

    private PushHelper() {
    }

    /**
     * Uses the same double-checked locking on a volatile field as PushEventHelper, so all callers
     * share one cached client id.
     */
    public static PushHelper getInstance() {
        if (instance == null) {
            synchronized (PushHelper.class) {
                if (instance == null) {
                    instance = new PushHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the Getui SDK with the application context and keeps the client id it gives.
     */
    public void register(Context context) {
        PushManager.getInstance().initialize(context.getApplicationContext());
        setGtClientId(PushManager.getInstance().getClientid(context));
    }

    public PushModel getPushModel(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the empty id.
        if (!TextUtils.isEmpty(gtClientId)) {
            return new PushModel(gtClientId, Constant.PushWay.GE_TUI);
        }
        return new PushModel("", Constant.PushWay.GE_TUI);//默认个推，防止推送失败
    }


    public boolean isGetTui(Context context) {
        PushModel pushModel = getPushModel(context);
        // getPushModel sets GE_TUI in both of its branches, so this returns true unless that
        // constant is null.
        return pushModel.getPushWay() != null && pushModel.getPushWay().equals(Constant.PushWay.GE_TUI);
    }

    public boolean isNoticeSoundSet(Context context) {
        // Depends only on the API level, and is true from API 26, where sound is set per channel
        // as NotificationsUtils.createNoticeChannel does.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }


    public void setGtClientId(String gtClientId) {
        this.gtClientId = gtClientId;
    }

    private void getHwToken(Context context) {

    }

    private boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getApplicationInfo().processName;
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static void appInitNoticeChannel(Context context) {
        if (TextUtils.equals(Build.MANUFACTURER, "HUAWEI")) {
        }
    }
}
