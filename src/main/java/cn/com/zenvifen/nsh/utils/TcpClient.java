/*
 * Keeps at most one TCP connection to a device and reports its events to a single Listener on the
 * main thread. connect closes any previous connection, creates a Connection record and runs the
 * blocking connect on a single-thread executor; once connected, a dedicated reader thread delivers
 * incoming bytes. sendChar queues writes on the same executor, so writes run in call order and
 * after the connect queued before them. Each Connection has its own closed flag, which close and
 * markClosed set under that Connection's lock, so whichever path closes first posts the single
 * disconnect or error and the others stay silent.
 */
package cn.com.zenvifen.nsh.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 二进制TCP客户端（单例）。
 * 连接和发送在同一个单线程池中执行，每个连接有自己的读线程；所有回调都切换到主线程。
 */
public class TcpClient {

    private static final String TAG = "TcpClient";
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * One onRead carries at most 4096 bytes; since TCP is a byte stream, one device message may
     * arrive split across several calls or merged with another.
     */
    private static final int READ_BUFFER_SIZE = 4096;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TcpClient instance;

    /**
     * One thread runs connects and writes in order, so a new connect waits until earlier queued
     * writes finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read on the main thread when each event is delivered, so events already posted go to
     * whatever listener is set at that moment.
     */
    private volatile Listener listener;
    /**
     * The connection that sendChar writes to; close clears it, and markClosed clears it only if it
     * still refers to the failing connection.
     */
    private volatile Connection current;

    public interface Listener {
        void onConnect(String ip, int port);

        void onDisConnect(String ip);

        void onError(boolean reConnect, String message);

        void onRead(byte[] readBytes);

        void onWrite(byte[] writeBytes);
    }

    /**
     * 一次连接的状态
     */
    private static class Connection {
        final String ip;
        final int port;
        /**
         * Each attempt gets a new socket; a closed socket is never reused.
         */
        final Socket socket = new Socket();
        /**
         * Set on the executor thread before connected becomes true, so a write queued after
         * connected was seen finds it set.
         */
        volatile OutputStream out;
        volatile boolean connected = false;
        volatile boolean closed = false;

        Connection(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
    }

    private TcpClient() {
    }

    public static TcpClient getInstance() {
        if (instance == null) {
            synchronized (TcpClient.class) {
                if (instance == null) {
                    instance = new TcpClient();
                }
            }
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void connect(final String ip, final int port) {
        // 先关闭之前的连接
        close();
        // Published before the connect task runs, so a close() during the attempt can mark it
        // closed.
        final Connection conn = new Connection(ip, port);
        current = conn;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                InputStream in;
                try {
                    // Disables Nagle's algorithm so small commands go out without waiting to be
                    // coalesced.
                    conn.socket.setTcpNoDelay(true);
                    conn.socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                    in = conn.socket.getInputStream();
                    conn.out = conn.socket.getOutputStream();
                } catch (IOException e) {
                    Log.d(TAG, "connect " + ip + ":" + port + " failed: " + e);
                    // false when close() already closed this connection; the IOException from the
                    // closed socket is then not reported.
                    if (markClosed(conn)) {
                        postError(false, "连接失败: " + describe(e));
                    }
                    return;
                }
                // The lock keeps close() from slipping in between checking closed and setting
                // connected: close either sees connected and posts the disconnect, or this code
                // sees closed and drops the socket.
                synchronized (conn) {
                    if (conn.closed) {
                        // 连接过程中已被关闭
                        closeQuietly(conn.socket);
                        return;
                    }
                    conn.connected = true;
                }
                postConnect(ip, port);
                // onConnect is posted before the reader starts, so on the main thread it always
                // comes before the first onRead.
                startReader(conn, in);
            }
        });
    }

    private void startReader(final Connection conn, final InputStream in) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                try {
                    while (true) {
                        // Blocks until data, end of stream or an error; close() closing the socket
                        // makes it throw, which ends the thread.
                        int len = in.read(buffer);
                        if (len == -1) {
                            // 对方关闭了连接
                            if (markClosed(conn)) {
                                postDisConnect(conn.ip);
                            }
                            return;
                        }
                        if (len > 0) {
                            // Copied because the buffer is overwritten by the next read.
                            postRead(Arrays.copyOf(buffer, len));
                        }
                    }
                } catch (IOException e) {
                    // 被 close() 主动关闭时不报错
                    if (markClosed(conn)) {
                        postError(false, "连接异常: " + describe(e));
                    }
                }
            }
        }, "TcpClient-reader-" + conn.ip);
        reader.start();
    }

    public void sendChar(byte[] data) {
        final Connection conn = current;
        // The failure is reported through onError on the main thread instead of being thrown; a
        // null data array is reported the same way.
        if (conn == null || !conn.connected || conn.closed || data == null) {
            postError(false, "未连接");
            return;
        }
        // Copied so that changes the caller makes to its array after this call do not affect the
        // bytes sent.
        final byte[] bytes = Arrays.copyOf(data, data.length);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again when the task runs, since close() may have run while it was
                // queued.
                if (conn.closed) {
                    // 排队期间连接已关闭，断开已经回调过
                    Log.d(TAG, "drop write, connection closed");
                    return;
                }
                try {
                    conn.out.write(bytes);
                    conn.out.flush();
                    // The listener gets its own copy of the bytes that were written.
                    postWrite(Arrays.copyOf(bytes, bytes.length));
                } catch (IOException e) {
                    Log.d(TAG, "write failed: " + e);
                    if (markClosed(conn)) {
                        postError(false, "发送失败: " + describe(e));
                    }
                }
            }
        });
    }

    /**
     * 主动关闭，连接已建立时回调一次 onDisConnect
     */
    public void close() {
        Connection conn = current;
        // Cleared first so sendChar calls made after this point fail at once.
        current = null;
        if (conn == null) {
            return;
        }
        boolean wasConnected;
        synchronized (conn) {
            if (conn.closed) {
                // Already closed by markClosed, which has reported the error or disconnect.
                return;
            }
            conn.closed = true;
            wasConnected = conn.connected;
        }
        closeQuietly(conn.socket);
        // An attempt that was still connecting gets no callback: its connect task either fails
        // silently or finds closed and closes the socket.
        if (wasConnected) {
            postDisConnect(conn.ip);
        }
    }

    /**
     * 标记连接已关闭并关闭socket；只有第一次调用返回 true
     */
    private boolean markClosed(Connection conn) {
        synchronized (conn) {
            if (conn.closed) {
                return false;
            }
            conn.closed = true;
        }
        closeQuietly(conn.socket);
        // Only clears current if it still points to this connection, so a newer connection started
        // by connect is left in place.
        if (current == conn) {
            current = null;
        }
        return true;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }

    private static String describe(Exception e) {
        // Falls back to the exception's class name when it carries no message.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private void postConnect(final String ip, final int port) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onConnect(ip, port);
                }
            }
        });
    }

    private void postDisConnect(final String ip) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onDisConnect(ip);
                }
            }
        });
    }

    private void postError(final boolean reConnect, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onError(reConnect, message);
                }
            }
        });
    }

    private void postRead(final byte[] bytes) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onRead(bytes);
                }
            }
        });
    }

    private void postWrite(final byte[] bytes) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onWrite(bytes);
                }
            }
        });
    }
}
