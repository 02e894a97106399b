/*
 * Edit text that shows a tinted clear icon on its right while focused and non-empty, and empties
 * itself when that icon is tapped. It registers itself as its own text, focus and touch listener;
 * the public listener setters are overridden to store outside listeners, which its own callbacks
 * then forward to.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.melvinia.beacon.ui.R

internal class ClearableEditText : AppCompatEditText, TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {
    private var clearIcon: Drawable? = null

    private var focusChangeListener: View.OnFocusChangeListener? = null
    private var touchListener: View.OnTouchListener? = null

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        // The icon is tinted with the hint colour, so it follows the field's hint styling.
        val cleanIcon = ContextCompat.getDrawable(context, R.drawable.hs_beacon_ic_close_dark)!!
        clearIcon = DrawableCompat.wrap(cleanIcon).also {
            DrawableCompat.setTint(it, currentHintTextColor)
        }

        // Bounds are square, using the intrinsic height for both sides.
        clearIcon!!.setBounds(0, 0, clearIcon!!.intrinsicHeight, clearIcon!!.intrinsicHeight)
        setClearIconVisible(false)
        // super is called because the overridden setters below only store outside listeners and
        // would not register this view.
        super.setOnTouchListener(this)
        super.setOnFocusChangeListener(this)
        this.addTextChangedListener(this)
    }

    private fun setClearIconVisible(visible: Boolean) {
        clearIcon!!.setVisible(visible, false)
        val drawables = compoundDrawables
        // Index 2 is the right slot; the left, top and bottom drawables are kept as they are.
        setCompoundDrawables(drawables[0], drawables[1], if (visible) clearIcon else null, drawables[3])
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* no op */
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (isFocused) {
            setClearIconVisible(s.isNotEmpty())
        }
    }

    override fun afterTextChanged(s: Editable) { /* no op */
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val shouldBeVisible = hasFocus && !text.isNullOrBlank()
        setClearIconVisible(shouldBeVisible)
        focusChangeListener?.onFocusChange(view, hasFocus)
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val x = motionEvent.x.toInt()
        // Hit test on x only: with width 300, paddingRight 16 and a 24-wide icon, touches at x
        // above 260 count as the icon.
        if (clearIcon!!.isVisible && x > width - paddingRight - clearIcon!!.intrinsicWidth) {
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                error = null
                setText("")
            }
            // Every event in the icon area is consumed, so the outside listener never sees it;
            // only ACTION_UP clears the text and the error.
            return true
        }
        return touchListener != null && touchListener!!.onTouch(view, motionEvent)
    }

    override fun setOnFocusChangeListener(onFocusChangeListener: View.OnFocusChangeListener) {
        focusChangeListener = onFocusChangeListener
    }

    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        touchListener = onTouchListener
    }
}
