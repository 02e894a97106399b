/*
 * Holds the six string fields of a push notification, built from its key-value data map.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconNotification(
    val action: String,
    val conversationId: String,
    val title: String,
    val mailboxId: String,
    val messageId: String,
    val body: String) {
  companion object {
    /**
     * A missing key among the six throws NullPointerException through !!; any extra keys are
     * ignored.
     */
    fun from(data: Map<String, String>): BeaconNotification {
      return BeaconNotification(
          data["twi_action"]!!,
          data["conversationId"]!!,
          data["twi_title"]!!,
          data["mailboxId"]!!,
          data["twi_message_id"]!!,
          data["twi_body"]!!
      )
    }
  }
}
