/*
 * Discovers devices on the local network over UDP. startScan binds one socket to local port 47454,
 * then runs two tasks on a two-thread pool: a sender that broadcasts a probe to the given address,
 * and a receiver that parses replies into DeviceInfo objects. Both tasks share the socket field
 * and finish through stopInternal, which closes the socket, shuts the pool down and reports
 * scanOver. Whichever of the sender, the receiver or stopScan gets there first ends the scan for
 * the others. Device callbacks run on the receiver thread, while log text is posted to the main
 * thread.
 */
package cn.com.zenvifen.nsh.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.com.zenvifen.nsh.data.DeviceInfo;

import com.huawei.hms.utils.HEX;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UdpScanner {

    private static final String TAG = "UdpScanner";

    /**
     * Bound to the main looper, so onLog callbacks posted through sendLog run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ExecutorService fixedThreadPool;
    private OnScanListener listener;

    private String mBroadcastIp;
    private int mBroadcastPort;
    private DatagramSocket datagramSocket;
    private volatile boolean mIsStop = false;
    private volatile boolean mIsStopped = false;

    public void startScan(String broadcastIp, final int broadcastPort){
        mBroadcastIp = broadcastIp;
        mBroadcastPort = broadcastPort;
        mIsStop = false;
        mIsStopped = false;

        // With a SynchronousQueue no task waits in a queue. The first execute starts the core
        // thread and the second starts the one extra thread the maximum of 2 allows, so the
        // receiver and the sender run at the same time.
        fixedThreadPool = new ThreadPoolExecutor(1, 2,
                0L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<Runnable>());


        try {
            // Created unbound so that setReuseAddress can be applied before bind; the option must
            // be set before binding to take effect.
            datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.bind(new InetSocketAddress(47454));
        } catch (SocketException e) {
            // On a bind failure no task is started, and scanOver is called directly so the
            // listener still learns that the scan ended.
            Log.d(TAG, "creat udp socket error! " + e.toString());
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            if (listener != null) {
                listener.scanOver();
            }
            return;
        }

        // The receiver keeps its own reference: stopInternal() clears the field while it runs.
        final DatagramSocket receiveSocket = datagramSocket;
        fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "receive start");
                try {
                    byte[] receBuf = new byte[512];
                    DatagramPacket rvDp = new DatagramPacket(receBuf, receBuf.length);
                    // If no datagram arrives for 10 seconds, receive throws
                    // SocketTimeoutException, which the IOException catch takes and the finally
                    // block turns into the end of the scan. Closing the socket from stopInternal
                    // likewise makes receive throw.
                    receiveSocket.setSoTimeout(10000);
                    while (!receiveSocket.isClosed()){
                        receiveSocket.receive(rvDp);
                        if (rvDp.getData() == null || rvDp.getAddress() == null) {
                            continue;
                        }
                        String rStr = new String(receBuf,0,rvDp.getLength(), StandardCharsets.UTF_8);
                        sendLog("Udp-接收 len=" + rvDp.getLength() + "data=" + rStr + ",srcIp=" + rvDp.getAddress().getHostAddress()
                                + ",srcPort=" + rvDp.getPort() + ",dstPort=" + receiveSocket.getLocalPort());
                        Log.d(TAG, "rvDp.data:=" + rStr + ",srcIp=" + rvDp.getAddress().getHostAddress());
                        // Replies must start with the 7 bytes of "iamhere". Byte 8 is read as the
                        // version, byte 10 as the machine ID and byte 11 as the status, each
                        // rendered as a hex string, and the device name is read from offset 12
                        // given the received length. Only the status, the name and the sender IP
                        // go into DeviceInfo.
                        if (!TextUtils.isEmpty(rStr) && rStr.startsWith("iamhere")) {
                            String hexVersion = HEX.encodeHexString(new byte[] {receBuf[8]}, true);
                            String hexMachineID = HEX.encodeHexString(new byte[] {receBuf[10]}, true);
                            String status = HEX.encodeHexString(new byte[] {receBuf[11]}, true);
                            String deviceName = ByteUtils.readString(receBuf, 12,
                                    rvDp.getLength(), StandardCharsets.UTF_8.name());
                            Log.d(TAG, "rvDp.hexVersion = " + hexVersion + ", hexMachineID = " + hexMachineID +
                                    ", status = " + status + ", deviceName = " + deviceName);
                            DeviceInfo deviceInfo = new DeviceInfo();
                            deviceInfo.setIp(rvDp.getAddress().getHostAddress());
                            deviceInfo.setStatus(status);
                            deviceInfo.setDeviceName(deviceName);
                            // scan is called directly on the pool thread, not posted to the main
                            // thread like onLog.
                            if (listener != null) {
                                listener.scan(deviceInfo);
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "receive: " + e.toString());
                } finally {
                    stopInternal();
                }
            }
        });

        fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "send start");
                    byte[] msg = "HelloPowermax".getBytes(StandardCharsets.UTF_8);
                    InetSocketAddress distDest = new InetSocketAddress(mBroadcastIp, mBroadcastPort);
                    DatagramPacket dpSend = new DatagramPacket(msg, msg.length, distDest);
                    // The do-while sends at counts 1 through 9; after the ninth send the count
                    // becomes 10 and the loop ends. So about 9 probes go out one second apart, and
                    // the finally block then stops the scan, closing the socket under the
                    // receiver.
                    int recycleSendCnt = 1;
                    do {
                        // stopInternal closes the socket and sets the field to null from another
                        // thread, so the sender checks it before each send. A change between the
                        // check and the send surfaces as an exception caught below.
                        if (datagramSocket == null || datagramSocket.isClosed()) {
                            return;
                        }
                        datagramSocket.send(dpSend);
                        Log.d(TAG, "send HelloPowermax(" + recycleSendCnt + "), desIp=" + dpSend.getAddress().getHostAddress()
                                + ",srcPort=" + datagramSocket.getLocalPort() + ",dstPort="
                                + dpSend.getPort());
                        sendLog("Udp-发送 HelloPowermax(" + recycleSendCnt + "), desIp=" + dpSend.getAddress().getHostAddress()
                                + ",srcPort=" + datagramSocket.getLocalPort() + ",dstPort="
                                + dpSend.getPort());

                        // shutdownNow in stopInternal interrupts this sleep, and the resulting
                        // InterruptedException ends the sender.
                        Thread.sleep(1000);
                    }while (++recycleSendCnt < 10);
                } catch (IOException | InterruptedException | NullPointerException e) {
                    Log.d(TAG, "send: " + e.toString());
                } finally {
                    stopInternal();
                }
            }
        });
    }

    public void stopScan(){
        stopInternal();
    }

    private void stopInternal(){
        // Stopping happens at most once per scan, so listeners get scanOver once, whether the
        // sender, the receiver or stopScan ends the scan.
        if (mIsStopped) {
            return;
        }
        mIsStopped = true;
        mIsStop = true;

        // Closing the socket makes the receiver's blocked receive call throw, which ends its loop.
        if (datagramSocket != null && !datagramSocket.isClosed()) {
            try {
                datagramSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        datagramSocket = null;
        if (fixedThreadPool != null && !fixedThreadPool.isShutdown())
            fixedThreadPool.shutdownNow();
        fixedThreadPool = null;
        if (listener != null) {
            listener.scanOver();
        }
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    public interface OnScanListener {
        //扫描到一个设备
        void scan(DeviceInfo deviceInfo);

        //扫描结束
        void scanOver();

        void onLog(String log);

    }

    /**
     * The listener is read when the posted runnable runs on the main thread, not when the log is
     * queued, so a listener cleared in between gets nothing.
     */
    private void sendLog(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLog(msg);
                }
            }
        });
    }
}
