/*
 * Holds one DST file URL behind a plain getter and setter.
 */
package cn.com.zenvifen.nsh.model;

public class HUploadDstArgs {

    private String dstUrl;

    public String getDstUrl() {
        return dstUrl;
    }

    public void setDstUrl(String dstUrl) {
        this.dstUrl = dstUrl;
    }
}
