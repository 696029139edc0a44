/*
 * Drives SewControlActivity the way a user would, against an EmbroideryMachine server that each
 * test starts on the loopback address with fresh state. Wifi is faked through the shadow
 * WifiManager, and the main looper's clock is moved on by hand so that delayed dialogs and toasts
 * appear. The pattern is handed to the screen through its preview page's native call, and after
 * that every check goes through dialogs, toasts and the screen's counters. Each test must open the
 * screen through open(), so tearDown can take down the same controller before it stops the
 * machine.
 */
package cn.com.zenvifen.nsh.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.Page;
import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.manager.DeviceInfoManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import machine.EmbroideryMachine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Machine control as a user drives it, against the machine stand-in on 127.0.0.1: wifi checks,
 * guide, scan, connect, upload or resume, start, stops, pause, trim, cancel, refusals, busy machines.
 */
@RunWith(RobolectricTestRunner.class)
public class SewControlActivityTest {

    // three colours of 200, 100 and 50 stitches: colour ends 199, 299, 349
    private static final byte[] DST = dst(200, 100, 50);
    /**
     * This is the text of the dialog shown when the machine stops at a colour change; message() is
     * compared with it.
     */
    private static final String CHANGE_COLOUR = "换色停车，请换色后使用机器启动";

    /**
     * A new machine is made for each test, so commands, probes and the stored job start empty.
     */
    private final EmbroideryMachine machine = new EmbroideryMachine();
    /**
     * Kept so tearDown can destroy the last screen opened, which closes its connection before the
     * machine stops.
     */
    private ActivityController<SewControlActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Scans are sent to the build's scan address, so they reach this machine only if that
        // address is on the loopback network.
        assertTrue(BuildConfig.SCAN_ADDRESS.startsWith("127."));
        // The name given here is the one the device row must show.
        machine.start("EM-Test");
        // By default wifi is on and connected; the first test switches these states to reach each
        // warning.
        wifi(true, SupplicantState.COMPLETED);
    }

    @After
    public void tearDown() {
        // The screen goes first, so its socket closes before the machine's server does.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        machine.stop();
    }

    @Test
    public void wifiChecksOpenTheGuideAndCommandsWaitForAConnection() {
        // With wifi off, opening the screen only shows the warning toast.
        wifi(false, SupplicantState.COMPLETED);
        SewControlActivity activity = open();
        assertEquals("wifi未开启，请先开启wifi", ShadowToast.getTextOfLatestToast());

        // A tap on the title runs the wifi check again; a link still scanning counts as a failed
        // connection.
        wifi(true, SupplicantState.SCANNING);
        activity.findViewById(R.id.tv_title_actionbar).performClick();
        assertEquals("Wi-Fi连接异常，请检查wifi连接状态", ShadowToast.getTextOfLatestToast());

        wifi(true, SupplicantState.COMPLETED);
        activity.findViewById(R.id.tv_title_actionbar).performClick();
        // The guide dialog is posted with a 500 ms delay: at 400 ms it is not shown, and 100 ms
        // later it is.
        idleFor(400);
        assertNull(dialogWith(R.id.dialog_guide_find_device__confirm));
        idleFor(100);
        assertNotNull(dialogWith(R.id.dialog_guide_find_device__confirm));

        // With no machine connected, start is refused; trim is refused too, and its toast asks for
        // a file as well.
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("请先联机", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tv_jianxian).performClick();
        assertEquals("请先联机并上传缝纫文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanConnectUploadSewPauseResumeAndCancel() throws Exception {
        SewControlActivity activity = open();
        // Page wraps the preview's WebView, so the test can call into the screen as the web page
        // would; a retcode of 1 means the pattern was taken.
        Page page = new Page(activity.findViewById(R.id.webview_dst_preview));
        page.callNative("updateDstFileInfo", pattern());
        assertEquals(1, page.lastAnswer().getInt("retcode"));

        // the scan runs its nine probes; the machine answers each and shows once
        Dialog list = guideToDeviceList();
        View scan = list.findViewById(R.id.dialog_device_list__scan);
        // The scan button shows again when the scan ends; by then the machine has answered all
        // nine probes and is listed only once.
        Page.waitFor(() -> scan.getVisibility() == View.VISIBLE);
        assertEquals(9, machine.probes.get());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.dialog_device_list__recycler_view)).getAdapter().getItemCount());
        View row = row(list, "空闲");
        assertEquals("EM-Test", text(row, R.id.item_device__device_name));
        row.findViewById(R.id.item_device__connect).performClick();
        // The connect tap succeeds once the title reports that the machine is online.
        Page.waitFor(() -> text(activity, R.id.tv_title_actionbar).contains("已联机"));

        // no unfinished job: the page's pattern goes up; the last step comes 3 s later
        awaitAdvancing(() -> ShadowToast.showedToast(activity.getString(R.string.dst_upload_success)));
        assertArrayEquals(DST, machine.job());
        // Counts right after the upload: stitch 0 of 350, colour 1 of 3.
        assertCounts(activity, "0", "350", "1", "3");

        activity.findViewById(R.id.tv_jianxian).performClick();
        // The trim tap is checked by the command code it sends, as the machine has logged it.
        Page.waitFor(() -> machine.commands.contains(0x06));

        // Pause is shown only while sewing; pausing opens a wait dialog and brings the operation
        // buttons back.
        activity.findViewById(R.id.btn_start).performClick();
        Page.waitFor(() -> shown(activity, R.id.btn_pause));
        activity.findViewById(R.id.btn_pause).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        Page.waitFor(() -> shown(activity, R.id.ll_operation) && !shown(activity, R.id.btn_pause));
        // The pause lands inside the first colour, which ends at stitch 200, and the machine has
        // stopped sewing.
        int paused = machine.stitchesDone();
        assertTrue(paused > 0 && paused < 200 && !machine.isSewing());
        // the machine's answer does not cancel the stop: its wait dialog closes 5 s after pause
        awaitAdvancing(() -> !wait.isShowing());

        // leaving closes the connection; the machine keeps the job, and a new visit resumes it
        controller.pause().stop().destroy();
        SewControlActivity again = open();
        page = new Page(again.findViewById(R.id.webview_dst_preview));
        row(guideToDeviceList(), "空闲").findViewById(R.id.item_device__connect).performClick();
        // On reconnect the machine already holds a job, so it is resumed instead of uploaded:
        // counts pick up at the paused stitch.
        Page.waitFor(() -> ShadowToast.showedToast("已恢复上次刺绣任务"));
        assertCounts(again, paused + "", "350", "1", "3");
        assertTrue(shown(again, R.id.ll_operation));
        // The resumed file is pushed back to the page through sendDSTFile, base64-encoded, so the
        // preview shows the same pattern.
        JSONObject call = page.lastCallWeb();
        assertEquals("sendDSTFile", call.getString("functionName"));
        JSONObject file = new JSONObject(call.getString("args"));
        assertArrayEquals(DST, Base64.decode(file.getString("fileBase64"), Base64.DEFAULT));

        // each colour change stops the machine until it is started again
        for (String[] stop : new String[][]{{"200", "1"}, {"300", "2"}}) {
            again.findViewById(R.id.btn_start).performClick();
            Page.waitFor(() -> text(again, R.id.tv_stitch_num_value).equals(stop[0]) && CHANGE_COLOUR.equals(message()));
            assertEquals(stop[1], text(again, R.id.tv_color_num_value));
            dialogWith(R.id.dialog_normal__confirm).findViewById(R.id.dialog_normal__confirm).performClick();
        }
        // The last start runs to the end: 350 of 350 stitches, colour 3 of 3.
        again.findViewById(R.id.btn_start).performClick();
        Page.waitFor(() -> "完成刺绣".equals(message()));
        assertCounts(again, "350", "350", "3", "3");

        // Cancel sends its command, forgets the last device and finishes the screen.
        again.findViewById(R.id.btn_cancel).performClick();
        Page.waitFor(() -> machine.commands.contains(0x10));
        assertNull(DeviceInfoManager.getInstance().getLastDeviceInfo());
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusedUploadAndBusyMachines() throws Exception {
        // The limit is one byte below the file's size (1571 bytes, so 1570), so the machine
        // refuses the upload and stores no job.
        machine.maxFileLength = DST.length - 1;
        SewControlActivity activity = open();
        new Page(activity.findViewById(R.id.webview_dst_preview)).callNative("updateDstFileInfo", pattern());
        row(guideToDeviceList(), "空闲").findViewById(R.id.item_device__connect).performClick();
        Page.waitFor(() -> "上传文件失败，尺寸超出许可".equals(message()));
        assertNull(machine.job());

        // once the machine takes the file, it sews slowly
        machine.maxFileLength = 64 * 1024;
        machine.stitchMillis = 50;
        row(rescan(activity), "空闲").findViewById(R.id.item_device__connect).performClick();
        awaitAdvancing(() -> ShadowToast.showedToast(activity.getString(R.string.dst_upload_success)));
        activity.findViewById(R.id.btn_start).performClick();
        Page.waitFor(() -> shown(activity, R.id.btn_pause));

        // a busy machine is taken back when it was the last used one, and its progress follows
        View busy = row(rescan(activity), "忙");
        assertTrue(busy.findViewById(R.id.item_device__last).isShown() && busy.findViewById(R.id.item_device__connect).isShown());
        busy.findViewById(R.id.item_device__connect).performClick();
        Page.waitFor(() -> ShadowToast.showedToast("已恢复上次刺绣任务"));
        // After the resume, the stitch counter keeps rising above the value it showed first.
        int resumed = Integer.parseInt(text(activity, R.id.tv_stitch_num_value));
        Page.waitFor(() -> Integer.parseInt(text(activity, R.id.tv_stitch_num_value)) > resumed);

        // leaving forgets the machine, which sews on: now it is busy for this phone
        controller.pause().stop().destroy();
        SewControlActivity other = open();
        Dialog list = guideToDeviceList();
        View stale = row(list, "忙");
        stale.findViewById(R.id.item_device__connect).performClick();
        assertEquals("该设备正在工作，请更换其他设备", ShadowToast.getTextOfLatestToast());
        assertTrue(text(other, R.id.tv_title_actionbar).contains("未联机"));

        // a rescan empties the list: a row still on screen answers no tap until machines reply
        machine.stop();
        list.cancel();
        rescan(other);
        stale.findViewById(R.id.item_device__connect).performClick();
        assertTrue(text(other, R.id.tv_title_actionbar).contains("未联机"));
        list.cancel();
        // Runs any work still queued before tearDown destroys the screen.
        Page.idle();
    }

    private SewControlActivity open() {
        // The controller is stored so the test, and tearDown, can take this screen down later.
        controller = Robolectric.buildActivity(SewControlActivity.class).setup();
        return controller.get();
    }

    /** The guide opens 500 ms after the screen shows; its confirm opens the list and scans 500 ms later. */
    private static Dialog guideToDeviceList() {
        // Each wait moves the main looper's clock past the 500 ms delay before looking for the
        // dialog.
        idleFor(500);
        dialogWith(R.id.dialog_guide_find_device__confirm).findViewById(R.id.dialog_guide_find_device__confirm).performClick();
        idleFor(500);
        return dialogWith(R.id.dialog_device_list__recycler_view);
    }

    private static Dialog rescan(SewControlActivity activity) {
        // The toolbar button opens the device list; the scan button then starts a new scan in the
        // same dialog.
        activity.findViewById(R.id.ibtn_device_list).performClick();
        Dialog list = dialogWith(R.id.dialog_device_list__recycler_view);
        list.findViewById(R.id.dialog_device_list__scan).performClick();
        return list;
    }

    private static View row(Dialog list, String status) throws Exception {
        RecyclerView recyclerView = list.findViewById(R.id.dialog_device_list__recycler_view);
        // a row laid out again after the rescan: a stale one has no position and answers no tap
        Page.waitFor(() -> recyclerView.getChildCount() > 0 && recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) == 0
                && status.equals(text(recyclerView.getChildAt(0), R.id.item_device__status)));
        // Only the first row is returned, since each test expects one machine in the list.
        return recyclerView.getChildAt(0);
    }

    private static void assertCounts(SewControlActivity activity, String stitch, String stitchMax, String colour, String colourMax) {
        // All four counters are compared as one list, so a failure shows them all at once.
        assertEquals(Arrays.asList(stitch, stitchMax, colour, colourMax), Arrays.asList(
                text(activity, R.id.tv_stitch_num_value), text(activity, R.id.tv_stitch_num_max),
                text(activity, R.id.tv_color_num_value), text(activity, R.id.tv_color_num_max)));
    }

    private static void wifi(boolean enabled, SupplicantState state) {
        // Both the wifi switch and the supplicant state of the reported connection are set,
        // because the screen checks them separately.
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** The latest dialog on screen that holds the view. */
    private static Dialog dialogWith(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog backwards, skipping any that have closed, so an older
        // dialog holding the same view is not returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static String message() {
        Dialog dialog = dialogWith(R.id.dialog_normal__message);
        // Gives null while no message dialog is open, so waits on it can compare safely with
        // equals.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_normal__message)).getText().toString();
    }

    private static String text(View parent, int id) {
        // Used for views inside dialogs and list rows.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(SewControlActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(SewControlActivity activity, int id) {
        // Checks only this view's own visibility, not whether its parents are shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idleFor(long millis) {
        // Runs every main-looper task that falls due within this much fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The same, moving the clock on for delayed steps. */
    private static void awaitAdvancing(Callable<Boolean> condition) throws Exception {
        // Each check first moves the clock on 100 ms, so steps posted seconds ahead, such as the 3
        // s upload toast or the 5 s wait dialog, come due.
        Page.waitFor(() -> {
            idleFor(100);
            return condition.call();
        });
    }

    private static String pattern() throws Exception {
        // The bytes are put as signed Java bytes, so 0xC3 goes in as -61.
        JSONArray bytes = new JSONArray();
        for (byte b : DST) {
            bytes.put(b);
        }
        // The colour list holds the last stitch index of each colour: 200-1 = 199, 300-1 = 299,
        // 350-1 = 349.
        return new JSONObject().put("uploadDstSuccess", 1).put("byteList", bytes).put("stitchesCount", 350)
                .put("colorCount", 3).put("colorList", new JSONArray(Arrays.asList(199, 299, 349))).toString();
    }

    /** A DST: 512-byte header, then 3-byte records: stitches, a colour change between colours, the end. */
    private static byte[] dst(int... colours) {
        // For dst(200, 100, 50): 512 header bytes + (350 stitches + 2 colour changes + 1 end) × 3
        // = 1571 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[512];
        // The header is filled with spaces, not left at zero.
        Arrays.fill(header, (byte) ' ');
        out.write(header, 0, header.length);
        for (int c = 0; c < colours.length; c++) {
            // A colour change goes only between colours, so n colours give n - 1 changes.
            if (c > 0) {
                out.write(new byte[]{0, 0, (byte) 0xC3}, 0, 3);
            }
            for (int i = 0; i < colours[c]; i++) {
                out.write(new byte[]{1, 1, 0x03}, 0, 3);
            }
        }
        // Every file ends with a single end record.
        out.write(new byte[]{0, 0, (byte) 0xF3}, 0, 3);
        return out.toByteArray();
    }
}
