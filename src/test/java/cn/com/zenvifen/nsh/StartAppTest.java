/*
 * Checks what exists once the test runner has created the application, then what the launcher
 * WebActivity sets on its web view, and prints a short summary to standard output. The application
 * is created before the test body runs, so the pattern folder and database checks need no set-up
 * of their own. The activity is built afterwards with setup(), which takes it through create,
 * start and resume.
 */
package cn.com.zenvifen.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;


import cn.com.zenvifen.nsh.activity.WebActivity;
import cn.com.zenvifen.nsh.manager.EmbroiderFileManager;
import cn.com.zenvifen.nsh.utils.BuildProperties;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: MainApplication sets up the database, the pattern folder and the tables, and the
 * launcher WebActivity opens the web app. Also the README's start command, which prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void applicationStartsAndLauncherShowsTheWebApp() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(new File(EmbroiderFileManager.getEmbroiderPath()).isDirectory());
        // The database is opened read-only from files/db, so this check cannot create the database
        // or its tables itself.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/db/sewing_family.db", null, SQLiteDatabase.OPEN_READONLY);
        // Each query counts the sqlite_master rows with a table's name, so a count of 1 means that
        // table is there.
        assertEquals(1, db.rawQuery("select 1 from sqlite_master where name = 'sewing_family'", null).getCount());
        assertEquals(1, db.rawQuery("select 1 from sqlite_master where name = 'device_info'", null).getCount());
        db.close();

        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(BuildConfig.WEB_URL, shadowOf(webView).getLastLoadedUrl());
        // The whole user agent string equals the device info string; nothing of the platform
        // default is kept.
        assertEquals(BuildProperties.getDeviceInfo(), webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // A secure page loaded here cannot pull in insecure subresources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Prints the screen's class name, title, loaded address and user agent, so running this
        // test alone shows how the app starts.
        System.out.println("Started " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")"
                + "\n  web view shows: " + shadowOf(webView).getLastLoadedUrl()
                + "\n  user agent:     " + webView.getSettings().getUserAgentString());
    }
}
