/*
 * Groups the app's shared constants into nested holders: request codes for activity results and
 * for runtime permission requests, embroidery run states, web page routes, push channel names, web
 * operation types and intent extra keys. ActReqCode and PerReqCode reuse the numbers 2 to 6 for
 * the same actions, and the two do not clash because activity results and permission results
 * arrive through separate callbacks. The WebPath routes begin with "/#/" and are appended to
 * BuildConfig.WEB_URL, as SewControlSettingActivity does.
 */
package cn.com.zenvifen.nsh;

public class Constant {

    /**
     * Activity 或 Fragment 的请求码
     */
    public class ActReqCode {
        /**
         * 选视频
         */
        public static final int PICK_VIDEO = 2;
        /**
         * 录视频
         */
        public static final int TAKE_VIDEO = 3;
        /**
         * 选图片
         */
        public static final int PICK_IMAGE = 4;
        /**
         * 拍图片
         */
        public static final int TAKE_IMAGE = 5;
        /**
         * 选择dst文件
         */
        public static final int PICK_DST_FILE = 6;
        /**
         * 绣花文件设置界面
         */
        public static final int SEW_CONTROL_SETTING = 7;
        /**
         * 选中绣花图案，返回dst路径文件
         */
        public static final int SELECT_DST = 8;
    }

    /**
     * 动态权限请求码
     */
    public class PerReqCode {
        /**
         * 分享
         */
        public static final int SHARE = 1;
        /**
         * 选视频
         */
        public static final int PICK_VIDEO = 2;
        /**
         * 录视频
         */
        public static final int TAKE_VIDEO = 3;
        /**
         * 选图片
         */
        public static final int PICK_IMAGE = 4;
        /**
         * 拍图片
         */
        public static final int TAKE_IMAGE = 5;
        /**
         * 选择dst文件
         */
        public static final int PICK_DST_FILE = 6;
    }

    /**
     * 绣花状态
     */
    public class EmrStatus {
        /**
         * 停止绣花
         */
        public static final int STOPPED = 0;
        /**
         * 正在绣花
         */
        public static final int DOING = 1;
        /**
         * 结束绣花
         */
        public static final int FINISHED = 2;
        /**
         * 由于异常停止绣花
         */
        public static final int ERROR_STOPPED = 3;
    }

    /**
     * 网页路径
     */
    public class WebPath {
        /**
         * 绣花控制界面
         */
        public static final String CONTROL = "/#/home/control";
        /**
         * 绣花文件设置界面
         */
        public static final String CONTROL_SETTING = "/#/home/control/setting";
        /**
         * 上传图案界面
         */
        public static final String UPLOAD_PATTERN = "/#/my/design/detail";
    }

    /**
     * 推送方式
     */
    public class PushWay {
        /**
         * Push channels are identified by these plain lower-case strings, so any code that
         * compares against them must use exactly this spelling.
         */
        public  static final String GE_TUI = "getui";
        public  static final String XIAO_MI = "xiaomi";
        public  static final String HUA_WEI = "huawei";
        public  static final String OPPO = "oppo";
        public  static final String VIVO = "vivo";
    }

    /**
     * web 平台 类型
     */
    public static class WebOpType {
        public static final int WX_AUTH = 1; // 微信登录
        public static final int WX_PAY = 1; // 微信支付
    }

    /**
     * 回调参数
     */
    public static class ArgParam {
        /**
         * Keys for intent extras and callback data. The prefix of each name (INT_, STR_, BOOL_)
         * gives the type of value stored under the key; for example, BOOL_WX_PAY_RESULT holds a
         * boolean.
         */
        public static final String INT_TYPE = "type"; // 通讯业务类型
        public static final String STR_WX_AUTH_CODE = "wx_auth_code"; // 微信授权码
        public static final String BOOL_WX_PAY_RESULT = "wx_pay_result"; // 微信支付结果
        public static final String STR_DST_URL = "dst_url"; // dst文件地址
    }
}
