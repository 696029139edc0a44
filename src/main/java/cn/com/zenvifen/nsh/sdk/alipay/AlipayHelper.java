/*
 * Runs an Alipay payment on a worker thread and reports the result on the main thread. alipayV2
 * starts a new thread that blocks in PayTask.payV2, then sends the result map to a Handler bound
 * to the activity's main looper. handleMessage wraps the map in PayResult and calls the listener
 * with true only when resultStatus is "9000". Each call starts its own thread and shares the one
 * handler and listener.
 */
package cn.com.zenvifen.nsh.sdk.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝工具类
 */
public class AlipayHelper {

    private Activity mActivity;

    private static final int SDK_PAY_FLAG = 1;

    private AlipayListener mAlipayListener;

    private Handler mHandler;

    public AlipayHelper(Activity activity, AlipayListener listener) {
        this.mActivity = activity;
        this.mAlipayListener = listener;
        // The handler is bound to the main looper, so listener callbacks run on the UI thread even
        // though the message is sent from the worker thread.
        mHandler = new Handler(activity.getMainLooper()) {
            @SuppressWarnings("unused")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        // msg.obj is the map returned by payV2 in alipayV2, so this unchecked cast
                        // holds for SDK_PAY_FLAG messages.
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        /**
                         * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                         */
                        String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                        // TextUtils.equals is null-safe, so a missing status reports false, as
                        // does any status other than "9000".
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                            if (mAlipayListener != null) {
                                mAlipayListener.onPayResult(true, payResult);
                            }
                        } else {
                            // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                            if (mAlipayListener != null) {
                                mAlipayListener.onPayResult(false, payResult);
                            }
                        }
                        // Messages with any other what value fall through the switch and are
                        // ignored.
                        break;
                    }
                }
            }
        };
    }

    /**
     * 支付宝支付
     */
    public void alipayV2(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the payment flow ends, so it must run off the main thread.
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                // SDK_PAY_FLAG is the only what value that handleMessage acts on.
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
