/*
 * Package-private holder for a push client id and push way name.
 */
package cn.com.zenvifen.nsh.model;

class getVersionInfoResModel {
    public String pushId;
    public String pushWay;   // huawei/getui
}
