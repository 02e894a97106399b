/*
 * Sets out what a custom-field input view must offer: binding a field and a stored value, showing
 * an error, and returning the field with its current value.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField

internal interface CustomFieldViewContract {
    fun bindCustomField(field: BeaconCustomField)
    fun showError(errorMessage: String)
    fun bindValue(customFieldValue: BeaconCustomFieldValue)
    fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue>
}
