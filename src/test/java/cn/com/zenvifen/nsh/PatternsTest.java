package cn.com.zenvifen.nsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cn.com.zenvifen.nsh.activity.PatternGalleryActivity;
import cn.com.zenvifen.nsh.activity.SewControlActivity;
import cn.com.zenvifen.nsh.activity.UploadPatternActivity;
import cn.com.zenvifen.nsh.activity.WebActivity;
import cn.com.zenvifen.nsh.data.DeviceInfo;
import cn.com.zenvifen.nsh.data.EmbroiderData;
import cn.com.zenvifen.nsh.manager.DeviceInfoManager;
import cn.com.zenvifen.nsh.manager.EmbroiderFileManager;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Saved patterns: the database, saveDst, downloadDstToGallery, the gallery with machine control,
 * and the app upgrade download.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternsTest {

    /**
     * Fixed bytes written as a pattern file and compared byte for byte with what the app saves or
     * sends.
     */
    private static final byte[] DST = {0x4c, 0x41, 0x3a, 0x00, (byte) 0xff, 0x1a};
    private static final byte[] PNG = {(byte) 0x89, 0x50, 0x4e, 0x47};

    /**
     * Set only by startServer, so it stays null in tests without downloads; tearDown checks for
     * that.
     */
    private MockWebServer server;
    /**
     * The WebActivity that openWebApp opened last; the upgrade tests read its external files
     * folder and the intents it started.
     */
    private WebActivity web;

    @Before
    public void setUp() {
        // Runs before any activity builds a content URI, so that URIs resolve against this test's
        // data folder.
        Page.forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void databaseKeepsPatternsAndLastDevice() {
        EmbroiderFileManager manager = EmbroiderFileManager.getInstance();
        // The second pattern passes a null preview and is still stored as a row; in an empty
        // database the rows get ids 1 and 2 in insertion order.
        manager.saveEmbroider("玫瑰", "花卉", "rose.dst", "rose.png", b64(DST), b64(PNG));
        manager.saveEmbroider("小猫", "动物", "cat.dst", "cat.png", b64(DST), null);
        List<EmbroiderData> rows = manager.queryAllPattern();
        assertEquals(2, rows.size());
        EmbroiderData rose = rows.get(0);
        assertEquals(1, rose.id);
        assertEquals(2, rows.get(1).id);
        assertEquals("玫瑰|花卉|rose.dst|rose.png", rose.embroiderName + "|" + rose.tabName + "|"
                + rose.embroiderFileName + "|" + rose.previewImageName);
        // The dst is written under the embroider path, in the folder named by the row's
        // folderName.
        assertTrue(new File(EmbroiderFileManager.getEmbroiderPath(), rose.folderName + "/rose.dst").isFile());

        DeviceInfoManager devices = DeviceInfoManager.getInstance();
        assertNull(devices.getLastDeviceInfo());
        DeviceInfo device = new DeviceInfo();
        device.ip = "192.168.1.20";
        device.status = "00";
        device.deviceName = "EM-1";
        devices.saveDeviceInfo(device);
        // The same object is saved again with status "01". It reads back with id 1, equal to the
        // object, and isBusy reports it as busy.
        device.status = "01";
        devices.saveDeviceInfo(device);
        DeviceInfo last = devices.getLastDeviceInfo();
        assertEquals(1, last.id);
        assertEquals(device, last);
        assertTrue(last.isBusy());
        // After deleteDeviceInfo there is no last device again.
        devices.deleteDeviceInfo();
        assertNull(devices.getLastDeviceInfo());
    }

    @Test
    public void webPageSavesDstIntoNewFolder() throws Exception {
        Page page = openWebApp();
        // A plain name gives the success toast, an uploadSuccess callWeb, one row, and both files
        // in a new folder.
        page.callNative("saveDst", saveArgs("rose.dst", b64(DST)).toString());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("uploadSuccess", page.lastCallWeb().getString("functionName"));
        List<EmbroiderData> rows = EmbroiderFileManager.getInstance().queryAllPattern();
        assertEquals(1, rows.size());
        File folder = new File(EmbroiderFileManager.getEmbroiderPath(), rows.get(0).folderName);
        assertArrayEquals(DST, Files.readAllBytes(new File(folder, "rose.dst").toPath()));
        assertArrayEquals(PNG, Files.readAllBytes(new File(folder, "rose.png").toPath()));
    }

    @Test
    public void saveDstStoresNoRowForNameOutsideFolderOrOversizedBase64AndSaysSo() throws Exception {
        Page page = openWebApp();
        // This name would leave the pattern folder, so the test expects neither a row nor x.dst in
        // the embroider root.
        page.callNative("saveDst", saveArgs("../x.dst", b64(DST)).toString());
        // A string of 6973031 'A' characters that the app is expected to refuse for its size.
        char[] big = new char[6973031];
        Arrays.fill(big, 'A');
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream())); // the app logs the whole request
        // The try/finally puts System.out back even when callNative throws, so later output is not
        // lost.
        try {
            page.callNative("saveDst", saveArgs("big.dst", new String(big)).toString());
        } finally {
            System.setOut(out);
        }
        assertTrue(EmbroiderFileManager.getInstance().queryAllPattern().isEmpty());
        assertFalse(new File(EmbroiderFileManager.getEmbroiderPath(), "x.dst").exists());
        // The latest toast is the failure text, the success text never appeared, and the page got
        // no callWeb.
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("保存成功"));
        assertNull(page.lastCallWeb());
    }

    @Test
    public void webPageDownloadsDstToGallery() throws Exception {
        // The app must request the dst before the preview: the first queued body ends up in
        // rose.dst and the second in rose.png.
        startServer(new MockResponse().setBody(new Buffer().write(DST)),
                new MockResponse().setBody(new Buffer().write(PNG)));
        Page page = openWebApp();
        page.callNative("downloadDstToGallery", new JSONObject()
                .put("dstUrl", url("/files/rose.dst?v=2"))
                .put("previewImageUrl", url("/files/rose.png"))
                .put("embroiderName", "玫瑰").put("tabName", "花卉").toString());
        // The download runs off the main thread, so the looper is idled until the callback reaches
        // the page.
        Page.waitFor(() -> page.lastCallWeb() != null);
        assertEquals("downloadDstToGalleryCallback", page.lastCallWeb().getString("functionName"));
        EmbroiderData row = EmbroiderFileManager.getInstance().queryAllPattern().get(0);
        assertEquals("rose.dst|rose.png|玫瑰|花卉", row.embroiderFileName + "|" + row.previewImageName
                + "|" + row.embroiderName + "|" + row.tabName);
        File folder = new File(EmbroiderFileManager.getEmbroiderPath(), row.folderName);
        assertArrayEquals(DST, Files.readAllBytes(new File(folder, "rose.dst").toPath()));
        assertArrayEquals(PNG, Files.readAllBytes(new File(folder, "rose.png").toPath()));
    }

    @Test
    public void downloadDstToGalleryFailuresShowTheirMessage() throws Exception {
        // Queued for the two real downloads below: a 404, then a 65536-byte body whose connection
        // drops partway through.
        startServer(new MockResponse().setResponseCode(404),
                new MockResponse().setBody(new Buffer().write(new byte[65536])).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Page page = openWebApp();
        // With no dstUrl the call fails at once with its message; the toast is read without
        // waiting.
        page.callNative("downloadDstToGallery", new JSONObject().put("previewImageUrl", "http://127.0.0.1/a.png").toString());
        assertEquals("dst文件不存在", ShadowToast.getTextOfLatestToast());
        page.callNative("downloadDstToGallery", new JSONObject()
                .put("dstUrl", url("/a.dst"))
                .put("previewImageUrl", url("/a.png")).toString());
        Page.waitFor(() -> "下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // the connection drops in the middle of the file
        ShadowToast.reset();
        page.callNative("downloadDstToGallery", new JSONObject()
                .put("dstUrl", url("/b.dst"))
                .put("previewImageUrl", url("/b.png")).toString());
        Page.waitFor(() -> "下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed download stores a row or sends anything to the page.
        assertTrue(EmbroiderFileManager.getInstance().queryAllPattern().isEmpty());
        assertNull(page.lastCallWeb());
    }

    @Test
    public void galleryShowsPatternsAndOpensSewControlWithTheDst() throws Exception {
        // Two patterns in different tabs; the tab order is not asserted, which is why the tab
        // names are compared as sets.
        EmbroiderFileManager.getInstance().saveEmbroider("玫瑰", "花卉", "rose.dst", "rose.png", b64(DST), b64(PNG));
        EmbroiderFileManager.getInstance().saveEmbroider("小猫", "动物", "cat.dst", "cat.png", b64(DST), null);
        PatternGalleryActivity gallery = Robolectric.buildActivity(PatternGalleryActivity.class).setup().get();
        layOut();
        TabLayout tabs = gallery.findViewById(R.id.activity_pattern_gallery__tab_layout);
        assertEquals(new HashSet<>(Arrays.asList("花卉", "动物")),
                new HashSet<>(Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString())));
        ViewPager2 pager = gallery.findViewById(R.id.activity_pattern_gallery__view_pager);
        View item = null;
        for (int i = 0; i < 2; i++) {
            // Pages the pager without animation, then lays out so the fragment for page i exists;
            // the "f" + i tag holds because the adapter's item ids equal their positions.
            pager.setCurrentItem(i, false);
            layOut();
            RecyclerView grid = gallery.getSupportFragmentManager().findFragmentByTag("f" + i).getView()
                    .findViewById(R.id.fragment_embroider__recycler_view);
            item = grid.findViewHolderForAdapterPosition(0).itemView;
            String name = ((TextView) item.findViewById(R.id.item_embroider_preview__name)).getText().toString();
            // Whatever the tab order, the first item on the 花卉 page shows 玫瑰 and the first item on
            // the other page shows 小猫.
            assertEquals("花卉".equals(tabs.getTabAt(i).getText().toString()) ? "玫瑰" : "小猫", name);
        }

        // item comes from the last page visited, so it may be either pattern, and the URI check
        // accepts rose or cat.
        item.performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(SewControlActivity.class.getName(), intent.getComponent().getClassName());
        String uri = intent.getStringExtra("embroider_path");
        // A fileprovider content URI under the embroider root, then a folder name of hex digits
        // and dashes, then the file name.
        assertTrue(uri, uri.matches("content://cn\\.com\\.zenvifen\\.nsh\\.fileprovider/embroider/[-0-9a-f]+/(rose|cat)\\.dst"));

        // Machine control is built from the very intent the gallery started.
        SewControlActivity control = Robolectric.buildActivity(SewControlActivity.class, intent).setup().get();
        Page page = new Page((WebView) control.findViewById(R.id.webview_dst_preview));
        // Advances the main looper clock by 500 ms so delayed work can run, then waits for the
        // sendDSTFile call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Page.waitFor(() -> page.lastCallWeb() != null);
        JSONObject sent = page.lastCallWeb();
        assertEquals("sendDSTFile", sent.getString("functionName"));
        JSONObject file = new JSONObject(sent.getString("args"));
        assertTrue(file.getString("fileName").endsWith(".dst"));
        // b64 uses DEFAULT, which ends these 6 bytes' 8 characters with a newline, while NO_WRAP
        // adds none. The app must therefore send the file without line breaks.
        assertEquals(Base64.encodeToString(DST, Base64.NO_WRAP), file.getString("fileBase64"));
    }

    @Test
    public void galleryUploadAddsTheSavedPatternOnReturn() throws Exception {
        EmbroiderFileManager.getInstance().saveEmbroider("玫瑰", "花卉", "rose.dst", "rose.png", b64(DST), b64(PNG));
        PatternGalleryActivity gallery = Robolectric.buildActivity(PatternGalleryActivity.class).setup().get();
        layOut();
        ViewPager2 pager = gallery.findViewById(R.id.activity_pattern_gallery__view_pager);
        // One saved pattern gives one tab page.
        assertEquals(1, pager.getAdapter().getItemCount());

        gallery.findViewById(R.id.ibtn_upload_pattern).performClick();
        IntentForResult upload = shadowOf(gallery).getNextStartedActivityForResult();
        // The gallery starts the upload for a result with request code 10000, and saving there
        // sets result code 10001; receiveResult below hands that pair back.
        assertEquals(10000, upload.requestCode);
        assertEquals(UploadPatternActivity.class.getName(), upload.intent.getComponent().getClassName());
        UploadPatternActivity uploadActivity = Robolectric.buildActivity(UploadPatternActivity.class, upload.intent).setup().get();
        Page page = new Page((WebView) uploadActivity.findViewById(R.id.webview_dst_setting));
        JSONObject args = saveArgs("cat.dst", b64(DST)).put("tabName", "动物");
        page.callNative("saveDst", args.toString());
        assertTrue(uploadActivity.isFinishing());
        assertEquals(10001, shadowOf(uploadActivity).getResultCode());

        // Getting the result makes the gallery list its patterns again, which now gives two pages
        // and two tabs.
        shadowOf(gallery).receiveResult(upload.intent, 10001, null);
        layOut();
        assertEquals(2, pager.getAdapter().getItemCount());
        TabLayout tabs = gallery.findViewById(R.id.activity_pattern_gallery__tab_layout);
        assertEquals(2, tabs.getTabCount());

        // Clicking these two controls in this order opens machine control on a path ending in
        // /embroider.dst.
        gallery.findViewById(R.id.activity_pattern_gallery__read_pattern_database).performClick();
        gallery.findViewById(R.id.activity_pattern_gallery__read_pattern).performClick();
        Intent read = shadowOf(gallery).getNextStartedActivity();
        assertEquals(SewControlActivity.class.getName(), read.getComponent().getClassName());
        assertTrue(read.getStringExtra("embroider_path").endsWith("/embroider.dst"));
    }

    @Test
    public void upgradeAppDownloadsApkThenInstallsAndClearCacheEmptiesApkFolder() throws Exception {
        // A real package file, so that install's package check can pass; the other upgrade test
        // downloads 50000 zero bytes, which fail that check.
        byte[] apk = ownApk();
        startServer(new MockResponse().setBody(new Buffer().write(apk)));
        Page page = openWebApp();
        // The saved name is taken from the URL's last path segment and the file goes into the
        // external "apk" folder.
        page.callNative("upgradeApp", new JSONObject().put("linkUrl", url("/app/nsh-1.0.12.apk")).toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView progress = dialog.findViewById(R.id.dialog_download__progress_text);
        ViewSwitcher switcher = dialog.findViewById(R.id.dialog_download__view_switcher);
        // The switcher shows child 1 once the download completes; by then the progress text reads
        // 100%.
        Page.waitFor(() -> switcher.getDisplayedChild() == 1);
        assertEquals("100%", progress.getText().toString());
        File apkDir = web.getExternalFilesDir("apk");
        assertEquals(apk.length, new File(apkDir, "nsh-1.0.12.apk").length());

        dialog.findViewById(R.id.dialog_download__btn_install).performClick();
        assertFalse(dialog.isShowing());
        // Install is an ACTION_VIEW of the package-archive type on the fileprovider's apk URI.
        Intent install = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://cn.com.zenvifen.nsh.fileprovider/apk/nsh-1.0.12.apk", install.getData().toString());

        // asked again, the downloaded package is installed and not fetched anew
        page.callNative("upgradeApp", new JSONObject().put("linkUrl", url("/app/nsh-1.0.12.apk")).toString());
        // The same link again starts install on the same URI at once: the server still counts one
        // request and no dialog stays showing.
        assertEquals(install.getData(), shadowOf(web).getNextStartedActivity().getData());
        assertEquals(1, server.getRequestCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        page.callNative("clearCache", null);
        // clearCache leaves the apk folder empty.
        assertEquals(0, apkDir.list().length);
    }

    @Test
    public void upgradeAppDownloadErrorClosesTheDialogAndAnotherPackageIsNotInstalled() throws Exception {
        // The 500 has its headers delayed by 300 ms, so the dialog is still showing when checked
        // right after the call; the error then closes it.
        startServer(new MockResponse().setResponseCode(500).setHeadersDelay(300, TimeUnit.MILLISECONDS),
                new MockResponse().setBody(new Buffer().write(new byte[50000])));
        Page page = openWebApp();
        page.callNative("upgradeApp", new JSONObject().put("linkUrl", url("/app/nsh.apk")).toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Page.waitFor(() -> !dialog.isShowing());

        page.callNative("upgradeApp", new JSONObject().put("linkUrl", url("/app/other.apk")).toString());
        Dialog other = ShadowDialog.getLatestDialog();
        Page.waitFor(() -> ((ViewSwitcher) other.findViewById(R.id.dialog_download__view_switcher)).getDisplayedChild() == 1);
        other.findViewById(R.id.dialog_download__btn_install).performClick();
        assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());
        // A failed check shows its toast and starts no install activity.
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    /** A package of this app: the resources that the build links for the tests. */
    private static byte[] ownApk() throws Exception {
        Properties config = new Properties();
        // Reads the android_resource_apk path from the test config properties on the classpath.
        config.load(PatternsTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        return Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath());
    }

    private void startServer(MockResponse... responses) throws Exception {
        server = new MockWebServer();
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        // Port 0 lets the system choose a free port; url() reads it back, so it needs startServer
        // to have run first.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private Page openWebApp() {
        // Each call builds a new WebActivity and replaces the web field.
        web = Robolectric.buildActivity(WebActivity.class).setup().get();
        return new Page((WebView) web.findViewById(R.id.webView));
    }

    private static JSONObject saveArgs(String dstName, String dstBase64) throws Exception {
        // Fixed preview, names and tab; callers supply the dst name and Base64, and may change the
        // tab afterwards.
        return new JSONObject().put("dstBase64", dstBase64).put("dstName", dstName)
                .put("previewImageBase64", b64(PNG)).put("previewImageName", "rose.png")
                .put("embroiderName", "玫瑰").put("tabName", "花卉");
    }

    private static String b64(byte[] bytes) {
        // DEFAULT wraps lines and ends with a newline, so saveEmbroider and saveDst are fed that
        // form.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /** Runs the frames that lay out the pager and its grids. */
    private static void layOut() {
        // Advancing the clock by 100 ms runs the queued frames, so views get measured and laid out
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
