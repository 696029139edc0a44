/*
 * Drives a protocol of one-byte commands with an embroidery machine's controller over the shared
 * TcpClient singleton, whose callbacks (installed in the constructor) feed every received packet
 * into dealRecvData. Each send method records its command in currentCmd, and dealRecvData reads a
 * reply according to that pending command rather than by its own content. A file download is a
 * chain: sendFileInit, then each ACK_OK triggers sendFile for the next 1024-byte chunk, and after
 * the last one a delayed sendFileDone whose ACK_OK sets mStatus to CONFIRMED. sendResume gathers a
 * header, a length and data blocks into resumeDto, acknowledging each packet with sendAck. Once
 * CONFIRMED, unsolicited status packets are parsed and reported to EmListener.
 */
package cn.com.zenvifen.nsh.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.zenvifen.nsh.Constant;
import cn.com.zenvifen.nsh.model.TcpResumeDto;

import com.huawei.hms.utils.HEX;

import java.util.ArrayList;

/**
 * 电脑绣的tcp网络-功能操作通信
 */
public class EmTcpHelper {

    private static final String TAG = "EmTcpHelper";

    /**
     * 无命令
     */
    private int currentCmd = CMD.CMD_NONE;

    /**
     * 当前发送命令的时间戳
     */
    private long currentSendCmdTime = 0;

    /**
     * 状态,默认离线
     */
    private int mStatus = STATUS.OFFLINE;

    /* ==============================================发送数据参数==============================================*/
    /**
     * 要发送的文件数据
     */
    private byte[] mDstFileData;
    /**
     * Index in mDstFileData of the next chunk to send; reset to 0 by sendFile(true) and by
     * initCmdData.
     */
    private int offset; // 字节偏移
    /**
     * Bytes of mDstFileData not yet sent; sendFile treats 0 as end of file and schedules the done
     * command.
     */
    private int left; // 字节剩余

    /**
     * Bound to the main looper; used for the delayed file-done task and the two-stage stop
     * timeout, and to remove them.
     */
    private Handler mHandler;

    /**
     * 监听器
     */
    private EmListener mEmListener;

    /**
     * Receives connection, command, status and resume events; every call site checks mEmListener
     * for null first.
     */
    public interface EmListener {

        /**
         * 建立连接时
         *
         * @param ip
         * @param port
         */
        void onConnect(String ip, int port);

        /**
         * 断开连接
         *
         * @param ip
         */
        void onDisConnect(String ip, String tip);

        /**
         * 向服务器发送操作指令
         *
         * @param cmd
         */
        void onCmdSend(int cmd);

        /**
         * 向服务器发送指令结果
         *  @param cmd
         * @param result
         * @param tip
         */
        void onCmdResult(int cmd, boolean result, String tip);

        /**
         * 状态
         *  @param status
         * @param tip
         */
        void onStatusData(int status, String tip);

        /**
         * 针数变化
         * @param stitch
         */
        void onStitchNumChange(int stitch);

        /**
         * 绣面恢复
         * @param result
         * @param dto
         */
        void onResumeResult(boolean result, TcpResumeDto dto);
    }

    /**
     * Values of mStatus: OFFLINE after a disconnect or a final error, NOT_CONFIRMED after connect,
     * quit, finish or a failed resume, CONFIRMED after a successful download or resume.
     */
    public class STATUS {

        /**
         * 离线
         */
        public static final int OFFLINE = 1;

        /**
         * 已连接，但未确认
         */
        public static final int NOT_CONFIRMED = 2;

        /**
         * 已确认
         */
        public static final int CONFIRMED = 3;


    }

    /**
     * Stop-reason codes read from byte 6 of an ERROR_STOPPED status packet and turned into text by
     * getExceptTip.
     */
    public class EXCEPT_CODE {

        public static final int COLOR_CHANGE = 0; //0：换色停车
        public static final int BROKEN_SURFACE_LINE = 1; //1：面线断停车
        public static final int LACK_BOTTOM_LINE = 2; //2：底线不足停车
        public static final int PRESSER_FOOT_UP = 3; //3：请抬起压脚后，使用机器启动
        public static final int PRESSER_FOOT_DOWN = 4; //4：请放下压脚后，使用机器启动
        public static final int ERROR_OTHER = 5; //5：异常，请尽快去机器上查看

    }

    /**
     * Command bytes written as the first byte of each outgoing packet; 0x01 and 0x07 also lead the
     * controller's ACK and status replies, and CMD_NONE marks that no reply is awaited.
     */
    public class CMD {

        /**
         * 无命令
         */
        public static final int CMD_NONE = -1;

        /**
         * 加载要发送的文件，打开DST文件
         */
        public static final int CMD_SENDFILE_INIT = 0;

        /**
         * 发送要发送的文件数据
         */
        public static final int CMD_SENDFILE_DATA = 2;

        /**
         * 发送数据完成
         */
        public static final int CMD_SENDFILE_DONE = 3;

        /**
         * 机器启动
         */
        public static final int CMD_START = 4;

        /**
         * 暂停停车
         */
        public static final int CMD_STOP = 5;

        /**
         * 任务修线
         */
        public static final int CMD_TRIM = 6;

        /**
         * 机器状态
         */
        public static final int CMD_STATUS = 7;

        /**
         * 绣面恢复
         */
        public static final int CMD_RESUME = 8;

        /**
         * 重新分配Apppemcontroller连接
         */
        public static final int CMD_SEEK = 9;

        /**
         * TCP断开
         */
        public static final int CMD_DISCONNECT = 10;

        /**
         * 任务恢复后，返回上位机的确认命令
         */
        public static final int CMD_ACK = 1;

        /**
         * 任务恢复后，退出恢复，直接返回初始状态
         */
        public static final int CMD_QUIT = 16;
    }

    /**
     * Registers a listener on the TcpClient singleton that turns connection events into mStatus
     * changes and EmListener calls and routes every read into dealRecvData.
     */
    public EmTcpHelper(EmListener listener) {
        this.mEmListener = listener;
        mHandler = new Handler(Looper.getMainLooper());

        TcpClient.getInstance().setListener(new TcpClient.Listener() {
            @Override
            public void onConnect(String ip, int port) {
                print("TCP-连接:" + ip + ":" + port);
                // A fresh link is not yet confirmed; a download or resume must succeed before
                // status packets are parsed.
                mStatus = STATUS.NOT_CONFIRMED;
                // Drops any pending command and file transfer left from an earlier connection.
                initCmdData();
                if (mEmListener != null) {
                    mEmListener.onConnect(ip, port);
                }
            }

            @Override
            public void onDisConnect(String ip) {
                print("TCP-断开:" + ip);
                mStatus = STATUS.OFFLINE;
                initCmdData();
                if (mEmListener != null) {
                    mEmListener.onDisConnect(ip, null);
                }
            }

            @Override
            public void onError(boolean reConnect, String message) {
                print(message);
                // A reconnecting error keeps the current state; only a final error is reported as
                // a disconnect, with the error message as the tip.
                if (!reConnect) {
                    mStatus = STATUS.OFFLINE;
                    initCmdData();
                    if (mEmListener != null) {
                        mEmListener.onDisConnect("连接被断开", message);
                    }
                }
            }

            @Override
            public void onRead(byte[] readBytes) {
                String ret = HEX.encodeHexString(readBytes, false);
                print("TCP-接收:" + ret);
                // Any received packet cancels the stop-timeout task if it is already queued, so a
                // reply rather than the timeout decides that stop.
                if(runnableSendStop != null) {
                    Log.d(TAG, "recv, runnableSendStop is remove");
                    mHandler.removeCallbacks(runnableSendStop);
                    runnableSendStop = null;
                }
                dealRecvData(readBytes);
            }

            @Override
            public void onWrite(byte[] writeBytes) {

            }
        });
    }

    /**
     * 切换状态
     * @param status
     */
    public void setStatus(int status){
        // Only mStatus changes; currentCmd and the transfer fields keep their values.
        mStatus = status;
    }

    /**
     * 机器收到数据后，向电脑绣发送ACK=0x01
     */
    public void sendAck() {
        // Sends the lone byte 0x01 without touching currentCmd, so replies keep going to the
        // branch of the command in progress, which the resume transfer relies on.
        byte[] sendBytes = new byte[]{CMD.CMD_ACK};
        print("TCP-发送:" + HEX.encodeHexString(sendBytes, true));
        currentSendCmdTime = System.currentTimeMillis();
        TcpClient.getInstance().sendChar(sendBytes);
    }

    /**
     * Accumulates the resume header and data blocks across several packets; replaced by sendResume
     * and again by the header packet.
     */
    TcpResumeDto resumeDto; // 绣面恢复参数

    /**
     * 发送暂停指令后，延时认为暂停成功的任务，收到回复时取消
     */
    Runnable runnableSendStop;

    /**
     * 发送绣面恢复指令 0x08
     */
    public void sendResume() {
        // Starts with an empty object so a length packet that arrives before the header still has
        // something to fill.
        resumeDto = new TcpResumeDto();
        resumeDto.embDataIndex = 0;
        resumeDto.dataLength = 0;
        resumeDto.embData = null;

        byte[] sendBytes = new byte[]{CMD.CMD_RESUME};
        print("TCP-发送:" + HEX.encodeHexString(sendBytes, true));
        // Every following packet now goes through the resume branch of dealRecvData until a
        // failure or the end packet clears the command.
        currentCmd = CMD.CMD_RESUME;
        currentSendCmdTime = System.currentTimeMillis();
        TcpClient.getInstance().sendChar(sendBytes);
        if (mEmListener != null) {
            mEmListener.onCmdSend(currentCmd);
        }
    }

    /**
     * 绣花任务下发之后，需要执行任务下发，即将dst文件整个下载到绣花机内存之中
     *
     * @param fileData
     */
    public void sendFileInit(byte[] fileData) {
        // The length follows the command as four little-endian bytes; e.g. 1300 bytes (0x514) is
        // sent as 00 14 05 00 00.
        int lenght = fileData.length;
        // Kept for sendFile, which starts only once the controller ACKs this init.
        this.mDstFileData = fileData;
        byte[] sendBytes = new byte[]{CMD.CMD_SENDFILE_INIT, (byte) (lenght & 0xff), (byte) ((lenght >> 8) & 0xff), (byte) ((lenght >> 16) & 0xff), (byte) ((lenght >> 24) & 0xff)};
        print("TCP-发送:" + HEX.encodeHexString(sendBytes, true));
        currentCmd = CMD.CMD_SENDFILE_INIT;
        currentSendCmdTime = System.currentTimeMillis();
        TcpClient.getInstance().sendChar(sendBytes);
        if (mEmListener != null) {
            mEmListener.onCmdSend(currentCmd);
        }
    }

    /**
     * 发送 DST文件数据, 由CMD.CMD_SENDFILE_DATA指令触发
     */
    private void sendFile(boolean isFirst) {
        // Without file data nothing is sent and the download chain stops here.
        if (mDstFileData == null || mDstFileData.length <= 0) {
            return;
        }
        // The first call after the init ACK resets the cursor; later calls continue after the
        // previous chunk.
        if (isFirst) {
            left = mDstFileData.length;
            offset = 0;
        }

        // Every byte has been sent and acknowledged; the done command follows after 3 seconds
        // unless a finishCMD call, such as from a disconnect, removes the task first.
        if (left == 0) {
            // 文件发送完成
            if (mHandler != null) {
                mHandler.postDelayed(runnableSendFileDone, 3 * 1000);
            }
        } else {
            int cmdSend = CMD.CMD_SENDFILE_DATA;
            // Each chunk carries at most 1024 file bytes after the command byte; e.g. a 2500-byte
            // file goes as 1024, 1024 and 452 bytes, each only after the previous one's ACK_OK.
            int pageSize = 1024;
            int realSize = 0;
            if (left > pageSize) {
                realSize = pageSize;
            } else {
                realSize = left;
            }

            // Packet layout: byte 0 is CMD_SENDFILE_DATA (0x02), the rest is the next slice of the
            // file.
            byte[] cmdData = new byte[realSize + 1];
            System.arraycopy(new byte[]{(byte) cmdSend}, 0, cmdData, 0, 1);
            System.arraycopy(mDstFileData, offset, cmdData, 1, realSize);

            // The cursor advances when the chunk is sent; the next call continues from here once
            // dealRecvData sees the ACK_OK.
            offset += realSize;
            left -= realSize;
            print("sendFile TCP-发送:" + HEX.encodeHexString(cmdData, true));
            currentCmd = cmdSend;
            currentSendCmdTime = System.currentTimeMillis();
            TcpClient.getInstance().sendChar(cmdData);

            if (mEmListener != null) {
                mEmListener.onCmdSend(currentCmd);
            }
        }
    }

    /**
     * Posted by sendFile after the last chunk and removed by finishCMD, so the done command goes
     * out only if no finishCMD runs during the delay.
     */
    Runnable runnableSendFileDone = new Runnable() {
        @Override
        public void run() {
            // 文件发送完成
            sendFileDone();
        }
    };

    /**
     * 电脑绣给控制板发送CMD_FILE_SEND_DONE指令，表示将dst文件数据都下载完成
     */
    private void sendFileDone() {
        // Its ACK_OK sets mStatus to CONFIRMED in dealRecvData, which turns on status packet
        // parsing.
        int cmdSend = CMD.CMD_SENDFILE_DONE;
        byte[] sendBytes = new byte[]{(byte) cmdSend};
        print("sendFileDone TCP-发送:" + HEX.encodeHexString(sendBytes, true));
        currentCmd = cmdSend;
        currentSendCmdTime = System.currentTimeMillis();
        TcpClient.getInstance().sendChar(sendBytes);
        if (mEmListener != null) {
            mEmListener.onCmdSend(currentCmd);
        }
    }

    /**
     * dst文件下载完成后，发送启动指令
     */
    public void sendStart() {
        // The start reply has no branch of its own, so currentCmd stays CMD_START, which isStart
        // reports, until another command, a FINISHED status or a connection reset clears it.
        int cmdSend = CMD.CMD_START;
        byte[] sendBytes = new byte[]{(byte) cmdSend};
        print("sendStart TCP-发送:" + HEX.encodeHexString(sendBytes, true));
        currentCmd = cmdSend;
        currentSendCmdTime = System.currentTimeMillis();
        TcpClient.getInstance().sendChar(sendBytes);
        if (mEmListener != null) {
            mEmListener.onCmdSend(currentCmd);
        }
    }

    public boolean isStart(){
        return currentCmd == CMD.CMD_START;
    }

    /**
     * 发送暂停指令
     */
    public void sendStop() {
        // Stop replies fall into the default branch, which never reports a stop result, so success
        // is assumed on silence below.
        int cmdSend = CMD.CMD_STOP;
        byte[] sendBytes = new byte[]{(byte) cmdSend};
        print("sendStop TCP-发送:" + HEX.encodeHexString(sendBytes, true));
        currentCmd = cmdSend;
        currentSendCmdTime = System.currentTimeMillis();
        TcpClient.getInstance().sendChar(sendBytes);
        if (mEmListener != null) {
            mEmListener.onCmdSend(currentCmd);
        }
        // After 2.5 s a task is queued that reports CMD_STOP as succeeded 2.5 s later, unless a
        // received packet removes it first.
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // controller收到停止命令后一直没有接到回复，则认为是stop成功
                    Log.d(TAG, "sendStop, run runnableSendStop");
                    // The same object is kept in runnableSendStop so onRead can remove it by
                    // reference.
                    if(runnableSendStop == null) {
                        runnableSendStop = new Runnable() {
                            @Override
                            public void run() {
                                if (mEmListener != null) {
                                    Log.d(TAG, "runnableSendStop, cmd_stop");
                                    mEmListener.onCmdResult(CMD.CMD_STOP, true, "");
                                }
                            }
                        };
                    }
                    mHandler.postDelayed(runnableSendStop, 2500);
                }
            }, 2500);
        }

    }

    /**
     * 主要通信协议
     * 发送 0x10 表示退出设置   用于取消绣花恢复跳转阶段
     */
    public void sendQuit() {
        // Leaves the resume flow: the CMD_QUIT branch ignores every reply, so all packets are
        // dropped until another command is sent or the connection resets.
        int cmdSend = CMD.CMD_QUIT;
        byte[] sendBytes = new byte[]{(byte) cmdSend};
        print("sendQuit TCP-发送:" + HEX.encodeHexString(sendBytes, true));
        currentCmd = cmdSend;
        currentSendCmdTime = System.currentTimeMillis();
        TcpClient.getInstance().sendChar(sendBytes);
        if (mEmListener != null) {
            mEmListener.onCmdSend(currentCmd);
        }
        mStatus = STATUS.NOT_CONFIRMED;
    }

    /**
     * 发送断线指令
     */
    public void sendTrim() {
        // Like start and stop, trim has no reply branch of its own; its replies fall into the
        // default branch.
        int cmdSend = CMD.CMD_TRIM;
        byte[] sendBytes = new byte[]{(byte) cmdSend};
        print("sendTrim TCP-发送:" + HEX.encodeHexString(sendBytes, true));
        currentCmd = cmdSend;
        currentSendCmdTime = System.currentTimeMillis();
        TcpClient.getInstance().sendChar(sendBytes);
        if (mEmListener != null) {
            mEmListener.onCmdSend(currentCmd);
        }
    }

    /**
     * Returns the pending command and clears it with its timestamp and any queued file-done task;
     * callers here ignore the returned value.
     */
    private int finishCMD() {
        int tmpCMD = currentCmd;
        currentCmd = CMD.CMD_NONE;
        currentSendCmdTime = 0;
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableSendFileDone);
        }
        return tmpCMD;
    }

    /**
     * 处理控制板返回的消息
     */
    public void dealRecvData(byte[] recvBytes) {
        Log.d(TAG, "receive currentCmd: " + currentCmd);
        // The pending command, not the packet, decides how these bytes are read.
        switch (currentCmd) {
            case CMD.CMD_SENDFILE_INIT: {
                // 文件加载返回
                finishCMD();
                // formatRecv gives 1 for anything but ACK_OK or a known status; only an ACK packet
                // (0x01) carries a failure code in byte 1 for the tip.
                int result = formatRecv(recvBytes);
                if (result == 1) {
                    print("print Bad dst file loaded");
                    String errorTip = "";
                    if(recvBytes[0] == 0x01){
                        errorTip = getAckFailTip(recvBytes[1]);
                    }
                    if (mEmListener != null) {
                        mEmListener.onCmdResult(CMD.CMD_SENDFILE_INIT, false, errorTip);
                    }
                } else {
                    if (mEmListener != null) {
                        mEmListener.onCmdResult(CMD.CMD_SENDFILE_INIT, true, "");
                    }
                    // The init ACK starts the chunk chain from offset 0.
                    sendFile(true);
                }
                break;
            }
            case CMD.CMD_SENDFILE_DATA: {
                // 文件发送回复
                finishCMD();
                int result = formatRecv(recvBytes);
                if (result == 1) {
                    print("print Load dst file failed");
                    String errorTip = "";
                    if(recvBytes[0] == 0x01){
                        errorTip = getAckFailTip(recvBytes[1]);
                    }
                    if (mEmListener != null) {
                        mEmListener.onCmdResult(CMD.CMD_SENDFILE_DATA, false, errorTip);
                    }
                } else {
                    if (mEmListener != null) {
                        mEmListener.onCmdResult(CMD.CMD_SENDFILE_DATA, true, "");
                    }
                    // Each data ACK triggers the next chunk, or the delayed done command once left
                    // is 0.
                    sendFile(false);
                }
                break;
            }
            case CMD.CMD_SENDFILE_DONE: {
                // 文件发送完成返回
                finishCMD();
                String tip = "";
                print(HEX.encodeHexString(recvBytes, true));
                int result = formatRecv(recvBytes);
                if (result == 1) {
                    if(recvBytes[0] == 0x01){
                        tip = getAckFailTip(recvBytes[1]);
                    }
                    if (mEmListener != null) {
                        mEmListener.onCmdResult(CMD.CMD_SENDFILE_DONE, false, tip);
                    }
                } else {
                    // Download done: from now on unsolicited status packets are parsed in the
                    // default branch.
                    mStatus = STATUS.CONFIRMED;
                    if (mEmListener != null) {
                        mEmListener.onCmdResult(CMD.CMD_SENDFILE_DONE, true, "");
                    }
                }
                break;
            }

            case CMD.CMD_RESUME: {
                // formatResumeRecv maps the packet to 0 (header), 3 (failure), 11 (data length),
                // 12 (data block), 13 (end) or -99 (ignored); currentCmd stays CMD_RESUME until a
                // failure or the end.
                int resumeStatus = formatResumeRecv(recvBytes);
                if (resumeStatus == -99) {
                    return;
                }
                if (resumeStatus == 3) {
                    // 恢复失败
                    print("print Resume failed");
                    mStatus = STATUS.NOT_CONFIRMED;
                    finishCMD();
                    if (mEmListener != null) {
                        mEmListener.onResumeResult(false, null);
                    }
                } else if (resumeStatus == 0) {
                    // Header fields replace the DTO, then the ACK asks the controller for the next
                    // packet.
                    resumeDto = formatResumeAckOkDto(recvBytes);
                    sendAck();
                } else if (resumeStatus == 11) {
                    // Length packet: bytes 1..4 hold the little-endian data length; e.g. 00 10 27
                    // 00 00 gives 10000 and allocates a 10000-byte buffer.
                    int pos = 0;
                    if (resumeDto == null || recvBytes.length < pos + 5) {
                        resumeFailed();
                        break;
                    }
                    int dataLength = (recvBytes[pos + 1] & 0xff) | (recvBytes[pos + 2] & 0xff) << 8 | (recvBytes[pos + 3] & 0xff) << 16 | (recvBytes[pos + 4] & 0xff) << 24;
                    // A length with the top bit of byte 4 set is negative and cannot size an
                    // array, so the resume fails instead.
                    if (dataLength < 0) {
                        resumeFailed();
                        break;
                    }
                    resumeDto.dataLength = dataLength;
                    resumeDto.embData = new byte[resumeDto.dataLength];
                    resumeDto.embDataIndex = 0;
                    sendAck();
                } else if (resumeStatus == 12) {
                    // Data block: everything after byte 0 is appended at embDataIndex; the checks
                    // reject a block that would run past the announced length.
                    int pos = 1;
                    int reviceLen = recvBytes.length - pos;

                    if (resumeDto == null || resumeDto.embData == null || reviceLen < 0
                            || resumeDto.embDataIndex < 0
                            || resumeDto.embDataIndex > resumeDto.embData.length
                            || reviceLen > resumeDto.embData.length - resumeDto.embDataIndex) {
                        resumeFailed();
                        break;
                    }
                    System.arraycopy(recvBytes, pos, resumeDto.embData, resumeDto.embDataIndex, reviceLen);
                    resumeDto.embDataIndex += reviceLen;

                    sendAck();
                } else if (resumeStatus == 13) {
                    // End packet: acknowledged, then the collected DTO is handed over and
                    // CONFIRMED turns on status parsing.
                    sendAck();
                    finishCMD();
                    mStatus = STATUS.CONFIRMED;
                    if (mEmListener != null) {
                        mEmListener.onResumeResult(true, resumeDto);
                    }
                }

                break;
            }
            // Replies after a quit are ignored and currentCmd stays CMD_QUIT.
            case CMD.CMD_QUIT: {

                break;
            }

            default: {

                // A status packet may hold several 6-byte records, each with 0x07 in byte 0, the
                // state in byte 1 and, for DOING, a little-endian stitch count in bytes 2..5.
                if (mStatus == STATUS.CONFIRMED) {
                    byte[] resultData = new byte[recvBytes.length];
                    int maxIndex = 0;
                    int step = 6;
                    while (recvBytes.length > maxIndex){

                        // Moves the unread tail to the front of resultData so each record is read
                        // from index 0.
                        System.arraycopy(recvBytes, maxIndex, resultData, 0, recvBytes.length - maxIndex);

                        try {
                            // Parsing ends at the first record that is not 0x07 or whose state is
                            // not DOING; FINISHED, ERROR_STOPPED and STOPPED end it after being
                            // reported.
                            if (resultData[0] != CMD.CMD_STATUS) {
                                //数据包异常，无法解析
                                print("print Bad protocol packet not 0x07 返回，cmd=" + resultData[0]);
                                break;
                            }

                            if (resultData[1] == Constant.EmrStatus.FINISHED) {
                                //完成刺绣
                                print("print Complete");
                                // Back to NOT_CONFIRMED with no pending command, so later status
                                // packets are only acknowledged.
                                mStatus = STATUS.NOT_CONFIRMED;
                                finishCMD();
                                if (mEmListener != null) {
                                    mEmListener.onStatusData(Constant.EmrStatus.FINISHED, "完成刺绣");
                                }
                                break;
                            } else if (resultData[1] == Constant.EmrStatus.ERROR_STOPPED) {
                                // stop
                                print("print stop except" + resultData[6] + " start to continue ...");
                                if (mEmListener != null) {
                                    mEmListener.onStatusData(Constant.EmrStatus.ERROR_STOPPED, getExceptTip(resultData[6]));
                                }
                                break;
                            } else if (resultData[1] == Constant.EmrStatus.STOPPED) {
                                // stop
                                print("stop normal");
                                if (mEmListener != null) {
                                    mEmListener.onStatusData(Constant.EmrStatus.STOPPED, null);
                                }
                                break;
                            } else if (resultData[1] == Constant.EmrStatus.DOING) {
                                // stitch
                                String stitchStr ="";
                                int stitchNum = 0;
                                // Only the first record's count is reported, later DOING records
                                // are skipped by step; e.g. bytes 2..5 of 10 27 00 00 report 10000
                                // stitches.
                                if (maxIndex == 0) {
                                    stitchStr = HEX.encodeHexString(new byte[]{resultData[5], resultData[4], resultData[3], resultData[2]}, true);
                                    // A count with the top bit set fails parseInt and lands in the
                                    // catch, which ends the loop.
                                    stitchNum = Integer.parseInt(stitchStr, 16);
                                    print("print stitch:" + stitchNum);
                                    if (mEmListener != null) {
                                        mEmListener.onStitchNumChange(stitchNum);
                                    }
                                }
                                maxIndex += step;
                            } else {
                                print("print Bad protocol packet, Status code=" + resultData[1]);
                                break;
                            }
                        } catch (Exception e) {
                            print("print Bad protocol packet Exception,e=" + e.getMessage());
                            break;
                        }
                    }
                } else {
                    // Before confirmation, unsolicited status packets are only acknowledged, and
                    // only when no command is pending.
                    if (currentCmd == CMD.CMD_NONE) {
                        if (recvBytes[0] == CMD.CMD_STATUS) {
                            sendAck();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 绣面恢复失败
     */
    private void resumeFailed() {
        // Same outcome as a failure packet: state back to NOT_CONFIRMED, command cleared, listener
        // told with a null DTO.
        print("print Resume failed");
        mStatus = STATUS.NOT_CONFIRMED;
        finishCMD();
        if (mEmListener != null) {
            mEmListener.onResumeResult(false, null);
        }
    }

    /**
     * 解析接到的消息
     *
     * @param recvBytes
     */
    private int formatRecv(byte[] recvBytes) {
        // Gives 0 for ACK_OK (01 00) or a 0x07 status of STOPPED, DOING or FINISHED, otherwise 1;
        // a packet under two bytes throws here and also yields 1.
        try {
            if (recvBytes[0] == CMD.CMD_ACK) {
                //ACK_OK
                if (recvBytes[1] == 0x00) {
                    print("ACK_OK");
                    return 0;
                } else {
                    print("ACK_fail:" + HEX.encodeHexString(new byte[]{recvBytes[1]}, true));
                    return 1;
                }
            } else if (recvBytes[0] == CMD.CMD_STATUS) {
                /** 状态 **/
                if (recvBytes[1] == Constant.EmrStatus.STOPPED) {
                    print("stop normal");
                    return 0;
                } else if (recvBytes[1] == Constant.EmrStatus.DOING) {
                    print("doing");
                    return 0;
                } else if (recvBytes[1] == Constant.EmrStatus.FINISHED) {
                    print("complete");
                    return 0;
                } else {
                    print("print Status error");
                    return 1;
                }
            } else {
                print("print Un-expect code:" + HEX.encodeHexString(new byte[]{recvBytes[0]}, true));
                return 1;
            }
        } catch (Exception exception) {
            print("print timeout");
            return 1;
        }
    }

    /**
     * 解析接收到的绣面恢复
     *
     * @param recvBytes
     */
    private int formatResumeRecv(byte[] recvBytes) {
        int type = -99;
        // A header needs at least 16 bytes: two ACK bytes, state, colour count, two 4-byte stitch
        // counts and one 4-byte colour; a shorter 01 00 packet falls through to -99.
        if (recvBytes[0] == 0x01 && recvBytes[1] == 0x00 && recvBytes.length > 15) {
            print("RESUME_ACK_OK");
            type = 0;
            return type;
        } else {
            if (recvBytes[0] == 0x01 && recvBytes[1] == 0x03) {
                type = 3;
            } else if (recvBytes[0] == 0x00) {
                type = 11;
            } else if (recvBytes[0] == 0x02) {
                type = 12;
            } else if (recvBytes[0] == 0x03) {
                type = 13;
            } else {
                type = -99;
            }
        }
        return type;
    }

    /**
     * 重置命令状态
     */
    public void initCmdData() {
        // Forgets the pending command and the file being sent; mStatus and resumeDto keep their
        // values.
        finishCMD();

        mDstFileData = null;
        left = 0;
        offset = 0;
    }

    private void print(String msg) {
        Log.d(TAG, msg);
    }

    public void connect(String ip){
        // Always connects to port 34163 on the given address; the outcome arrives through the
        // listener set in the constructor.
        TcpClient.getInstance().connect(ip, 34163);
    }

    public void close(){
        TcpClient.getInstance().close();
    }

    public boolean isConnect(){
        // True as soon as the TCP link is up, even before a download or resume has confirmed the
        // machine.
        return mStatus != STATUS.OFFLINE;
    }

    public boolean isConfirmed(){
        return mStatus == STATUS.CONFIRMED;
    }

    private String getExceptTip(byte targetData){
        String tip = "";
        if (targetData == EXCEPT_CODE.COLOR_CHANGE) {
            tip = "换色停车，请换色后使用机器启动";
        } else if (targetData == EXCEPT_CODE.BROKEN_SURFACE_LINE) {
            tip = "面线断停车，请修复后使用机器启动";
        } else if (targetData == EXCEPT_CODE.LACK_BOTTOM_LINE) {
            tip = "底线不足停车，请修复后使用机器启动";
        } else if (targetData == EXCEPT_CODE.PRESSER_FOOT_UP) {
            tip = "请抬起压脚后，使用机器启动";
        } else if (targetData == EXCEPT_CODE.PRESSER_FOOT_DOWN) {
            tip = "请放下压脚后，使用机器启动";
        } else if (targetData == EXCEPT_CODE.ERROR_OTHER) {
            tip = "异常，请尽快去机器上查看";
        } else {
            // Unknown codes still yield a message carrying the raw signed byte value.
            tip = "异常，请尽快去机器上查看，失败码未知-" + Byte.toString(targetData);
        }
        return tip;
    }

    /**
     * Reads failure codes from byte 1 of an ACK packet; values other than 1 to 3 are reported with
     * the raw byte.
     */
    private String getAckFailTip(byte targetData){
        String tip = "";
        if(targetData == 0x01){
            tip = "尺寸超出许可";
        }else if(targetData == 0x02){
            tip = "花样尺寸超限";
        }else if(targetData == 0x03){
            tip = "无法恢复上次任务";
        }else {
            tip = "失败Ack返回，失败码未知-" + Byte.toString(targetData);
        }
        return tip;
    }

    /**
     * Header layout after 01 00: byte 2 state (0x01 gives 1, anything else 0), byte 3 colour
     * count, bytes 4..7 total and 8..11 done stitches, both little-endian, then little-endian
     * 4-byte colours.
     */
    private TcpResumeDto formatResumeAckOkDto(byte[] recvBytes) {
        TcpResumeDto resumeDto = new TcpResumeDto();
        // 0x01 0x00 0x01FF 0x00000000 0xFFFF0000 0xFFFF0000  0x00000000 0xFFFF0000
        int pos = 0;
        pos += 2;

        // 绣花状态
        if (recvBytes[pos] == 0x01) {
            resumeDto.embStatus = 1;
        } else {
            resumeDto.embStatus = 0;
        }
        pos += 1;

        // 颜色总数
        String ret = HEX.encodeHexString(new byte[]{recvBytes[pos]}, true);
        // The byte is read unsigned through its two-digit hex form, so 0xFF gives 255 colours.
        resumeDto.colorNum = Integer.parseInt(ret, 16);
        pos += 1;

        // 总针数
        ret = HEX.encodeHexString(new byte[]{recvBytes[pos + 3], recvBytes[pos + 2], recvBytes[pos + 1], recvBytes[pos]}, true);
        resumeDto.totalStitch = Integer.parseInt(ret, 16);
        pos += 4;

        // 已绣针数
        ret = HEX.encodeHexString(new byte[]{recvBytes[pos + 3], recvBytes[pos + 2], recvBytes[pos + 1], recvBytes[pos]}, true);
        resumeDto.currentStitch = Integer.parseInt(ret, 16);

        pos += 4;

        resumeDto.colorList = new ArrayList<>();
        // 颜色顺序
        while (recvBytes.length >= pos + 4) {
            ret = HEX.encodeHexString(new byte[]{recvBytes[pos + 3], recvBytes[pos + 2], recvBytes[pos + 1], recvBytes[pos]}, true);
            resumeDto.colorList.add(Integer.parseInt(ret, 16));
            pos += 4;
        }

        Log.i(TAG, "formatResumeAckOkDto : " + resumeDto.toString());
        return resumeDto;
    }
}
