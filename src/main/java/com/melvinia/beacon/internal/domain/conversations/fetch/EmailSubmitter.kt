/*
 * Checks an email entered by the user and, when it is valid, stores it in the datastore and loads
 * conversations through the pager.
 */
package com.melvinia.beacon.internal.domain.conversations.fetch

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.store.ConversationListResult

internal class EmailSubmitter(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ConversationsPager
) {

    suspend fun submitEmail(email: String): ConversationListResult {
        // Blank input yields Refreshing and a malformed address yields Idle; neither is saved.
        if (email.isBlank()) {
            return ConversationListResult.Refreshing
        }

        return if (!email.isValidForEmail()) {
            ConversationListResult.Idle
        } else {
            saveEmail(email)
        }
    }

    private suspend fun saveEmail(email: String): ConversationListResult {
        // The email is stored before loadConversations is called.
        dataStore.email = email
        return showPreviousMessagesUseCase.loadConversations()
    }
}
