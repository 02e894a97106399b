/*
 * Chooses the state the beacon opens with at launch. resolveLaunchState fetches the remote config,
 * re-identifies a logged-in customer, then maps the stored selected screen and the config's docs,
 * messaging and chat flags to a ScreenState through the private helpers. Any throwable on the way
 * becomes State.InitFailure.
 */
package com.melvinia.beacon.internal.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.store.ScreenState
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.model.BeaconScreens
import timber.log.Timber
import java.io.IOException

internal class LaunchStateUseCase(
    private val datastore: BeaconDatastore,
    private val repository: RemoteDataSource,
    private val apiClient: BeaconRemoteDataSource,
) {

    suspend fun resolveLaunchState(): State {
        // Any failure while resolving the launch state is reported as an error state
        return try {
            val config = repository.fetchConfig().also {
                Timber.d("Beacon Config: $it")
            }

            if (datastore.isLoggedIn) {
                // Identification runs before the screen is chosen, so a failure here also ends in
                // InitFailure.
                updateCustomerIdentification()
            }

            when (datastore.beaconSelectedScreen.screen) {
                // The search and article screens read their first argument as a String; missing or
                // non-String arguments throw and are caught below.
                BeaconScreens.SEARCH_SCREEN -> ScreenState.Search(datastore.beaconSelectedScreen.args[0] as String)
                BeaconScreens.CONTACT_FORM_SCREEN -> if (config.messagingEnabled) contactForm(config) else ScreenState.Idle
                BeaconScreens.ARTICLE_SCREEN -> ScreenState.Article(datastore.beaconSelectedScreen.args[0] as String)
                BeaconScreens.DEFAULT -> {
                    when {
                        // On the default screen, enabled docs take priority over every messaging
                        // setting.
                        config.docsEnabled -> ScreenState.Retry
                        else -> resolveSessionState(config.messagingEnabled, config.messaging.chatEnabled)
                    }
                }
            }
        } catch (e: Throwable) {
            State.InitFailure(e)
        }
    }

    /**
     * Only reached when messaging is enabled, so the result depends on the docs flag alone.
     */
    private fun contactForm(
        config: BeaconConfig
    ): ScreenState {
        return when {
            config.docsEnabled -> ScreenState.Failed
            else -> ScreenState.Offline
        }
    }

    @Throws(IOException::class)
    private suspend fun resolveSessionState(
        messagingEnabled: Boolean,
        chatEnabled: Boolean
    ): ScreenState {
        return when {
            !messagingEnabled -> ScreenState.Idle
            // A logged-out user skips the unread-count request.
            !datastore.isLoggedIn -> {
                when {
                    chatEnabled -> ScreenState.Offline
                    else -> ScreenState.Empty
                }
            }
            else -> {
                // Three unread messages give Searching; zero falls back to Offline when chat is
                // enabled, else Empty.
                return when (repository.getUnreadCount() > 0) {
                    true -> ScreenState.Searching
                    false -> {
                        when {
                            chatEnabled -> ScreenState.Offline
                            else -> ScreenState.Empty
                        }
                    }
                }
            }
        }
    }

    private suspend fun updateCustomerIdentification() {
        val status = datastore.let {
            apiClient.identifyCustomer(it.beaconUser)
        }

        // Set on every identification, so the flag clears whenever the status is anything but
        // NOT_CREATED.
        datastore.shouldIdentifyCustomer = status == BeaconCustomerStatus.NOT_CREATED
    }
}
