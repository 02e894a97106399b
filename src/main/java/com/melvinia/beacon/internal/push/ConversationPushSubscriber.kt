/*
 * Subscribes the device to push notifications for one conversation. It first registers the stored
 * push token with the API when the user is logged in and the token isn't registered yet.
 * Registration sets a persisted flag in the datastore, and the subscription step runs only once
 * that flag is true and the conversation id isn't blank. Exceptions from either step are logged
 * rather than propagated.
 */
package com.melvinia.beacon.internal.push

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import retrofit2.HttpException
import timber.log.Timber

internal class ConversationPushSubscriber(
    private val apiClient: BeaconRemoteDataSource,
    private val datastore: BeaconDatastore
) : PushSubscriber {

    override suspend fun subscribeToConversation(conversationId: String) {
        try {
            // Must run before the check below, which reads the flag that registration sets. On a
            // first call with a fresh token, registration flips pushTokenRegistered to true and
            // the same call goes on to subscribe.
            if (shouldRegisterPushToken()) {
                registerPushToken()
            }

            if (isConversationRegistered(conversationId)) {
                val pushStatus = apiClient.subscribeToConversation(conversationId)
                if (!pushStatus) {
                    Timber.w("Warning, could not be subscribed for push notifications")
                }
            } else {
                return
            }
        } catch (e: Exception) {
            Timber.e(
                e,
                "Error subscribing: ${e.message}" +
                    ". There will be no push notifications for this convo $conversationId"
            )
        }
    }

    private suspend fun registerPushToken() {
        val pushToken = datastore.pushToken
        try {
            val result = apiClient.registerPushToken(pushToken)
            // On a false result the flag stays false, so the next subscribe call tries
            // registration again.
            if (!result) {
                Timber.w("Push Token registration failed. Is your App ID registered with Help Scout?")
            } else {
                datastore.pushTokenRegistered = true
            }
        } catch (cause: Throwable) {
            if (cause is HttpException) {
                when {
                    cause.code() == 401 -> Timber.w("Push Token registration failed with Auth Error. Is the user Logged in to the Beacon")
                    cause.code() == 404 -> Timber.w("Push Token registration failed with Missing Error. Has a convo been created for this user? if not the user's record may not be saved.")
                    else -> Timber.e(cause, "Http Error when registering the Push Token")
                }
            } else {
                Timber.e(cause, "Error when registering the Push Token")
            }
            // Rethrown after logging so that the catch in subscribeToConversation skips the
            // subscription step.
            throw cause
        }
    }

    private fun shouldRegisterPushToken(): Boolean {
        return datastore.isLoggedIn &&
            datastore.pushToken.isNotEmpty() &&
            !datastore.pushTokenRegistered
    }

    private fun isConversationRegistered(conversationId: String): Boolean {
        // Checks only the global token flag and a non-blank id, not any per-conversation state.
        return datastore.pushTokenRegistered && !conversationId.isBlank()
    }
}
