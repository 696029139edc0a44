/*
 * Carries a DST file and its preview image as Base64 text, with names and labels.
 */
package cn.com.zenvifen.nsh.model;

public class HSaveDstArgs {
    public String dstBase64;
    public String dstName;
    public String previewImageBase64;
    public String previewImageName;
    public String embroiderName;
    public String tabName;
}
