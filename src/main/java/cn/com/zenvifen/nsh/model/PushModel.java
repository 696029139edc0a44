/*
 * Pairs a push client id with the name of the push channel. PushHelper.getPushModel builds one of
 * these, with an empty id until a client id has been stored.
 */
package cn.com.zenvifen.nsh.model;

public class PushModel {
    private String pushId;
    private String pushWay;

    public PushModel(String pushId, String pushWay) {
        this.pushId = pushId;
        this.pushWay = pushWay;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getPushWay() {
        return pushWay;
    }

    public void setPushWay(String pushWay) {
        this.pushWay = pushWay;
    }
}
