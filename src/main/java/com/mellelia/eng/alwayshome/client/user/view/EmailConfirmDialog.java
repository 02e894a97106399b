/*
 * Shows a modal confirmation dialog with a login link and a resend link, whose clicks callers wire
 * up through the two setter methods. In the ThunderSurf variant, the constructor swaps in a
 * welcome text and hides the tips and resend views before init runs.
 */
package com.mellelia.eng.alwayshome.client.user.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class EmailConfirmDialog extends Dialog{

    private String username,psw;
    public EmailConfirmDialog(Context context) {
        super(context, R.style.menudialogStyle);
        setContentView(R.layout.dialog_email_confirm);
        // With both of these off, neither the back key nor an outside tap closes the dialog, so it
        // goes away only when code dismisses it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // As shown, ToolUtils.isThunderSurf() returns true, so this branch runs on every
        // construction.
        if(ToolUtils.isThunderSurf()){
            TextView email_confirm_text = (TextView) findViewById(R.id.email_confirm_text);
            TextView email_confirm_tips = (TextView) findViewById(R.id.email_confirm_tips);
            TextView login = (TextView) findViewById(R.id.login);
            TextView re_send = (TextView) findViewById(R.id.re_send);
            email_confirm_text.setText("Welcome to ThunderSurf!");
            email_confirm_tips.setVisibility(View.GONE);
            login.setText("Tap here to Login.");
            // Once re_send is gone, a listener set through setOnReSendListener has no visible view
            // to receive clicks.
            re_send.setVisibility(View.GONE);
        }
        init();
    }

    private void init() {
        TextView login = (TextView) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView re_send = (TextView) findViewById(R.id.re_send);
        re_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * A view keeps a single click listener, so this replaces the empty one installed in init; call
     * it after construction.
     */
    public void setOnLoginListener(View.OnClickListener listener){
        findViewById(R.id.login).setOnClickListener(listener);
    }

    public void setOnReSendListener(View.OnClickListener listener){
        findViewById(R.id.re_send).setOnClickListener(listener);
    }
}
