/*
 * Checks NotificationsUtils against Robolectric's notification manager and activity shadows, and
 * the PushEventHelper singleton through its listeners. Posting a notice creates its channel on
 * demand and points the notice at WebActivity. The settings helpers are checked only by the action
 * of the intent each one starts.
 */
package cn.com.zenvifen.nsh.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import cn.com.zenvifen.nsh.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The notice helpers and the push listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsUtilsTest {

    @Test
    public void commonNoticeCreatesItsChannelAndOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager system = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager manager = shadowOf(system);
        // Posting on the default channel creates that channel first, with its display name, and
        // then posts notice id 3 on it.
        NotificationsUtils.showCommonNotice(app, NotificationsUtils.DEFAULT_NOTICE_CHANNEL_ID, 3, "新消息");
        assertEquals("默认消息", manager.getNotificationChannels().get(0).getName().toString());
        Notification notice = manager.getNotification(3);
        assertEquals(NotificationsUtils.DEFAULT_NOTICE_CHANNEL_ID, notice.getChannelId());
        assertEquals("新消息", notice.extras.getString(Notification.EXTRA_TEXT));
        // The pending intent wraps an intent for WebActivity, so tapping the notice opens the app.
        assertEquals(WebActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // an unknown channel gets no channel, so the system drops its notice; empty text posts nothing
        NotificationsUtils.showCommonNotice(app, "unknown", 4, "新消息");
        assertNull(system.getNotificationChannel("unknown"));
        // Empty text posts nothing and also creates no channel for the new-task id, so only the
        // default channel exists.
        NotificationsUtils.showCommonNotice(app, NotificationsUtils.NEW_TASK_CHANNEL_ID, 5, "");
        assertNull(manager.getNotification(5));
        assertEquals(1, manager.getNotificationChannels().size());
    }

    @Test
    public void settingsHelpersOpenTheirScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        NotificationsUtils.openNotificationSetting(activity);
        // Each helper starts exactly one activity; the sound helper uses the same action as the
        // notification settings, and nothing further is queued afterwards.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadow.getNextStartedActivity().getAction());
        NotificationsUtils.toPermissionSetting(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        NotificationsUtils.setNoticeSounds(activity);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void pushMessageReachesAddedListenersOnly() {
        final List<String> got = new ArrayList<>();
        // Both listeners write to one list, so the order and prefix show which of them got the
        // message.
        PushEventHelper.PushEventListener kept = msg -> got.add("kept " + msg);
        PushEventHelper.PushEventListener removed = msg -> got.add("removed " + msg);
        PushEventHelper.getInstance().addPushEventListener(kept);
        PushEventHelper.getInstance().addPushEventListener(removed);
        // The removed listener must get nothing when the message is sent.
        PushEventHelper.getInstance().removePushEventListener(removed);
        PushEventHelper.getInstance().sendPushMsg("m1");
        // The kept listener is removed too, because the helper is a singleton that outlives this
        // test.
        PushEventHelper.getInstance().removePushEventListener(kept);
        assertEquals("[kept m1]", got.toString());
    }
}
