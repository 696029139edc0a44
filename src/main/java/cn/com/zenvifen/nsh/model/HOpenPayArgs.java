/*
 * Carries the signed fields needed to start a payment, plus a type code.
 */
package cn.com.zenvifen.nsh.model;

public class HOpenPayArgs {
    public int payType;
    public String nonceStr;
    public String timeStamp;
    public String partnerId;
    public String prepayId;
    public String sign;
    public String orderInfo;// 支付宝用到

}
