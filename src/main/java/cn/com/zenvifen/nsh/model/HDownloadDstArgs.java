/*
 * Carries a DST file URL, its preview image URL and two labels.
 */
package cn.com.zenvifen.nsh.model;

public class HDownloadDstArgs {
    public String dstUrl;
    public String previewImageUrl;
    public String embroiderName;
    public String tabName;
}
