/*
 * Process-wide singleton that holds a list of listeners and forwards each push message string to
 * them in the order they were added. The list is created on the first add and is not synchronized.
 * Adding, removing and sending should therefore happen on one thread. Removing a listener from
 * inside onPushMsg during sendPushMsg's loop throws ConcurrentModificationException.
 */
package cn.com.zenvifen.nsh.sdk.push;

import java.util.ArrayList;
import java.util.List;

public class PushEventHelper {

    private List<PushEventListener> mListeners;


    private static volatile PushEventHelper instance = null;

    private PushEventHelper() {
    }

    /**
     * Double-checked locking on a volatile field creates exactly one instance, even when threads
     * race on the first call.
     */
    public static PushEventHelper getInstance() {
        if (instance == null) {
            synchronized (PushEventHelper.class) {
                if (instance == null) {
                    instance = new PushEventHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live list itself, or null before the first listener is added.
     */
    public List<PushEventListener> getListeners() {
        return mListeners;
    }

    public void addPushEventListener(PushEventListener listener) {
        if (this.mListeners == null) {
            mListeners = new ArrayList<>();
        }
        // Duplicates are not filtered, so a listener added twice is called twice per message and
        // must be removed twice.
        mListeners.add(listener);
    }

    public void removePushEventListener(PushEventListener listener) {
        if (this.mListeners != null) {
            // indexOf uses equals and removes only the first match. A listener that was never
            // added is ignored.
            int index = mListeners.indexOf(listener);
            if (index >= 0) {
                mListeners.remove(index);
            }
        }
    }

    public void sendPushMsg(String msg) {
        if (mListeners != null && mListeners.size() > 0) {
            for (PushEventListener listener : mListeners) {
                listener.onPushMsg(msg);
            }
        }
    }

    /**
     * 推送消息事件监听器
     */
    public interface PushEventListener {
        void onPushMsg(String msg);
    }

}
