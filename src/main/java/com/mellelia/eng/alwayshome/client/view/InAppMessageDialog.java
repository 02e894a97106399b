/*
 * Shows a message dialog whose picture is fetched from a URL off the main thread, while the caller
 * sets the title, content and action button. The constructor starts a worker thread that downloads
 * and decodes the image. It then hands the Bitmap to a Handler, which sets it on the image view on
 * the thread that built the dialog.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InAppMessageDialog extends Dialog {

    private final TextView mTitle;
    private final View mConfirm;
    private final TextView mContent;
    private ImageView mImage;

    public InAppMessageDialog(@NonNull Context context, final String url) {
        super(context, R.style.menudialogStyle);
        setContentView(R.layout.dialog_app_message);
        mImage = (ImageView)findViewById(R.id.net_image);
        mTitle = (TextView) findViewById(R.id.title);
        mConfirm = findViewById(R.id.button_action);
        mContent = (TextView) findViewById(R.id.content);
        // The handle field is initialized before this constructor body runs, so the thread can
        // always post to it; the dialog can be shown while the image is still loading.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = setImage(url);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = bitmap;
                handle.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Returns the decoded Bitmap, or null if the URL is malformed, the connection fails or the
     * data can't be decoded; errors are only printed.
     */
    private Bitmap setImage(String url){
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            URL httpUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) httpUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setOnClickListener(View.OnClickListener l) {

        mConfirm.setOnClickListener(l);
    }

    /**
     * Built without a Looper argument, so it binds to the constructing thread's Looper; a null
     * bitmap from a failed download clears the image.
     */
    private Handler handle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                Bitmap bitmap = (Bitmap) msg.obj;
                mImage.setImageBitmap(bitmap);
            }
        }
    };
}
