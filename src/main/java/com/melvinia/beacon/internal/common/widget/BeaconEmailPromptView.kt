/*
 * Shows a prompt asking for an email address and passes the entered text as an AuthAction.Login to
 * a handler the caller supplies. The layout is inflated in init, and the child views are looked up
 * lazily on first use, so every lazy reference must come after that inflate call. Labels and
 * button colors are applied in onFinishInflate, and submission is wired only once setListener is
 * called. Callers report validation problems back through showEmailError and showEmailFormatError.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatTextView
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.store.AuthAction
import com.melvinia.beacon.ui.R

internal class BeaconEmailPromptView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

  /**
   * Each lazy lookup calls findViewById once on first access and caches the result.
   */
  private val saveEmailButton by lazy {
    findViewById<Button>(R.id.save_email_button)
  }
  private val emailLayout by lazy {
    findViewById<TextInputLayout>(R.id.email_prompt_layout)
  }
  private val email by lazy {
    findViewById<TextInputEditText>(R.id.email_prompt_email)
  }
  private val promptTitle by lazy {
    findViewById<AppCompatTextView>(R.id.email_prompt_text)
  }
  private val stringResolver: BeaconStringResolver by lazy {
    BeaconDependencies.getInstance(context).stringResolver
  }

  init {
    // This must run before the listener below, because the lazy email lookup needs the inflated
    // children to exist.
    LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_email_prompt, this, true)
    email.afterTextChanged {
      clearErrorIfNotEmpty(email, it)
    }
  }

  /**
   * Clears the field's error once it holds at least one character, while a field that has been
   * emptied keeps whatever error it has.
   */
  private fun clearErrorIfNotEmpty(text: EditText, editable: Editable) {
    if (editable.isNotEmpty()) {
      text.error = null
    }
  }

  private fun submitEmail(onSubmit: (AuthAction) -> Unit) {
    // The text is passed on without validation or trimming, so a blank field still produces a
    // Login action.
    val emailsAddress: String = email.text.toString()

    onSubmit(AuthAction.Login(emailsAddress))
  }

  fun showEmailError() {
    emailLayout.error = stringResolver.getFieldRequiredErrorText()
  }

  fun showEmailFormatError() {
    emailLayout.error = stringResolver.getEmailValidationText()
  }

  /**
   * This runs only when the view is inflated from XML, so a view built in code gets neither the
   * Beacon button colors nor the resolved strings.
   */
  override fun onFinishInflate() {
    super.onFinishInflate()

    saveEmailButton.applyBeaconColor()
    saveEmailButton.applyBeaconTextColour()
    bindStrings()
  }

  private fun bindStrings() {
    saveEmailButton.text = stringResolver.getContinueToText()
    emailLayout.hint = stringResolver.getEmailLabelText()
    promptTitle.text = stringResolver.getConfirmEmailText()
  }

  /**
   * Calling this again replaces both listeners, so only the latest handler receives submissions,
   * from either the button or the keyboard's done action.
   */
  fun setListener(buttonClick: (AuthAction) -> Unit) {
    saveEmailButton.setOnClickListener { submitEmail(buttonClick) }
    email.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        submitEmail(buttonClick)
      }
      // Returning false reports the action as unhandled, which leaves the keyboard's default done
      // behaviour in place.
      false
    }
  }
}
