/*
 * Results of loading a conversation: the conversation, a further batch of threads with a flag for
 * more, or an error passed to InitFailure.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconConversationUI
import com.melvinia.beacon.internal.model.BeaconThreadUI

internal sealed class ConversationResult : State() {
  data class Conversation(val conversation: BeaconConversationUI) : ConversationResult()
  data class MoreThreads(val threads: List<BeaconThreadUI>, val hasMoreThreads: Boolean) :
      ConversationResult()
  class ConversationError(error: Throwable) : InitFailure(error)
}
