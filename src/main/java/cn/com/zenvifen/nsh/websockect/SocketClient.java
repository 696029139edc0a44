/*
 * Keeps one process-wide TCP client connection. connect opens the socket on a pool thread with a
 * 5-second timeout, and that same thread then loops reading from it; send and close run their I/O
 * on further pool threads. Every outcome becomes a Message posted to a main-looper Handler, which
 * calls the listener. setCustomSocketClientListener creates that Handler, so it must be called
 * before connect, send, close or setErrorMsg, and setIpPort must supply the address before
 * connect. The volatile socket field is replaced by connect and cleared by close while other
 * threads read it.
 */
package cn.com.zenvifen.nsh.websockect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.zenvifen.nsh.websockect.exception.CusSocketException;
import cn.com.zenvifen.nsh.websockect.model.ConnectResultModel;
import cn.com.zenvifen.nsh.websockect.model.ErrorModel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient {

    private static SocketClient socketClient;
    private volatile Socket socket;

    private DataInputStream dis;
    private OutputStream out;

    private CustomSocketClientListener listener;
    /**
     * Cached pool: each connect, send and close task gets an idle or new thread, so a blocked read
     * loop does not hold up a write or a close.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    private static final String TAG = "SocketClient";

    /**
     * Message.what codes, decoded by the handler built in setCustomSocketClientListener.
     */
    private static final int ON_CONNECT = 1;
    private static final int ON_DISCONNECT = 2;
    private static final int ON_WRITE_MSG = 3;
    private static final int ON_READ_MSG = 4;
    private static final int ON_ERROR = 5;

    private String ip;
    private int port;

    /**
     * Lazily creates the single shared instance. The method is already synchronized, so the inner
     * check under the class lock repeats the same guard.
     */
    public static synchronized SocketClient getInstance() {
        if (socketClient == null) {
            synchronized (SocketClient.class) {
                if (socketClient == null) {
                    socketClient = new SocketClient();
                }
            }
        }
        return socketClient;
    }

    private Handler mMasterHandler;

    public void setIpPort(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
    /**
     * Uses the address from setIpPort. Each call closes the previous socket and replaces the field
     * with a new Socket.
     */
    public void connect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = new Socket();
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                byte[] buffer;
                try {
                    // The runnable reads the socket field when it runs, so it connects whichever
                    // Socket the field holds at that moment.
                    socket.connect(new InetSocketAddress(ip, port), 5000);
                    // On success, the streams are stored in the shared fields that send and close
                    // use, and success is reported. On failure, the exception goes with a failed
                    // connect result, and since the socket never connected, the read loop below is
                    // skipped.
                    if (socket.isConnected()) {
                        out = socket.getOutputStream();
                        InputStream is = socket.getInputStream();
                        dis = new DataInputStream(is);
                        setConnectMsg(true, ip, port, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    setConnectMsg(false, ip, port, e);
                    if (e instanceof SocketTimeoutException) {
                    } else if (e instanceof NoRouteToHostException) {
                    } else if (e instanceof ConnectException) {
                    } else if (e instanceof SocketException) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setConnectMsg(false, ip, port, e);
                }

                // Socket.isConnected() stays true once connected, even after close. The loop ends
                // when close() sets the field to null, when the peer closes (the client then closes
                // too), or after a read error, which is reported once.
                while (isConnected()) {
                    try {
                        // A fresh 5120-byte buffer is used for each read. Only the bytes actually
                        // read are copied, and they are decoded with the platform default charset.
                        buffer = new byte[5120];
                        int len = dis.read(buffer);
                        // -1 means the peer closed its side: close() is queued to run on the pool,
                        // and the loop leaves at once rather than reading again.
                        if (len < 0) {
                            close();
                            break;
                        }
                        if (len > 0) {
                            byte[] data = Arrays.copyOfRange(buffer, 0, len);
                            String rStr = new String(data);
                            setReadMsg(rStr);
                        }
                    } catch (Exception e) {
                        // The second argument is the connection state at the moment of the error.
                        // close() closing the socket under a blocked read also lands here.
                        setErrorMsg(OptionType.READ, isConnected(), e);
                        break;
                    }
                }
            }
        });
    }

    public synchronized void send(final byte[] datas) {
        // The check happens on the caller's thread, while the write itself runs on a pool thread,
        // where a failure is reported as a WRITE error with the state at that time. If not
        // connected, no task runs and the error is reported at once with isConnect false.
        if (isConnected()) {
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (out != null) {
                            out.write(datas);
                            out.flush();
                            // The echoed message is the sent bytes decoded with the platform
                            // default charset, reported only after flush returns.
                            setWriteMsg(new String(datas));
                        }
                    } catch (Exception e) {
                        setErrorMsg(OptionType.WRITE, isConnected(), e);
                        e.printStackTrace();
                    }
                }
            });
        } else {
            setErrorMsg(OptionType.WRITE, false, new CusSocketException("发送消息失败，未连接"));
        }
    }

    public void close() {
        if (socket != null) {
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The field is cleared only after all three closes succeed and the disconnect
                    // message is queued. If any close throws, a DISCONNECT error is reported
                    // instead of onSocketDisconnect, and the field keeps the closed socket.
                    try {
                        socket.close();
                        dis.close();
                        out.close();
                        setDisConnectMsg();
                        socket = null;
                    } catch (Exception e) {
                        setErrorMsg(OptionType.DISCONNECT, isConnected(), e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public boolean isConnected() {
        // Reads the volatile field once into a local, so a concurrent close setting it to null
        // cannot cause a null dereference between the check and the call.
        Socket socket = this.socket;
        if (socket == null) {
            return false;
        }
        return socket.isConnected();
    }

    public boolean isClosed(){
        Socket socket = this.socket;
        // Having no socket at all counts as closed.
        if (socket != null) {
            return socket.isClosed();
        }
        return true;
    }

    public void setCustomSocketClientListener(CustomSocketClientListener listener) {
        this.listener = listener;
        // Each call builds a new Handler on the main looper, so all listener callbacks run on the
        // UI thread in the order their messages were sent. Each branch reads the listener field at
        // delivery, so messages still queued when the listener is cleared are dropped.
        mMasterHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ON_CONNECT) {
                    ConnectResultModel connectResultModel = (ConnectResultModel) msg.obj;
                    if (SocketClient.this.listener != null) {
                        SocketClient.this.listener.onSocketConnectResult(connectResultModel.isSuccess(), connectResultModel.getHostAddress(), connectResultModel.getPort(), connectResultModel.getException());
                    }
                } else if (msg.what == ON_DISCONNECT) {
                    if (SocketClient.this.listener != null) {
                        SocketClient.this.listener.onSocketDisconnect();
                    }
                } else if (msg.what == ON_ERROR) {
                    ErrorModel errorModel = (ErrorModel) msg.obj;
                    if (SocketClient.this.listener != null) {
                        SocketClient.this.listener.onSocketError(errorModel.getOptionType(), errorModel.isConnect(), errorModel.getException());
                    }
                } else if (msg.what == ON_READ_MSG) {
                    String readMsg = (String) msg.obj;
                    if (SocketClient.this.listener != null) {
                        SocketClient.this.listener.onSocketReadResponse(readMsg);
                    }
                } else if (msg.what == ON_WRITE_MSG) {
                    String writeMsg = (String) msg.obj;
                    if (SocketClient.this.listener != null) {
                        SocketClient.this.listener.onSocketWriteResponse(writeMsg);
                    }
                }
            }
        };
    }

    private void setConnectMsg(boolean isSuccess, String hostAddress, int port, Exception e) {
        Message message = new Message();
        message.what = ON_CONNECT;
        ConnectResultModel connectResultModel = new ConnectResultModel();
        connectResultModel.setSuccess(isSuccess);
        connectResultModel.setHostAddress(hostAddress);
        connectResultModel.setPort(port);
        // The exception is kept only for a failed result, so a successful connect always reports
        // null.
        if (!isSuccess) {
            connectResultModel.setException(e);
        }
        message.obj = connectResultModel;
        mMasterHandler.sendMessage(message);
    }

    private void setReadMsg(String msg) {
        Message message = new Message();
        message.what = ON_READ_MSG;
        message.obj = msg;
        mMasterHandler.sendMessage(message);
    }

    private void setWriteMsg(String msg) {
        Message message = new Message();
        message.what = ON_WRITE_MSG;
        message.obj = msg;
        mMasterHandler.sendMessage(message);
    }

    private void setDisConnectMsg() {
        Message message = new Message();
        message.what = ON_DISCONNECT;
        mMasterHandler.sendMessage(message);
    }

    /**
     * Public, so callers can push their own error through the same main-thread path; like the
     * other senders, it needs the handler set up by setCustomSocketClientListener.
     */
    public void setErrorMsg(int optionType, boolean isConnect, Exception e) {
        Message message = new Message();
        message.what = ON_ERROR;
        ErrorModel errorModel = new ErrorModel();
        errorModel.setOptionType(optionType);
        errorModel.setConnect(isConnect);
        errorModel.setException(e);
        message.obj = errorModel;
        mMasterHandler.sendMessage(message);
    }
}
