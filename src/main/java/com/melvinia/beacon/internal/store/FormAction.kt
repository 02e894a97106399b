/*
 * Lists the contact form actions the store handles: saving or sending the whole form, reloading,
 * resetting, cancelling or clearing validation, and checking single fields.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField

internal sealed class FormAction : Action() {

    /**
     * Save and send both carry the full set of field values, so either can run without reading
     * earlier state.
     */
    data class SaveForm(val formFieldValues: ContactFormValues) : FormAction()
    data class SendMessage(val formFieldValues: ContactFormValues) : FormAction()

    object ReloadForm : FormAction()
    object ResetForm : FormAction()
    object ClearValidation : FormAction()
    object CancelForm : FormAction()

    data class ValidateName(val name: String) : FormAction()
    data class ValidateSubject(val subject: String) : FormAction()
    data class ValidateEmail(val email: String) : FormAction()
    data class ValidateMessage(val message: String) : FormAction()
    /**
     * The field definition travels with its value, so the check knows which field it applies to.
     */
    data class ValidateCustomField(
        val field: BeaconCustomField,
        val value: BeaconCustomFieldValue
    ) : FormAction()
}
