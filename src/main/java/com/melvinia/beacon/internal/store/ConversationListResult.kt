/*
 * Conversation list states: idle, loading, empty, a first page, refreshing and a further page; the
 * page states carry whether more pages remain.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconConversationPreview

internal sealed class ConversationListResult : State() {
  object Idle : ConversationListResult()
  object Loading : ConversationListResult()
  data class Empty(val docsEnabled: Boolean) : ConversationListResult()
  data class Conversations(
    val convos: List<BeaconConversationPreview>,
    val docsEnabled: Boolean,
    val hasMorePages: Boolean,
  ) : ConversationListResult()

  object Refreshing : ConversationListResult()
  /**
   * Holds only the added page's conversations, with no docsEnabled flag.
   */
  data class MoreConversations(
    val convos: List<BeaconConversationPreview>,
    val hasMorePages: Boolean,
  ) : ConversationListResult()
}
