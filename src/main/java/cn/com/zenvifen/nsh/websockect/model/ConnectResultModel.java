/*
 * Holds the outcome of one connection attempt in plain mutable fields, set and read through
 * accessors: a success flag, the host address and port, and an exception. Nothing is validated, so
 * unset fields keep the Java defaults of false, null and 0.
 */
package cn.com.zenvifen.nsh.websockect.model;

/**
 * 连接结果
 */
public class ConnectResultModel {

    private boolean success;
    private String hostAddress;
    private int port;
    private Exception exception;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
