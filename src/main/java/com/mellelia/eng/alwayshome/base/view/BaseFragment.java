/*
 * Fragment base whose getContext returns the application instance instead of null while the
 * fragment has no host context, such as before attach or after detach.
 */
package com.mellelia.eng.alwayshome.base.view;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

/**
 * Fragment通用类，无任何业务处理
 */
public class BaseFragment extends Fragment {

    @Override
    public Context getContext() {
        Context context = super.getContext();
        if (context == null) {
            context = AlwayshomeApplication.getInstance();
        }
        return context;
    }
}
