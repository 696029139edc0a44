/*
 * Holds an error report in three settable fields: an int option type, a connect flag and an
 * exception. Nothing is validated, so optionType can hold any int, and unset fields default to 0,
 * false and null.
 */
package cn.com.zenvifen.nsh.websockect.model;

/**
 * 错误信息，optionType 取值见 OptionType
 */
public class ErrorModel {

    private int optionType;
    private boolean connect;
    private Exception exception;

    public int getOptionType() {
        return optionType;
    }

    public void setOptionType(int optionType) {
        this.optionType = optionType;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
