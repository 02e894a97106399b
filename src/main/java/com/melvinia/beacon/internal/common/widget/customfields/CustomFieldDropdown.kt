/*
 * Shows a custom field as a drop-down. Binding a field copies its options into a list of
 * title/value maps, with one blank entry first, and tapping the view opens a list popup built from
 * those maps. Picking an entry binds either an empty value or the option id through the base
 * class, which then shows the matching label and notifies the listener.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.support.v7.widget.ListPopupWindow
import android.util.AttributeSet
import android.widget.SimpleAdapter
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldOption
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal class CustomFieldDropdown
@JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : CustomFieldView(context, attrs, defStyleAttr, dataValueChangedListener) {

  private val titleKey = "title"
  private val valueKey = "value"
  private val stringResolver by lazy { BeaconDependencies.getInstance(context).stringResolver }
  // Rows for the popup adapter, one map per entry, keyed by titleKey and valueKey. An index in
  // this list is the popup position, so the blank entry added first sits at position 0.
  private var dataList: MutableList<HashMap<String, Any>> = mutableListOf()
  private var options: List<BeaconCustomFieldOption> = emptyList()
  // Read once at construction, which forces the lazy resolver. The click handler compares labels
  // against this exact string to detect the blank entry.
  private val emptyLabel: String = stringResolver.getLeaveBlankText()

  private fun addOption(option: BeaconCustomFieldOption) {
    dataList.add(
        hashMapOf(
            titleKey to option.label,
            valueKey to option.id
        )
    )
  }

  private fun setOptions(options: List<BeaconCustomFieldOption>) {
    this.options = options
    addEmptyOption()
    options.forEach {
      addOption(it)
    }
  }

  // Blank entry that clears the selected value
  private fun addEmptyOption() {
    dataList.add(
        hashMapOf(
            titleKey to emptyLabel,
            valueKey to ""
        )
    )
  }

  override fun formatValue(beaconCustomFieldValue: BeaconCustomFieldValue): String {
    // Ids are compared as strings, so an option with id 7 matches a stored value of "7" and yields
    // its label. When nothing matches, the result is an empty string.
    return options.firstOrNull { "${it.id}" == beaconCustomFieldValue.value }
        ?.label
        .orEmpty()
  }

  override fun openPopup() {
    val popupWindow = ListPopupWindow(context)
    val adapter = SimpleAdapter(
        context,
        dataList,
        R.layout.hs_beacon_view_custom_field_dropdown_item,
        arrayOf(titleKey),
        intArrayOf(R.id.custom_field_dropdown_item_text))

    popupWindow.apply {
      anchorView = this@CustomFieldDropdown
      setAdapter(adapter)
      width = resources.getDimensionPixelSize(R.dimen.hs_beacon_custom_field_popup_dialog_width)

      setOnItemClickListener { _, _, position, _ ->
        val label = "${dataList[position][titleKey]}"
        val value = "${dataList[position][valueKey]}"

        // The blank choice binds emptyCustomFieldValue() instead of a value that carries this
        // field's id.
        if (label == emptyLabel) {
          bindValue(emptyCustomFieldValue())
        } else {
          bindValue(BeaconCustomFieldValue(customField.id, value))
        }

        popupWindow.dismiss()
      }
    }.show()
  }

  override fun bindCustomField(beaconCustomField: BeaconCustomField) {
    super.bindCustomField(beaconCustomField)
    // The super call runs first because it sets customField, which the click handler later reads.
    // A null options list throws here.
    setOptions(beaconCustomField.options!!)
  }
}
