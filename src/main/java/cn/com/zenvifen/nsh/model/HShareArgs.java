/*
 * Carries share parameters from the web page: link, title, image URL, description and target type;
 * there are no setters, so the values are only read through the getters.
 */
package cn.com.zenvifen.nsh.model;

/**
 * 页面传来的分享参数
 */
public class HShareArgs {

    private String url;
    private String title;
    private String img_url;
    private String desc;

    /**
     * 1: 微信, 2: QQ, 其他: 朋友圈
     */
    private int type;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getDesc() {
        return desc;
    }

    public int getType() {
        return type;
    }
}
