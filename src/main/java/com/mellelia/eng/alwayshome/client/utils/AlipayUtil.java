/*
 * Runs an Alipay payment off the main thread and reports the outcome on the thread that built this
 * object. pay starts a new thread whose blocking PayTask.pay call returns a raw result string,
 * posted to MyHandler. The handler parses it into a PayResult and picks one of three OnPayListener
 * callbacks by resultStatus. It also forwards a SDK_CHECK_FLAG boolean to OnCheckListener.
 * MyHandler holds the Activity and this util only weakly, so a pending result does not keep them
 * alive.
 */
package com.mellelia.eng.alwayshome.client.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.mellelia.eng.alwayshome.base.crash.log;
import com.mellelia.eng.alwayshome.client.model.PayResult;

import java.lang.ref.WeakReference;

public class AlipayUtil {

    /**
     * These two message codes only need to differ from each other so handleMessage can tell the
     * two kinds of result apart.
     */
    private static final int SDK_PAY_FLAG = 208897;
    private static final int SDK_CHECK_FLAG = 208898;

    public interface OnPayListener{
        void onPaySuccess(PayResult payResult);
        void onPayFail(PayResult payResult);
        void onPayConfirmation(PayResult payResult);
    }

    public interface OnCheckListener{
        void onCheckFinish(boolean result);
    }

    private OnPayListener onPayListener;
    private OnCheckListener onCheckListener;
    private Activity activity;
    private MyHandler mHandler;

    public AlipayUtil(Activity activity, OnPayListener onPayListener){
        this.onPayListener = onPayListener;
        this.activity = activity;
        // The no-argument Handler constructor binds to the current thread's Looper, so this object
        // must be built on a thread that has one, such as the main thread.
        mHandler = new MyHandler(activity,this);
    }



    /**
     * Each call starts a fresh thread, and the order string is passed to the SDK unchanged.
     */
    public void pay(final String orderInfo){

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);


                log.i("alipay",orderInfo);

                // 调用支付接口，获取支付结果
                String result = alipay.pay(orderInfo,true);

                // Sending the result through the handler moves listener calls off the worker
                // thread onto the handler's thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Declared static so it holds no hidden reference to the outer util; the weak references below
     * are its only links.
     */
    public static class MyHandler extends Handler{

        public final int i = 0;

        private final WeakReference<Activity> mActivity;
        private final WeakReference<AlipayUtil> alipayUtil;

        private MyHandler(Activity activity,AlipayUtil util){
            mActivity = new WeakReference<>(activity);
            alipayUtil = new WeakReference<>(util);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the util has been collected, there is no listener left to tell.
            final AlipayUtil util = alipayUtil.get();
            if (util == null) return;
            switch (msg.what) {
                case SDK_PAY_FLAG: {

                    // PayResult parses the raw SDK string; resultStatus is read from it for the
                    // checks below.
                    PayResult payResult = new PayResult((String) msg.obj);
                    log.i("alipay","resultInfo"+payResult.getResult());
                    String resultStatus = payResult.getResultStatus();
                    log.i("alipay","resultStatus:"+resultStatus);

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if(util.onPayListener!=null)
                            util.onPayListener.onPaySuccess(payResult);
                    } else if(TextUtils.equals(resultStatus, "8000")){
                        //正在处理中
                        if(util.onPayListener!=null)
                            util.onPayListener.onPayConfirmation(payResult);
                    }else {
                        // Every other status lands here. A null status also fails, since
                        // TextUtils.equals(null, "9000") is false.
                        if(util.onPayListener!=null)
                            util.onPayListener.onPayFail(payResult);
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    log.d("alipay","接收到检查结果");
                    if(util.onCheckListener!=null) {
                        // msg.obj must be a non-null Boolean, because the cast unboxes it and a
                        // null would throw.
                        util.onCheckListener.onCheckFinish((Boolean) msg.obj);
                        log.d("alipay","回调检查结果");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
