/*
 * Two-way message bridge between Java and the page's script in one WebView. Messages from the page
 * arrive through BridgeInterface.notice, are moved to the main thread and handled by
 * processMessage: one with responseId completes a pending callHandler callback, and any other is
 * routed by handlerName to a registered WVJBHandler together with a reply callback. Calls and
 * replies to the page are serialized with Gson and sent through evaluateJavascript; until
 * onPageFinished first injects the bridge script they wait in startupMessageQueue, which is then
 * flushed and set to null. Callback ids use the java_cb_ prefix plus a counter owned by the
 * instance.
 */
package cn.com.zenvifen.nsh.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 网页与App之间的JS桥。
 * 页面 -> App: window.WVJBInterface.notice(messageJson)
 * App -> 页面: WebViewJavascriptBridge._handleMessageFromJava(message)
 * 页面端的脚本在 assets/WebViewJavascriptBridge.js，页面加载完成时注入。
 */
public class WVJBWebViewClient extends WebViewClient {

    private static final String TAG = "WVJBWebViewClient";
    private static final String INTERFACE_NAME = "WVJBInterface";
    private static final String BRIDGE_ASSET = "WebViewJavascriptBridge.js";
    private static final String CALLBACK_ID_PREFIX = "java_cb_";

    /**
     * 资源中的脚本只读一次
     */
    private static volatile String bridgeScript;

    private final WebView webView;

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent maps, because registerHandler and callHandler may run on any thread while
     * processMessage reads them on the main thread.
     */
    private final Map<String, WVJBHandler> messageHandlers = new ConcurrentHashMap<>();
    private final Map<String, WVJBResponseCallback> responseCallbacks = new ConcurrentHashMap<>();
    /**
     * Atomic so callHandler produces distinct ids even when called from several threads.
     */
    private final AtomicLong uniqueId = new AtomicLong(0);
    private volatile boolean logging = false;

    /**
     * 第一次注入脚本之前发往页面的消息先排队，注入后再发送
     */
    private List<String> startupMessageQueue = new ArrayList<>();

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WVJBWebViewClient(WebView webView) {
        this.webView = webView;
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(new BridgeInterface(), INTERFACE_NAME);
    }

    public void enableLogging() {
        logging = true;
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        if (handlerName == null || handler == null) {
            return;
        }
        // Registering the same name again replaces the earlier handler.
        messageHandlers.put(handlerName, handler);
    }

    /**
     * 调用页面注册的处理方法，callback 为 null 时不等待页面回复
     */
    public void callHandler(String handlerName, Object data, WVJBResponseCallback callback) {
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handlerName);
        message.add("data", toJsonElement(data));
        if (callback != null) {
            // For example, the first call with a callback gets java_cb_1; the entry stays in
            // responseCallbacks until a reply with that id arrives.
            String callbackId = CALLBACK_ID_PREFIX + uniqueId.incrementAndGet();
            responseCallbacks.put(callbackId, callback);
            message.addProperty("callbackId", callbackId);
        }
        queueMessage(message);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs on every finished page, but the queued messages are flushed only after the first
        // one.
        injectBridgeScript(view);
        super.onPageFinished(view, url);
    }

    private void injectBridgeScript(WebView view) {
        String script = loadBridgeScript(view);
        if (script != null) {
            // 脚本自身防止重复安装
            view.evaluateJavascript(script, null);
            log("bridge script injected");
        }

        List<String> queue = startupMessageQueue;
        // Set to null before the queued messages are sent, so messages queued afterwards are
        // dispatched at once; the queued ones go out in the order they were added.
        startupMessageQueue = null;
        if (queue != null) {
            for (String messageJson : queue) {
                dispatchMessage(messageJson);
            }
        }
    }

    private String loadBridgeScript(WebView view) {
        if (bridgeScript != null) {
            return bridgeScript;
        }
        InputStream is = null;
        try {
            is = view.getContext().getAssets().open(BRIDGE_ASSET);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Bytes are decoded as UTF-8 and kept for every later injection.
            bridgeScript = new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("load " + BRIDGE_ASSET + " failed: " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bridgeScript;
    }

    private void queueMessage(JsonObject message) {
        // Serialized on the calling thread; the choice between queueing and sending is made on the
        // main thread.
        final String messageJson = gson.toJson(message);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (startupMessageQueue != null) {
                    startupMessageQueue.add(messageJson);
                } else {
                    dispatchMessage(messageJson);
                }
            }
        });
    }

    private void dispatchMessage(String messageJson) {
        log("send: " + messageJson);
        // The JSON text is inserted directly as a JavaScript object literal argument.
        webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromJava(" + messageJson + ");", null);
    }

    /**
     * 处理页面发来的消息（主线程）
     */
    private void processMessage(String messageJson) {
        log("receive: " + messageJson);
        JSONObject message;
        try {
            message = new JSONObject(messageJson);
        } catch (JSONException e) {
            log("bad message: " + e.getMessage());
            return;
        }

        // has() is true even when the value is JSON null, so such a message is still treated as a
        // reply.
        if (message.has("responseId")) {
            // 页面对 callHandler 的回复
            String responseId = message.optString("responseId");
            // Removed, so each reply fires its callback at most once; an unknown or repeated id is
            // only logged.
            WVJBResponseCallback callback = responseCallbacks.remove(responseId);
            if (callback == null) {
                log("no callback for responseId " + responseId);
                return;
            }
            callback.callback(toJavaData(message.opt("responseData")));
            return;
        }

        // A message with no handlerName gives null here and is dropped below.
        String handlerName = message.optString("handlerName", null);
        final WVJBHandler handler = handlerName == null ? null : messageHandlers.get(handlerName);
        if (handler == null) {
            log("no handler for name " + handlerName);
            return;
        }

        // isNull is true both when the key is missing and when it is JSON null; without an id the
        // reply callback does nothing.
        final String callbackId = message.isNull("callbackId") ? null : message.optString("callbackId");
        WVJBResponseCallback responseCallback = new WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                if (callbackId == null) {
                    return;
                }
                JsonObject response = new JsonObject();
                response.addProperty("responseId", callbackId);
                response.add("responseData", toJsonElement(data));
                // Replies go through the same queue, so a reply made before the first injection
                // also waits for it.
                queueMessage(response);
            }
        };
        // The handler runs on the main thread and gets the raw org.json value: JSONObject,
        // JSONArray, String, Number or Boolean, or null.
        handler.request(toJavaData(message.opt("data")), responseCallback);
    }

    /**
     * 页面数据转为 Java 对象：对象为 JSONObject，字符串为 String，null 为 null
     */
    private Object toJavaData(Object value) {
        // JSONObject.NULL is the org.json marker for JSON null and becomes Java null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Java 对象转为 JSON，发往页面
     */
    private JsonElement toJsonElement(Object data) {
        if (data == null) {
            return JsonNull.INSTANCE;
        }
        if (data instanceof JsonElement) {
            return (JsonElement) data;
        }
        if (data instanceof JSONObject || data instanceof JSONArray) {
            // org.json values are reparsed through their JSON text into a Gson tree.
            return gson.fromJson(data.toString(), JsonElement.class);
        }
        // Any other object is converted by Gson; a String becomes a JSON string.
        return gson.toJsonTree(data);
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs inline when already on the main thread, so a message queued there is handled
            // before the method returns.
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void log(String msg) {
        if (logging) {
            Log.d(TAG, msg);
        }
    }

    /**
     * 暴露给页面的对象，运行在 WebView 的后台线程
     */
    public class BridgeInterface {

        @JavascriptInterface
        public void notice(final String messageJson) {
            // Posting moves each message onto the main thread, so processMessage and the
            // registered handlers always run there, in arrival order.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processMessage(messageJson);
                }
            });
        }
    }
}
