/*
 * Defines what the screens need from the remote help service: configuration, agents, custom
 * fields, conversations and their threads, articles, push registration and attachments. Every
 * operation except downloadAttachment is a suspend function that returns parsed data.
 * downloadAttachment instead reports its outcome through DownloadCallback, so results for that one
 * operation arrive by callback rather than as a return value.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ContactFormValues
import com.melvinia.beacon.model.BeaconUser
import java.io.IOException
import okhttp3.MultipartBody
import okhttp3.ResponseBody

/**
 * The help API, as the screens use it; a failed request throws.
 */
internal interface BeaconRemoteDataSource {

  suspend fun fetchConfig(): BeaconConfig
  suspend fun fetchAgents(): List<BeaconAgent>
  suspend fun fetchCustomFields(): List<BeaconCustomField>
  suspend fun registerPushToken(pushToken: String): Boolean
  suspend fun fetchConversations(page: Int): BeaconConversationsApi
  suspend fun fetchUnreadCount(): Int
  suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus
  suspend fun createConversation(
    form: ContactFormValues,
    tags: List<BeaconCustomFieldValue>,
    timelineEvents: List<TimelineEvent>
  ): String

  suspend fun fetchConversation(conversationId: String): BeaconConversation

  suspend fun fetchConversationThreads(
    conversationId: String,
    page: Int
  ): BeaconConversationThreadsApi

  /**
   * Unlike the other conversation calls, this one takes the beacon id explicitly alongside the
   * conversation id, and it returns nothing.
   */
  suspend fun updateConversationTags(
    id: String,
    beaconId: String,
    tags: List<String>
  )

  suspend fun fetchArticle(articleId: String): BeaconArticle
  suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion>
  suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi
  /**
   * This is not a suspend function, so a failure reaches the caller through callback.onError
   * instead of being thrown here.
   */
  fun downloadAttachment(id: String, localFilename: String, callback: DownloadCallback)
  @Throws(IOException::class)
  suspend fun subscribeToConversation(conversationId: String): Boolean
  /**
   * Takes a multipart part that is already built, alongside the attachment it describes, and
   * returns a String once the upload finishes.
   */
  suspend fun uploadAttachment(
    attachment: Attachment,
    file: MultipartBody.Part
  ): String

  /**
   * onBody hands over an OkHttp ResponseBody, which must be closed after it is read, so whichever
   * side consumes it has to close it.
   */
  interface DownloadCallback {
    fun onComplete()
    fun onError(error: Throwable)
    fun onBody(body: ResponseBody)
  }
}
