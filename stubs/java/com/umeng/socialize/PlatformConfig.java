// Stand-in for Umeng share (not served by any registry): keeps the platform keys the app configures.
package com.umeng.socialize;

/**
 * Stores the keys in fields nothing reads, whereas Umeng's SDK uses its configured keys when
 * sharing.
 */
public final class PlatformConfig {
    private static volatile String weixinId;
    private static volatile String weixinSecret;
    private static volatile String weixinFileProvider;
    private static volatile String qqId;
    private static volatile String qqKey;
    private static volatile String qqFileProvider;

    private PlatformConfig() {
    }

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }

    public static void setWXFileProvider(String authority) {
        weixinFileProvider = authority;
    }

    public static void setQQZone(String id, String key) {
        qqId = id;
        qqKey = key;
    }

    public static void setQQFileProvider(String authority) {
        qqFileProvider = authority;
    }
}
