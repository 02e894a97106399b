package com.mellelia.eng.alwayshome.client.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

import java.lang.ref.WeakReference;

public class DialogUtil {

    /**
     * A weak reference, so the cached dialog does not keep its Activity from being collected.
     */
    private static WeakReference<Dialog> sLoadingDialog;

    public static Dialog getLoadingDialog(Activity activity){
        if(activity == null) return null;
        // A new dialog is built when none is cached, the old one was collected, or it belongs to
        // another Activity.
        // The cached dialog is held in a local, so it can't be collected between the check and its use.
        Dialog dialog = sLoadingDialog == null ? null : sLoadingDialog.get();
        if(dialog == null || !activity.equals(dialog.getOwnerActivity())){
            dialog = new Dialog(activity, R.style.menudialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if(window != null){
                window.setGravity(Gravity.CENTER);
            }
            dialog.setContentView(R.layout.dialog_loading);
            dialog.setOwnerActivity(activity);
            sLoadingDialog = new WeakReference<>(dialog);
        }

        // Settings are applied again on every call, including when the cached dialog is reused.
        dialog.setCanceledOnTouchOutside(false);

        if(ToolUtils.isThunderSurf()){
            TextView textView = (TextView) dialog.findViewById(R.id.loading_text);
            textView.setTextColor(activity.getResources().getColor(R.color.common_blue_ts));
        }
        return dialog;
    }
}
