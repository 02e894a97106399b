package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.State

/**
 * A message in place of a list: a title, a description and, for an error that can be retried, a
 * retry button.
 */
internal class BeaconMessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val titleView = AppCompatTextView(context).apply { textSize = TITLE_SIZE_SP }
    private val descriptionView = AppCompatTextView(context)
    private val retryButton = AppCompatButton(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(titleView)
        addView(descriptionView)
        addView(retryButton)
    }

    /**
     * Errors always hide the description. A null retry hides the button, so the error cannot be
     * retried from here.
     */
    fun showError(errorState: State.InitFailure, retry: (() -> Unit)?) {
        val stringResolver = BeaconDependencies.getInstance(context).stringResolver
        titleView.text = stringResolver.getErrorText(errorState.exception)
        descriptionView.hide()
        if (retry == null) {
            retryButton.hide()
        } else {
            retryButton.text = stringResolver.getTryAgainText()
            retryButton.applyBeaconColor()
            retryButton.applyBeaconTextColour()
            // Replaces the listener from any earlier call, so only the latest retry runs.
            retryButton.setOnClickListener { retry() }
            retryButton.show()
        }
        // The children are set before the whole view is shown, so an old message is never shown.
        show()
    }

    /**
     * The description view is shown even for an empty description.
     */
    fun showMessage(title: String, description: String) {
        titleView.text = title
        descriptionView.text = description
        descriptionView.show()
        retryButton.hide()
        show()
    }

    private companion object {
        const val TITLE_SIZE_SP = 18f
    }
}
