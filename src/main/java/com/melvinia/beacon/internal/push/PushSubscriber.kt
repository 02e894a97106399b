/*
 * Contract for subscribing the device to one conversation's push notifications.
 */
package com.melvinia.beacon.internal.push

internal interface PushSubscriber {
    suspend fun subscribeToConversation(conversationId: String)
}
