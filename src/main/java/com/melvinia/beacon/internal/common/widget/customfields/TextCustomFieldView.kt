/*
 * Single-line, number or multiline text input for one custom field, inflated from a layout and set
 * up by bindCustomField. bindCustomField stores the field, sets the hint and input type, and
 * registers a text listener. That listener rebuilds the held value from the typed text and passes
 * the field and value to the constructor callback. bindValue restores a saved value into the text
 * box. getFieldAndValuePair hands back the field and the latest value, so bindCustomField must run
 * before it.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal class TextCustomFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) :
    FrameLayout(context, attrs, defStyleAttr), CustomFieldViewContract {
    /**
     * Lookups are lazy because the child views exist only after inflate in init has run, which
     * comes after property initializers.
     */
    private val inputLayout by lazy {
        findViewById<TextInputLayout>(
            R.id.custom_field_input_layout
        )
    }
    private val editText by lazy {
        findViewById<EditText>(R.id.custom_field_text)
    }
    private val stringResolver by lazy {
        BeaconDependencies.getInstance(context).stringResolver
    }
    /**
     * Set only by bindCustomField; reading it earlier, through getFieldAndValuePair or the text
     * listener, throws UninitializedPropertyAccessException.
     */
    private lateinit var customField: BeaconCustomField
    /**
     * Starts empty so getFieldAndValuePair has a value before any typing or bindValue call.
     */
    private var fieldValue: BeaconCustomFieldValue = emptyCustomFieldValue()

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
    }

    private fun clearError() {
        inputLayout.error = null
    }

    private fun updateHint(field: BeaconCustomField) {
        // Required fields get the resolver's required-field text built from the name, and optional
        // fields show the plain name.
        if (field.required) {
            inputLayout.hint = stringResolver.getCustomFieldsRequiredText(field.name)
        } else {
            inputLayout.hint = field.name
        }
    }

    override fun bindCustomField(field: BeaconCustomField) {
        customField = field
        updateHint(customField)

        // Types other than these three keep whatever input type the inflated layout gives the
        // EditText.
        when (customField.type) {
            BeaconCustomFieldType.singleline -> {
                editText.inputType = InputType.TYPE_CLASS_TEXT
            }
            BeaconCustomFieldType.number -> {
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }
            BeaconCustomFieldType.multiline -> {
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                editText.setLines(editText.resources.getInteger(R.integer.hs_beacon_message_number_of_lines))
                // Only the multiline type caps length, at the resource's character count; other
                // types accept any length.
                editText.filters = arrayOf(InputFilter.LengthFilter(editText.resources.getInteger(R.integer.hs_beacon_message_multi_line_length)))
                editText.gravity = Gravity.TOP or Gravity.LEFT
            }
            else -> {}
        }

        // Each text change replaces the held value with a new one keyed by the field id and
        // reports it, even when the text is now empty.
        editText.afterTextChanged {
            fieldValue = BeaconCustomFieldValue(customField.id, it.toString())
            // An error is cleared only once there is text; erasing the text leaves any shown error
            // in place.
            if (editText.text.isNotEmpty()) {
                clearError()
            }
            dataValueChangedListener(customField, fieldValue)
        }
    }

    override fun showError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    /**
     * Stores the given value before filling the text box, so the held value matches even if the
     * field has not been edited.
     */
    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        fieldValue = customFieldValue
        editText.text = customFieldValue.value.toSpannableStringBuilder()
        if (editText.text.isNotEmpty()) {
            clearError()
        }
    }

    override fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue> {
        return Pair(customField, fieldValue)
    }
}
