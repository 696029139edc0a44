/*
 * Opens system settings screens for notifications, app details and sound, and falls back to
 * broader settings pages when a launch throws. It also creates, deletes and posts notifications on
 * three fixed channels. showCommonNotice maps a channel id to a raw sound name and calls
 * createNoticeChannel to register the channel on API 26 and above. It then builds a big-text
 * notification whose tap opens WebActivity. findUri turns a raw resource name into an
 * android.resource Uri, or null when none is found, and is used both for channel sounds and for
 * the builder's sound. The id, name and sound constants must stay in step across both switch
 * statements.
 */
package cn.com.zenvifen.nsh.sdk.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.activity.WebActivity;

public class NotificationsUtils {

    private static final String TAG = "NotificationsUtils";

    /**
     * 检查用户是否主动关闭通知
     *
     * @param context App的上下文引用
     * @return true=已开启， false=已关闭
     */
    public static boolean isNotificationEnabled(Context context) {
        // Wraps the application context in the compat manager and reports its
        // notifications-enabled flag.
        NotificationManagerCompat notification = NotificationManagerCompat.from(context.getApplicationContext());
        return notification.areNotificationsEnabled();
    }

    /**
     * 打开通知开关
     */
    public static void openNotificationSetting(Activity activity) {

        // On API 26 and above, this branch opens the app's notification settings with no try, so
        // an exception from this launch reaches the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0手机以上
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
            activity.startActivity(intent);
        } else {
            try {
                //5.0以上到8.0以下
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);

                //5.0以下(包括5.0)
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                //其它
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        }
    }

    /**
     * 跳转到有权限的设置页面
     */
    public static void toPermissionSetting(Activity activity) {
        // Up to API 22 this goes straight to the general settings screen. Newer versions try the
        // app details page first and drop to general settings if that launch throws.
        // toSystemConfig catches its own failure, so exceptions from these launches do not reach
        // the caller.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            toSystemConfig(activity);
        } else {
            try {
                toApplicationInfo(activity);
            } catch (Exception e) {
                e.printStackTrace();
                toSystemConfig(activity);
            }
        }
    }

    /**
     * 通知设置页面设置通知声音
     *
     * @param activity
     */
    public static void setNoticeSounds(Activity activity) {
        // Tries up to three screens, moving on only when a step does not complete. On API 26 and
        // above it opens the app's notification settings and returns. Otherwise, or if that launch
        // throws, it opens the sound settings, then the general settings. A toast is shown only
        // when every launch has thrown.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                activity.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_SOUND_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            } catch (Exception e1) {
                e1.printStackTrace();

                Toast.makeText(activity, "暂不支持修改音频资源", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * android 6.0以上跳转设置页面
     *
     * @param activity
     */
    private static void toApplicationInfo(Activity activity) {
        // Lets exceptions escape so that toPermissionSetting can catch them and fall back to
        // toSystemConfig.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * android 6.0以下跳转设置页面
     *
     * @param activity
     */
    private static void toSystemConfig(Activity activity) {
        // Catches the failure because it is the last fallback in toPermissionSetting, with no
        // further step to try.
        try {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 普通通道 —— 新任务消息
     */
    public static final String NEW_TASK_CHANNEL_ID = "new_task_notice";

    /**
     * 普通通道 —— 默认消息
     */
    public static final String DEFAULT_NOTICE_CHANNEL_ID = "default_notice";

    /**
     * 高级通道 —— 来车消息
     */
    public static final String CAR_COME_CHANNEL_ID = "task_notice";

    /**
     * 新任务通道名
     */
    private static final String NEW_TASK_CHANNEL_NAME = "新任务消息";

    /**
     * 新任务通道铃声
     */
    private static final String NEW_TASK_SOUND_URI_NAME = "new_task";


    /**
     * 默认消息通道名
     */
    private static final String DEFAULT_NOTICE_CHANNEL_NAME = "默认消息";

    /**
     * 默认消息通道铃声
     */
    private static final String DEFAULT_NOTICE_SOUND_URI_NAME = "default_notice";

    /**
     * 来车通道名
     */
    private static final String CAR_COME_CHANNEL_NAME = "来车消息";

    /**
     * 来车通道铃声
     */
    private static final String CAR_COME_SOUND_URI_NAME = "warn_ring";

    /**
     * 根据channelId创建通道（8.0上创建）
     *
     * @param context   上下文引用
     * @param channelId 需要创建的通道id
     */
    public static void createNoticeChannel(Context context, String channelId) {
        //需要创建的通道名
        String needCreateChannelName = null;

        //需要创建的通道默认通知铃声名
        String needCreateChannelSoundUriName = null;
        // A switch on a String throws NullPointerException when channelId is null. Ids other than
        // the three constants match no case and leave both names null.
        switch (channelId) {
            case NEW_TASK_CHANNEL_ID: {
                //新任务消息铃声
                needCreateChannelName = NEW_TASK_CHANNEL_NAME;
                needCreateChannelSoundUriName = NEW_TASK_SOUND_URI_NAME;
                break;
            }
            case DEFAULT_NOTICE_CHANNEL_ID: {
                //默认消息铃声
                needCreateChannelName = DEFAULT_NOTICE_CHANNEL_NAME;
                needCreateChannelSoundUriName = DEFAULT_NOTICE_SOUND_URI_NAME;
                break;
            }
            case CAR_COME_CHANNEL_ID: {
                //来车消息铃声
                needCreateChannelName = CAR_COME_CHANNEL_NAME;
                needCreateChannelSoundUriName = CAR_COME_SOUND_URI_NAME;
                break;
            }
        }
        // For example, "default_notice" gives DEFAULT_NOTICE_CHANNEL_NAME and the sound
        // "default_notice", while an id such as "other" stops here and creates nothing.
        if (TextUtils.isEmpty(needCreateChannelName) || TextUtils.isEmpty(needCreateChannelSoundUriName)) {
            //未知的通道id
            return;
        }
        // Hands off to the four-argument overload, which does the work only on API 26 and above.
        createNoticeChannel(context, channelId, needCreateChannelName, needCreateChannelSoundUriName);
    }


    /**
     * 根据id、名称创建通知通道
     *
     * @param context           App的上下文引用
     * @param channelID         通道ID
     * @param channelName       通道名
     * @param channelSoundName  通道声音名
     */
    public static void createNoticeChannel(Context context, String channelID, String channelName,
                                           String channelSoundName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 26 nothing is created; the notification builder's own sound and defaults apply
        // instead. Android keeps the user-editable settings of a channel that already exists,
        // including its sound. Changing the sound for an existing id therefore has no effect until
        // that channel is deleted through deleteNoticeChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new
                    NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            // The channel uses high importance, Do Not Disturb bypass, lights, vibration and full
            // content on the lock screen.
            notificationChannel.setBypassDnd(true);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // When the raw resource is missing, findUri returns null, and a channel with a null
            // sound plays no sound.
            notificationChannel.setSound(findUri(context, channelSoundName), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * 通过通知id删除通知通道
     *
     * @param context       App的上下文引用
     * @param needDeleteID  待删除通道ID
     */
    public static void deleteNoticeChannel(Context context, String needDeleteID) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Deletes the channel only when it exists, so an unknown id is skipped. Below API 26
            // the method does nothing.
            if (notificationManager.getNotificationChannel(needDeleteID) != null) {
                notificationManager.deleteNotificationChannel(needDeleteID);
            }
        }
    }


    /**
     * Returns without posting when content or channelId is null or empty. noticeId goes to notify,
     * so posting again with the same id replaces the earlier notification instead of adding
     * another.
     */
    public static void showCommonNotice(Context context,
                                        String channelId,
                                        int noticeId,
                                        String content) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(channelId)) {
            return;
        }
        String soundName = null;
        // Mirrors the sound choice in createNoticeChannel. For an unknown id soundName stays null
        // and no channel is created, yet the notification is still built and posted on that id.
        switch (channelId) {
            case CAR_COME_CHANNEL_ID: {
                soundName = CAR_COME_SOUND_URI_NAME;
                break;
            }
            case DEFAULT_NOTICE_CHANNEL_ID: {
                //默认消息铃声
                soundName = DEFAULT_NOTICE_SOUND_URI_NAME;
                break;
            }
            case NEW_TASK_CHANNEL_ID: {
                //新任务消息铃声
                soundName = NEW_TASK_SOUND_URI_NAME;
                break;
            }
        }
        // Creates the channel before posting, because on API 26 and above a notification on a
        // channel that was never created is not shown.
        createNoticeChannel(context, channelId);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A launcher MAIN intent aimed at WebActivity, with CLEAR_TOP and RESET_TASK_IF_NEEDED,
        // brings the app forward at that screen when the notification is tapped.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.setComponent(new ComponentName(context, WebActivity.class));
        //点击通知时打开应用界面
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent. The intent carries no extras, so every tap behaves the same.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name is used as both the normal and the expanded title. The content text is also
        // the ticker.
        String tickerTxt = context.getString(R.string.app_name);

        NotificationCompat.BigTextStyle builderStyle = new NotificationCompat.BigTextStyle();
        builderStyle.bigText(content);
        builderStyle.setBigContentTitle(tickerTxt);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // setDefaults and setSound act only below API 26; on newer versions the channel's settings
        // decide sound, lights and vibration.
        builder.setContentTitle(tickerTxt)
                .setContentIntent(pendingIntent)
                .setContentText(content)
                .setStyle(builderStyle)
                .setNumber(20)
                .setContentText(content)
                .setTicker(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(findUri(context, soundName))
        ;
        // FLAG_AUTO_CANCEL is added to the built notification, so it is removed when tapped.
        Notification notification = builder.build();
        //点击后自动取消
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        // The manager is checked for null before notify.
        if (notificationManager != null) {
            notificationManager.notify(noticeId, notification);
        }
    }


    /**
     * 根据声音资源名称获取通知声音的Uri
     *
     * @param context
     * @param name
     * @return
     */
    private static Uri findUri(Context context, String name) {
        // getIdentifier returns 0 when no raw resource has this name, and the method then returns
        // null. The catch covers any other failure, such as a null name, which also ends in null.
        try {
            int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            if (id != 0) {
                String uriStr = "android.resource://" + context.getPackageName() + "/raw/" + name;
                Uri uri = Uri.parse(uriStr);
                Log.d(TAG, "found sound uri:" + uri);
                return uri;
            }
            Log.w(TAG, "not sound susu:" + name);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

}
