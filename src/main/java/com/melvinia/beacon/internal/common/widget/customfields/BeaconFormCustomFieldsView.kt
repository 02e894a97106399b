/*
 * Builds one child view per custom field when the form state enables custom fields, and reads the
 * entered values back. bindState passes a Form state to updateFields. updateFields creates views
 * through addFields and addField only while none exist, then marks missing required fields through
 * updateLabels. fieldViews is the shared state: it maps each field id to its view, and
 * getCustomFieldValues and areRequiredFieldsFilled both read from it. Disabling the fields, or
 * sending an empty field list, removes every view and clears the map, so the next enabled bind
 * builds the views again.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.store.FormState

internal class BeaconFormCustomFieldsView
@JvmOverloads
constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // The resolver is fetched on first use, which is the first time updateLabels shows an error.
    private val stringResolver: BeaconStringResolver by lazy {
        BeaconDependencies.getInstance(context).stringResolver
    }
    // A non-empty map means the views are already built, so later binds reuse them instead of
    // adding more.
    private val fieldViews = mutableMapOf<Int, CustomFieldViewContract>()

    /**
     * Binds a prefilled value to the field view unless it is null or blank.
     */
    private fun applyPrefilledValue(
            fieldView: CustomFieldViewContract,
            fieldId: Int,
            value: String?
    ) {
        if (!value.isNullOrBlank()) {
            fieldView.bindValue(BeaconCustomFieldValue(fieldId, value!!))
        }
    }

    private fun addField(
            field: BeaconCustomField,
            dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
            value: String?
    ) {
        // Dropdown and date types get their own views, and every other type falls back to a text
        // view; each view gets a newly generated id.
        val view: FrameLayout = when (field.type) {
            BeaconCustomFieldType.dropdown -> CustomFieldDropdown(context, dataValueChangedListener = dataValueChanged)
                    .apply { this.id = ViewCompat.generateViewId() }
            BeaconCustomFieldType.date -> DatePickerFieldView(context, dataValueChangedListener = dataValueChanged)
                    .apply { this.id = ViewCompat.generateViewId() }
            else -> TextCustomFieldView(context, dataValueChangedListener = dataValueChanged)
                    .apply { this.id = ViewCompat.generateViewId() }
        }
        addView(view)
        // The cast needs all three view classes to implement CustomFieldViewContract; the field is
        // bound before any prefilled value is applied.
        val customFieldViewContract = (view as CustomFieldViewContract)
                .also { it.bindCustomField(field) }
                .also { applyPrefilledValue(it, field.id, value) }
        // If two fields share an id, the later view replaces the earlier one in the map, but both
        // views stay in the layout.
        fieldViews[field.id] = customFieldViewContract
    }

    private fun addFields(
            fields: List<BeaconCustomField>,
            dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
            values: Map<Int, String>
    ) {
        // A field id with no entry in values looks up as null, so that field gets no prefilled
        // value.
        fields.forEach { field -> addField(field, dataValueChanged, values[field.id]) }
    }

    private fun updateLabels(
            fields: List<BeaconCustomField>
    ) {
        if (fields.isNotEmpty()) {
            fields.forEach {
                val customFieldView = fieldViews[it.id]
                // Only fields that already have a view get the error; ids with no view are
                // ignored.
                customFieldView?.showError(stringResolver.getFieldRequiredErrorText())
            }
        }
    }

    private fun updateFields(
            enabled: Boolean,
            customFields: List<BeaconCustomField>,
            missingFields: List<BeaconCustomField>,
            values: Map<Int, String>,
            dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        // Views are built only on the first enabled bind. A later state with a different field
        // list keeps the existing views and only re-runs the error labels.
        if (enabled && customFields.isNotEmpty()) {
            if (fieldViews.isEmpty()) {
                addFields(customFields, dataValueChanged, values)
            }
            updateLabels(missingFields)
            this.show()
        } else {
            removeAllViews()
            fieldViews.clear()
            this.hide()
        }
    }

    // The result has one entry per built view, keyed by the field object that view reports.
    fun getCustomFieldValues(): Map<BeaconCustomField, BeaconCustomFieldValue> {
        val map = mutableMapOf<BeaconCustomField, BeaconCustomFieldValue>()

        fieldViews.values.forEach {
            val pair = it.getFieldAndValuePair()
            map[pair.first] = pair.second
        }

        return map
    }

    fun bindState(
            state: FormState,
            dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        // States other than Form are ignored, so the current views stay as they are. Prefilled
        // values are used only when the state holds no entered values; a state with even one
        // entered value ignores all of the prefill.
        if (state is FormState.Form) {
            updateFields(
                    state.formOptions.customFieldsEnabled,
                    state.customFields,
                    state.missingFields.missingRequiredCustomFields,
                    if (state.customFieldValues.isEmpty()) state.prefill.customFieldValues else state.customFieldValues,
                    dataValueChanged
            )
        }
    }

    /**
     * Returns true when every required custom field has a non-empty value.
     */
    fun areRequiredFieldsFilled(): Boolean {
        // Only built views are checked. With no views, or no required fields, all() on the empty
        // map returns true.
        val customFieldValues = getCustomFieldValues()
        val requiredFields = customFieldValues
                .filter { it.key.required }

        val valid = requiredFields
                .all { it.value.value.isNotEmpty() }

        return valid
    }

}
