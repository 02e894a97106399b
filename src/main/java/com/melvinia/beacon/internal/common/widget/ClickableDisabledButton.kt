/*
 * Button whose enabled state only swaps its background.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import com.melvinia.beacon.ui.R
import kotlin.jvm.JvmOverloads

/**
 * A button that is clickable when disabled.
 */
internal class ClickableDisabledButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * super is never called, so the view's enabled state stays unchanged and clicks still arrive;
     * only the background switches between the default drawable and the disabled colour.
     */
    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            setBackgroundResource(R.drawable.hs_beacon_button_default)
        } else {
            setBackgroundColor(resources.getColor(R.color.hs_beacon_button_disabled_bg))
        }
    }
}
