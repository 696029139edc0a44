// Stand-in for Umeng share (not served by any registry): the share targets the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("weixin"),
    QQ("qq"),
    WEIXIN_CIRCLE("weixin_circle");

    private final String name;

    SHARE_MEDIA(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
