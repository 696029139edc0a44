/*
 * Checked exception that carries only a message, which it passes to Exception's constructor.
 */
package cn.com.zenvifen.nsh.websockect.exception;

/**
 * socket 自定义异常，例如未连接时发送
 */
public class CusSocketException extends Exception {

    public CusSocketException(String message) {
        super(message);
    }
}
