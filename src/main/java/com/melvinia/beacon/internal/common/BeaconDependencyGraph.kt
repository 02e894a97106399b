/*
 * Assembles the SDK's objects for each screen: createViewModelFactory gathers a datastore, network
 * clients, downloaders, subscribers and storage into one BeaconViewModelFactory. Network access is
 * built bottom-up: createOkHttpClient feeds each API service, and those services feed the
 * BeaconApiClient that the apiRepository getter rebuilds on every read. Only the internal
 * repository is cached. Construction also applies the stored configuration's color and labels to
 * toolbarColors and stringResolver. The create and get methods are open, so a subclass can replace
 * any piece.
 */
package com.melvinia.beacon.internal.common

import android.app.Application
import android.support.v4.content.ContextCompat
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.RemoteDataSource
import com.melvinia.beacon.internal.data.RemoteDataSourceImpl
import com.melvinia.beacon.internal.api.BeaconAgentRepository
import com.melvinia.beacon.internal.api.BeaconApiClient
import com.melvinia.beacon.internal.api.BeaconChatApiService
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.api.BeaconUiApiService
import com.melvinia.beacon.internal.common.cookies.SessionCookieHandler
import com.melvinia.beacon.internal.common.cookies.SharedPrefsCookieDatastore
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory
import com.melvinia.beacon.internal.domain.attachment.ApiAttachmentDownloader
import com.melvinia.beacon.internal.domain.attachment.AttachmentDownloader
import com.melvinia.beacon.internal.domain.timeline.TimelineEventBuffer
import com.melvinia.beacon.internal.domain.chat.ChatDatastore
import com.melvinia.beacon.internal.domain.chat.ChatDatastoreImpl
import com.melvinia.beacon.internal.extensions.parseColor
import com.melvinia.beacon.internal.push.ConversationPushSubscriber
import com.melvinia.beacon.internal.push.PushSubscriber
import com.melvinia.beacon.ui.R
import okhttp3.OkHttpClient

/**
 * Resolves dependencies for each screen.
 */
internal open class BeaconDependencyGraph(
    private val application: Application
) : BeaconDependencies {

    /**
     * Fetched from Beacon on each access rather than stored, so every consumer gets whatever
     * Beacon.datastore() returns at that moment.
     */
    override val datastore: BeaconDatastore
        get() = Beacon.datastore()

    /**
     * Built on first use and then reused. It keeps the apiRepository instance created at that
     * moment, while every other read of apiRepository gets a new client.
     */
    private val internalRepository by lazy {
        RemoteDataSourceImpl(
            apiRepository,
            datastore,
            toolbarColors,
            stringResolver
        )
    }

    /**
     * The colors stay at 0 until applyConfigColors in init sets a primary color.
     */
    override val toolbarColors: ThemeColors =
        ToolbarColors(application)

    override val stringResolver: BeaconStringResolver =
        BeaconStringResolver(application)

    /**
     * Must follow the toolbarColors and stringResolver initializers; property initializers run in
     * order, and before that those fields are still null.
     */
    init {
        applyConfigColors()
    }

    /**
     * Each call builds a new set of services, push subscriber and agent repository, but shares the
     * lazy internal repository.
     */
    override fun createViewModelFactory(screen: BeaconViewModelFactory.Screen): BeaconViewModelFactory {
        return BeaconViewModelFactory(
            screen,
            datastore,
            apiRepository,
            getRemoteDataSource(),
            getEventTracker(),
            getAttachmentDownloader(),
            draftsProvider,
            createPushSubscriber(),
            createAgentRepository(),
            createChatDatastore(),
            application.baseContext
        )
    }

    /**
     * Each call returns a new SharedPreferences-backed cookie store, so the session cookie handler
     * and the docs cookie interceptor each hold their own instance.
     */
    open fun createCookieDatastore(): CookieDatastore {
        return SharedPrefsCookieDatastore(application.baseContext)
    }

    open fun createCookieManager(): SessionCookieHandler {
        return SessionCookieHandler(createCookieDatastore())
    }

    /**
     * A getter, so each read constructs a new drafts provider.
     */
    override val draftsProvider: BeaconDraftsProvider
        get() = BeaconDraftsProvider(application.baseContext)

    open fun createChatDatastore(): ChatDatastore {
        return ChatDatastoreImpl(application.baseContext)
    }

    /**
     * Each call builds a separate client. Both the debug timeouts and logging follow
     * Beacon.logsEnabled(), and the builder is given cookie, user-agent and device-id
     * interceptors.
     */
    open fun createOkHttpClient(): OkHttpClient {
        return BeaconOkHttpClientBuilder()
            .withDebugTimeouts(Beacon.logsEnabled())
            .withLogsEnabled(Beacon.logsEnabled())
            .withCookieInterceptor(DocsCookieInterceptor(createCookieDatastore()))
            .withUserAgentInterceptor(UserAgentInterceptor(application))
            .withDeviceIdInterceptor(DeviceIdInterceptor(datastore))
            .build()
    }

    /**
     * Each of the three service factories calls createOkHttpClient, so no two services share a
     * client.
     */
    open fun createBeaconApiService(): BeaconApiService {
        return BeaconApiService.create(createOkHttpClient())
    }

    open fun createUiApiService(): BeaconUiApiService {
        return BeaconUiApiService.create(createOkHttpClient())
    }

    open fun createChatApiService(): BeaconChatApiService {
        return BeaconChatApiService.create(createOkHttpClient())
    }

    /**
     * Gets its own chat API service and chat datastore, separate from the chat datastore that
     * createViewModelFactory passes alongside it.
     */
    open fun createAgentRepository(): BeaconAgentRepository {
        return BeaconAgentRepository(datastore, createChatApiService(), createChatDatastore())
    }

    /**
     * A getter rather than a stored value: each read builds a BeaconApiClient with two new
     * services and a new cookie handler.
     */
    override val apiRepository: BeaconRemoteDataSource
        get() = BeaconApiClient(
            datastore,
            createUiApiService(),
            createBeaconApiService(),
            createCookieManager()
        )

    /**
     * Passes a freshly built apiRepository to ApiAttachmentDownloader.get.
     */
    open fun getAttachmentDownloader(): AttachmentDownloader {
        return ApiAttachmentDownloader.get(apiRepository)
    }

    /**
     * Returns the TimelineEventBuffer object itself, so every factory shares one buffer.
     */
    open fun getEventTracker(): TimelineEventBuffer {
        return TimelineEventBuffer
    }

    open fun getRemoteDataSource(): RemoteDataSource {
        return internalRepository
    }

    open fun createPushSubscriber(): PushSubscriber {
        return ConversationPushSubscriber(apiRepository, datastore)
    }

    /**
     * Sets proper colors with the Sdk's configuration
     */
    private fun applyConfigColors() {
        // Labels are applied only when the configuration is valid. An invalid one sets the default
        // primary color resource and leaves stringResolver's labels untouched.
        val configWithOverrides = datastore.configWithOverrides
        if (configWithOverrides.isValid) {

            // The parsed color becomes the toolbar's primary, from which ToolbarColors also
            // derives its darker shade and text color.
            val color = configWithOverrides.display.color.parseColor()
            toolbarColors.setPrimaryTextColor(color)

            val labels = configWithOverrides.labels
            stringResolver.setLabels(labels)

        } else {
            toolbarColors.setPrimaryTextColor(
                ContextCompat.getColor(application, R.color.hs_beacon_default_color_primary)
            )
        }
    }
}
