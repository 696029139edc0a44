/*
 * Integer codes naming the operation that failed, which SocketClient passes as optionType to
 * onSocketError, plus a helper that turns a code into its name string.
 */
package cn.com.zenvifen.nsh.websockect;

public class OptionType {

    /**
     * 连接
     */
    public static final int CONNECT = 1;

    /**
     * 手动正常断开
     */
    public static final int DISCONNECT = 2;

    /**
     * 读
     */
    public static final int READ = 3;

    /**
     * 写
     */
    public static final int WRITE = 4;

    /**
     * 其他
     */
    public static final int OTHER = 10;

    public static String getOptionName(int optionType){
        switch (optionType){
            case CONNECT:
                return "CONNECT";
            case DISCONNECT:
                return "DISCONNECT";
            case READ:
                return "READ";
            case WRITE:
                return "WRITE";
            // Any code without its own case, such as 10 (OTHER) or 0, maps to "OTHER".
            default:
                return "OTHER";
        }
    }
}
