/*
 * A date custom field whose popup is a DatePickerDialog that starts on the current date. Choosing
 * a date pads each part to at least two digits, fills the parts into a string resource and binds
 * the result as the field value. The dialog's neutral button binds an empty value instead, which
 * clears the field.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.threeten.bp.LocalDateTime
import java.text.DecimalFormat

internal class DatePickerFieldView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : CustomFieldView(context, attrs, defStyleAttr, dataValueChangedListener) {

    private val stringResolver: BeaconStringResolver by lazy {
        BeaconDependencies.getInstance(context).stringResolver
    }
    // A new dialog is assigned on every openPopup call.
    private lateinit var datePickerDialog: DatePickerDialog

    override fun openPopup() {
        val now = LocalDateTime.now()
        // The picker's month is zero-based, so a picked month of 2 becomes "03". The "00" pattern
        // pads 7 to "07" and leaves a four-digit year unchanged. The resource string sets the
        // layout of year, month and day.
        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            val decimalFormat = DecimalFormat("00")
            val format = resources.getString(R.string.hs_beacon_custom_field_date)
            val formattedString = String.format(
                    format,
                    decimalFormat.format(year),
                    decimalFormat.format(month + 1),
                    decimalFormat.format(day)
            )
            bindValue(BeaconCustomFieldValue(customField.id, formattedString))
        }
        // monthValue runs from 1 to 12, so 1 is subtracted to match the dialog's zero-based month.
        datePickerDialog = DatePickerDialog(context, R.style.hs_beacon_Theme_DatePickerDialogTheme, dateSetListener, now.year, now.monthValue - 1, now.dayOfMonth)
        with(datePickerDialog) {
            setButton(DialogInterface.BUTTON_NEUTRAL, stringResolver.getDiscardText()) { dialog, which ->
                bindValue(emptyCustomFieldValue())
            }
            show()
        }
    }

}
