package cn.com.zenvifen.nsh;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.com.zenvifen.nsh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "1.0.11";
  public static final String TENCENT_APP_KEY = "TENCENT_APP_KEY";
  public static final String WECHAT_APP_SECRET = "WECHAT_APP_SECRET";
  public static final String WEB_URL = "${web.url}";
  public static final String SCAN_ADDRESS = "${scan.address}";
  public static final String UMENG_APP_KEY = "UMENG_APP_KEY";
  public static final String WECHAT_APP_ID = "WECHAT_APP_ID";
  public static final String TENCENT_APP_ID = "TENCENT_APP_ID";
  public static final String UMENG_CHANNEL = "pro";
}
