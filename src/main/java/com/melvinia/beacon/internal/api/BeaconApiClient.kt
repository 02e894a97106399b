/*
 * Implements the remote data source by turning each request into a call on one of two Retrofit
 * services and unwrapping the reply into a model or an exception. The UI service handles
 * conversations, customers, attachments, push, custom fields and configuration, and the core
 * service handles articles. Every call is scoped by the datastore's beacon id, read afresh on each
 * call, and the customer-specific calls also send an authorization header rebuilt each time from
 * the datastore. Most failures surface as HttpException or the Result's own exception, but a 404
 * becomes zero for the unread count and false for push subscription and token registration.
 * Successful article fetches and searches pass their response to the session cookie handler before
 * the body is returned.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.common.cookies.SessionCookieHandler
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationBody
import com.melvinia.beacon.internal.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomerBody
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ContactFormValues
import com.melvinia.beacon.model.BeaconUser
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResponse
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

/**
 * Keeps no per-user state of its own; email, signature, ids and auth type are read from the
 * datastore at call time, so changes there apply to the next request.
 */
internal class BeaconApiClient(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val coreApiService: BeaconApiService,
    private val cookiePersister: SessionCookieHandler
) : BeaconRemoteDataSource {

    /**
     * Response header that carries the id of a newly created conversation.
     */
    private val resourceIdHeader = "Resource-ID"

    /**
     * These templates are filled with the beacon id by String.format, so an id "abc" gives
     * ".../v1/abc/docs/suggestions"; the full URL is passed to the service rather than a relative
     * path.
     */
    private val suggestionsUrl = "https://cdn.example/v1/%s/docs/suggestions"
    private val agentsUrl = "https://cdn.example/v1/%s/agents"
    private val beaconUrl = "https://cdn.example/v1/%s"

    // A 404 means there are no conversations yet, so the count is zero
    private fun handleCountError(result: Result.Error): Int {
        // Result.Error always carries a non-2xx response, so only its status is checked; a 500,
        // for example, rethrows the stored HttpException.
        return if (result.response.code() == 404) {
            0
        } else {
            throw result.exception
        }
    }

    // Uses the signature when secure mode is on and a signature is set, the install id otherwise
    private fun buildAuthHeader(): String {
        val email = datastore.email
        var signature = datastore.signature
        // With a non-basic auth type and signature "s1" this yields "Beacon
        // Email=<email>,Signature=s1"; with basic auth or an empty signature the value becomes the
        // install id under the "DeviceId" key.
        val headerValue = if (datastore.authType != BeaconAuthType.basic && signature.isNotEmpty()) {
            "Signature"
        } else {
            signature = datastore.installId
            "DeviceId"
        }
        return "Beacon Email=$email,$headerValue=$signature"
    }

    // A 404 is reported as false, any other failure is thrown
    private fun handleNotFoundResponse(response: Response<ResponseBody>): Boolean {
        if (response.code() == 404) {
            return false
        } else {
            // Wrapping the response lets callers read its status code from the exception.
            throw HttpException(response)
        }
    }


    override suspend fun fetchConversations(page: Int): BeaconConversationsApi {
        val authHeader = buildAuthHeader()
        // getOrThrow returns the parsed body on success and throws the failure's exception
        // otherwise, for both HTTP errors and network exceptions.
        return uiApiService.conversations(authHeader, datastore.beaconId, page).awaitResult().getOrThrow()
    }

    override suspend fun uploadAttachment(attachment: Attachment, part: MultipartBody.Part): String {
        // The uploaded file's id comes back in a response header, not the body. OkHttp header
        // lookup ignores case, so this matches the same header as resourceIdHeader, and a success
        // without it is thrown as HttpException.
        return uiApiService.uploadAttachment(buildAuthHeader(), datastore.beaconId, part)
                .awaitResponse()
                .run {
                    if (this.isSuccessful) {
                        this.headers().get("Resource-Id") ?: throw HttpException(this)
                    } else {
                        throw HttpException(this)
                    }
                }
    }

    override suspend fun createConversation(
        contactFormValues: ContactFormValues,
        customFields: List<BeaconCustomFieldValue>,
        timelineEvents: List<TimelineEvent>
    ): String {
        // Timeline events are converted to their API form before the body is built from the
        // contact form fields.
        val eventsForApi = TimelineEvent.convertTimelineEventListForApi(timelineEvents)
        with(contactFormValues) {
            val beaconApiBody = BeaconConversationBody(
                    name = name,
                    subject = subject,
                    text = message,
                    fields = customFields,
                    attachmentIds = attachments,
                    activity = eventsForApi
            )
            return uiApiService.createConversation(buildAuthHeader(), datastore.beaconId, beaconApiBody)
                    .awaitResponse()
                    .run {
                        if (this.isSuccessful) {
                            // The new conversation's id is read from the Resource-ID header of a
                            // successful response.
                            this.headers().get(resourceIdHeader)!!
                        } else {
                            throw HttpException(this)
                        }
                    }
        }
    }

    override suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus {
        val authHeader = buildAuthHeader()
        val request = BeaconCustomerBody(user.name, user.attributes)
        // Only the status field of the identify response is returned to the caller.
        return uiApiService.identifyCustomer(authHeader, datastore.beaconId, request).awaitResult().getOrThrow().status
    }

    override suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi {
        return coreApiService.search(datastore.beaconId,
                query = query,
                page = page).awaitResult().also {
            // Cookies are stored only when the result is Ok; errors skip storage and are then
            // thrown by getOrThrow.
            when(it) {
                is Result.Ok -> {
                    cookiePersister.storeSessionCookies(it.response)
                }
                else -> {}
            }
        }.getOrThrow()
    }

    override suspend fun updateConversationTags(conversationId: String, text: String, attachments: List<String>) {
        val authHeader = buildAuthHeader()
        val request = BeaconConversationReplyBody(text, attachments)
        // Sends the text and attachment list through sendReply for the given conversation; nothing
        // is returned on success and any non-2xx status is thrown as HttpException.
        uiApiService.sendReply(authHeader, datastore.beaconId, conversationId, request).awaitResponse().run {
            if (!this.isSuccessful) {
                throw HttpException(this)
            }
        }
    }

    override suspend fun fetchArticle(articleId: String): BeaconArticle {
        return coreApiService.article(datastore.beaconId, articleId).awaitResult().also {
                    when(it) {
                        is Result.Ok -> {
                            cookiePersister.storeSessionCookies(it.response)
                        }
                        else -> {}
                    }
                }
                .getOrThrow()
    }

    override suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion> {
        // The local name shadows the template property, which stays unformatted for the next call.
        val suggestionsUrl = String.format(suggestionsUrl, datastore.beaconId)
        return coreApiService.suggestions(suggestionsUrl).awaitResult().getOrThrow().items
    }

    /**
     * The callback is told onComplete before the request is queued; onBody or onError then arrive
     * later through RetrofitDownloadCallback.
     */
    override fun downloadAttachment(
        conversationId: String,
        attachmentId: String,
        callback: BeaconRemoteDataSource.DownloadCallback
    ) {
        callback.onComplete()
        uiApiService.downloadThreadAttachment(buildAuthHeader(), datastore.beaconId,
                conversationId, attachmentId)
                .enqueue(RetrofitDownloadCallback(callback))
    }

    override suspend fun fetchConversationThreads(
        conversationId: String,
        page: Int
    ): BeaconConversationThreadsApi {
        val authHeader = buildAuthHeader()
        return uiApiService.conversationThreads(authHeader, datastore.beaconId, conversationId, page).awaitResult().getOrThrow()
    }

    override suspend fun fetchConversation(conversationId: String): BeaconConversation {
        val authHeader = buildAuthHeader()
        return uiApiService.conversation(authHeader, datastore.beaconId, conversationId).awaitResult().getOrThrow()
    }

    override suspend fun fetchConfig(): BeaconConfig {
        val beaconUrl = String.format(beaconUrl, datastore.beaconId)
        return uiApiService.beacon(beaconUrl).awaitResult().getOrThrow()
    }

    override suspend fun fetchAgents(): List<BeaconAgent> {
        val agentsUrl = String.format(agentsUrl, datastore.beaconId)
        return uiApiService.agents(agentsUrl).awaitResult().getOrThrow().items
    }

    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        return uiApiService.subscribeToConversation(
                buildAuthHeader(),
                datastore.beaconId, conversationId, BeaconPushDevice(datastore.installId)).awaitResponse().run {
                    if (this.isSuccessful) {
                        true
                    } else {
                        handleNotFoundResponse(this)
                    }
                }
    }

    override suspend fun registerPushToken(pushToken: String): Boolean {
        // Unlike the other calls, execute() blocks the calling thread until the response arrives
        // instead of suspending.
        return uiApiService.registerPushToken(
                buildAuthHeader(),
                datastore.beaconId,
                datastore.appId,
                datastore.installId,
                BeaconPushToken(pushToken)).execute().run {
            if (this.isSuccessful) {
                true
            } else {
                handleNotFoundResponse(this)
            }
        }
    }

    override suspend fun fetchCustomFields(): List<BeaconCustomField> {
        // This request sends no authorization header, only the beacon id.
        return uiApiService.customFields(datastore.beaconId).awaitResult().getOrThrow().items
    }

    override suspend fun fetchUnreadCount(): Int {
        val authHeader = buildAuthHeader()
        return uiApiService.conversationsCount(authHeader, datastore.beaconId).awaitResult().run {
            // The when covers all three Result cases: Ok returns the server's count, a 404 gives
            // 0, other HTTP errors and network exceptions are thrown.
            when (this) {
                is Result.Ok -> this.value.count
                is Result.Error -> handleCountError(this)
                is Result.Exception -> throw this.exception
            }
        }
    }
}
