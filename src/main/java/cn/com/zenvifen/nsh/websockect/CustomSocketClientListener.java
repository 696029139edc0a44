package cn.com.zenvifen.nsh.websockect;

/**
 * SocketClient delivers every callback on the main thread through its handler, so implementations
 * may touch the UI.
 */
public interface CustomSocketClientListener {

    /**
     * socket连接结果回调
     * @param isSuccess true：连接成功，false：连接失败
     * @param hostAddress 服务器主机ip地址
     * @param port 服务器主机 端口号
     * @param e 说明,连接失败的说明信息
     */
    void onSocketConnectResult(boolean isSuccess, String hostAddress, int port, Exception e);

    /**
     * 主动关闭断开回调，如果是意外断开，将在onSocketError回调
     */
    void onSocketDisconnect();

    /**
     * 读取服务器返回的内容
     * @param msg 返回的内容
     */
    void onSocketReadResponse(String msg);

    /**
     * 消息写入成功后回调
     * @param msg 写入的内容
     */
    void onSocketWriteResponse(String msg);

    /**
     * 连接发生错误回调
     * @param optionType 操作类型集合OptionType类
     * @param isConnect true：未断开，还可以进行其他操作，false：已断开
     * @param e 说明
     */
    void onSocketError(int optionType, boolean isConnect, Exception e);
}
