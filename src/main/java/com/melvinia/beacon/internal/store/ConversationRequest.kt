/*
 * Actions asking for one conversation by id, or for a given page of its threads.
 */
package com.melvinia.beacon.internal.store

internal sealed class ConversationRequest : Action() {
  data class GetConversation(val conversationId: String) : ConversationRequest()
  data class GetMoreConversatioThreads(val conversationId: String, val page: Int) : ConversationRequest()
}
