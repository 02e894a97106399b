/*
 * Shows a styled one-button hint dialog whose title and content come from the setters and whose
 * confirm view calls the caller's listener.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

public class HintDialog extends Dialog {

    private final TextView mTitle;
    private final View mConfirm;
    private final TextView mContent;

    public HintDialog(@NonNull Context context) {
        super(context, R.style.menudialogStyle);
        setContentView(R.layout.dialog_hint);
        mTitle = (TextView) findViewById(R.id.title);
        mConfirm = findViewById(R.id.confirm);
        mContent = (TextView) findViewById(R.id.content);
    }

    /**
     * Takes a String, so it overloads rather than overrides Dialog.setTitle and fills the layout's
     * title view, not the window title.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setOnClickListener(View.OnClickListener l) {

        mConfirm.setOnClickListener(l);
    }
}
