/*
 * Sends a contact-form message by gathering the non-empty custom fields, the latest buffered
 * timeline events and the form values, then creating the conversation remotely. After that it
 * clears the timeline buffer, re-identifies the customer and subscribes to push for the new
 * conversation. Any Throwable from these steps becomes FormState.SendError, and success yields
 * MessageSent.
 */
package com.melvinia.beacon.internal.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.timeline.TimelineEventBuffer
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.push.PushSubscriber
import com.melvinia.beacon.internal.store.ContactFormValues
import com.melvinia.beacon.internal.store.FormAction
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.State

internal class MessageSender(
    private val apiClient: BeaconRemoteDataSource,
    private val pushSubscriptionDelegate: PushSubscriber,
    private val datastore: BeaconDatastore,
    private val tracker: TimelineEventBuffer
) {

    suspend fun sendMessage(action: FormAction.SendMessage): State {
        return try {
            val customFieldValues = action.collectCustomFields()
            val timeline = tracker.getLatest()
            val updatedContactFormValues = createContactFormValues(action.formFieldValues)
            val conversation = apiClient.createConversation(
                updatedContactFormValues,
                customFieldValues,
                timeline
            )
            // This is reached only after createConversation returns, so a failed create leaves the
            // buffer uncleared. A throw from any later step still returns SendError, even though
            // the conversation already exists.
            tracker.clear()
            identifyCustomer()
            pushSubscriptionDelegate.subscribeToConversation(conversation)
            FormState.MessageSent
        } catch (ex: Throwable) {
            FormState.SendError(ex)
        }
    }

    suspend fun identifyCustomer() {
        // The flag becomes true only when the API reports NOT_CREATED, and any other status sets
        // it to false.
        datastore.shouldIdentifyCustomer = apiClient.identifyCustomer(datastore.beaconUser) == BeaconCustomerStatus.NOT_CREATED
    }

    /**
     * The stored name takes priority. For example, a stored empty name with a form name of X sends
     * X, while a non-empty stored name replaces whatever the form holds.
     */
    private fun createContactFormValues(values: ContactFormValues): ContactFormValues {
        var name = datastore.name
        if (name.isEmpty()) {
            name = values.name
        }
        return values.copy(name = name)
    }

    private fun FormAction.SendMessage.collectCustomFields(): List<BeaconCustomFieldValue> =
        formFieldValues.fields.keys
            .mapNotNull { key ->
                formFieldValues.fields[key].let { value: BeaconCustomFieldValue? ->
                    when {
                        // Fields equal to the empty custom field value are dropped, so only
                        // filled-in values are sent.
                        value == emptyCustomFieldValue() -> null
                        else -> value!!
                    }
                }
            }
}
