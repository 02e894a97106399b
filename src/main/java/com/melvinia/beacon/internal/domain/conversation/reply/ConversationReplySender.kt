/*
 * Sends a reply to a conversation by uploading attachments first, passing their results with the
 * body to the remote data source, clearing the conversation's draft, identifying the customer when
 * the datastore asks for it and subscribing to the conversation when a push token exists. A
 * failure at any step skips the remaining steps and is returned as a SubmitError state rather than
 * thrown.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.attachment.AttachmentUploader
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ContactFormState
import com.melvinia.beacon.internal.store.State

internal class ConversationReplySender(
    private val apiClient: BeaconRemoteDataSource,
    private val attachmentUploaderUseCase: AttachmentUploader,
    private val datastore: BeaconDatastore,
    private val draftsProvider: BeaconDraftsProvider
) {
    private fun resetDraft(conversationId: String) {
        draftsProvider.resetConversationDraft(conversationId)
    }

    suspend fun sendReply(
        conversationId: String,
        body: String,
        attachments: List<Attachment>
    ): State {
        return try {
            val uploadedAttachments = attachmentUploaderUseCase.uploadAttachments(attachments)

            apiClient.updateConversationTags(conversationId, body, uploadedAttachments)

            // This runs only after the remote call returns, so a failed send leaves the draft in
            // place.
            resetDraft(conversationId)

            identifyCustomer()

            // Only when a push token has been registered
            if (datastore.pushToken.isNotBlank()) {
                apiClient.subscribeToConversation(conversationId)
            }

            ContactFormState.Sent

        } catch (t: Throwable) {
            ContactFormState.SubmitError(t)
        }
    }

    private suspend fun identifyCustomer() {
        if (datastore.shouldIdentifyCustomer) {
            val beaconUser = datastore.beaconUser
            val status = apiClient.identifyCustomer(beaconUser)

            // The flag stays set only while the server reports NOT_CREATED, so identification is
            // tried again on the next reply. Any other status clears it.
            datastore.shouldIdentifyCustomer = status == BeaconCustomerStatus.NOT_CREATED
        }
    }
}
