/*
 * Stand-in for Alipay's payment SDK (a billing service that can't be had here): every payment
 * answers "not paid" (6001, cancelled by the user). Only a test's own call to
 * setNextResultStatus can make the next payment answer otherwise (9000 paid, 8000 pending); a
 * payment that is not refused answers with the order it paid, as Alipay does.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String UNPAID = "6001";
    private static String nextResultStatus;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: the result status of the next pay call, e.g. "9000". */
    public static synchronized void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    /**
     * Answers at once, ignoring showLoading; Alipay's pay blocks while paying.
     */
    public String pay(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextResultStatus != null ? nextResultStatus : UNPAID;
            nextResultStatus = null;
        }
        String result = UNPAID.equals(status) ? "" : orderInfo;
        return "resultStatus={" + status + "};memo={};result={" + result + "}";
    }
}
