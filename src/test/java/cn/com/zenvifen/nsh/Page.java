package cn.com.zenvifen.nsh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import cn.com.zenvifen.nsh.utils.WVJBWebViewClient;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays a web page's part through the bridge: the page finishes loading, calls the app's
 * "callNative" through the bridge's page entry, and reads what the app sends back to it.
 */
public class Page {

    private final WebView webView;
    private int callbackId;

    public Page(WebView webView) {
        this.webView = webView;
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        idle();
    }

    /** The page calls callNative with {functionName, args}; args is JSON text or null. */
    public void callNative(String functionName, String argsJson) {
        try {
            JSONObject data = new JSONObject().put("functionName", functionName);
            if (argsJson != null) {
                data.put("args", new JSONObject(argsJson));
            }
            JSONObject message = new JSONObject().put("handlerName", "callNative").put("data", data)
                    .put("callbackId", "cb_" + (++callbackId));
            WVJBWebViewClient.BridgeInterface entry =
                    (WVJBWebViewClient.BridgeInterface) shadowOf(webView).getJavascriptInterface("WVJBInterface");
            entry.notice(message.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The last message the app sent to the page, as JSON. */
    public JSONObject lastMessage() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromJava(";
        if (script == null || !script.startsWith(prefix)) {
            return null;
        }
        try {
            return new JSONObject(script.substring(prefix.length(), script.length() - 2));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** What the page got back for its last callNative, as {retcode, obj}. */
    public JSONObject lastAnswer() {
        JSONObject message = lastMessage();
        return message == null || !message.has("responseId") ? null : message.optJSONObject("responseData");
    }

    /** The last callWeb request the app sent to the page, as {functionName, args}. */
    public JSONObject lastCallWeb() {
        JSONObject message = lastMessage();
        return message == null || !"callWeb".equals(message.optString("handlerName")) ? null : message.optJSONObject("data");
    }

    /** Each test has its own data folder, while FileProvider keeps the folders' roots in a static cache. */
    public static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work on other threads (15 s of real time at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) {
                    fail("timed out");
                }
                Thread.sleep(10);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
