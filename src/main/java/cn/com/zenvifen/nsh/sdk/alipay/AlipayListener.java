/*
 * Receives a payment outcome, as a success flag and the parsed result, from AlipayHelper on the
 * main thread.
 */
package cn.com.zenvifen.nsh.sdk.alipay;

public interface AlipayListener {
    void onPayResult(boolean isSuccess, PayResult payResult);
}
