/*
 * Base frame for one custom form field: it inflates a text input layout holding an edit text, and
 * subclasses decide how a value is shown and how the picker opens. bindCustomField must run before
 * bindValue or getFieldAndValuePair, since both read the lateinit customField. Each bindValue
 * stores the value, redraws the text and reports the field/value pair to the listener given at
 * construction.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal abstract class CustomFieldView
@JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), CustomFieldViewContract {

  // These lazy lookups resolve only after the init block has inflated the layout into this frame.
  private val inputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
  private val editText by lazy { findViewById<EditText>(R.id.custom_field_popup_text) }
  private val stringResolver by lazy {
    BeaconDependencies
        .getInstance(context).stringResolver
  }

  internal lateinit var customField: BeaconCustomField
  // Starts empty so getFieldAndValuePair has a value to return before any selection.
  private var currentValue: BeaconCustomFieldValue = emptyCustomFieldValue()

  init {
    View.inflate(context, R.layout.hs_beacon_view_custom_field_popup, this)
  }

  private fun updateHint() {
    inputLayout.hint = stringResolver.getSelectOptionText()
  }

  private fun applyFieldHint(field: BeaconCustomField) {
    // Required fields get the resolver's required-text form of the name and optional ones show the
    // bare name. Either way this replaces the placeholder hint set in onFinishInflate.
    val hint = if (field.required)
      stringResolver.getCustomFieldsRequiredText(field.name)
    else
      field.name

    inputLayout.hint = hint
  }

  private fun clearError() {
    inputLayout.error = null
  }

  private fun displayValue(value: BeaconCustomFieldValue) {
    val text = formatValue(value)
    editText.text = SpannableStringBuilder(text)
    // The error is cleared only when the formatted text is non-empty, so binding an empty value
    // keeps any error already shown.
    if (text.isNotEmpty()) {
      clearError()
    }
  }

  open fun formatValue(beaconCustomFieldValue: BeaconCustomFieldValue) =
      beaconCustomFieldValue.value

  abstract fun openPopup()

  override fun bindCustomField(beaconCustomField: BeaconCustomField) {
    customField = beaconCustomField
    // Taps on the frame, the input layout and the edit text all open the same popup.
    setOnClickListener { openPopup() }
    inputLayout.setOnClickListener { openPopup() }
    editText.setOnClickListener { openPopup() }
    applyFieldHint(customField)
  }

  override fun showError(customFieldErrorMessage: String) {
    inputLayout.error = customFieldErrorMessage
  }

  override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
    currentValue = customFieldValue
    displayValue(customFieldValue)
    // The listener fires on every bind, even when the value has not changed.
    dataValueChangedListener.invoke(customField, customFieldValue)
  }

  override fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue> {
    return customField to currentValue
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    updateHint()
  }
}
