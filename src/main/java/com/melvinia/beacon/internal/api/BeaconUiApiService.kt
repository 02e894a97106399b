/*
 * Declares the help API endpoints as Retrofit calls and builds an implementation of them. Most
 * endpoints sit under a beacon id path segment and take an Authorization header that the caller
 * passes on each call, so nothing here stores a token. customFields sends no header, and beacon
 * and agents take a whole URL instead of a path. A returned Call does nothing until it is executed
 * or enqueued. Responses are parsed by Moshi into the model types, handed back raw as
 * ResponseBody, or dropped as Void.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.model.BeaconAgentsApi
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationBody
import com.melvinia.beacon.internal.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.model.BeaconCustomerBody
import com.melvinia.beacon.internal.model.BeaconCustomerStatusApi
import com.melvinia.beacon.internal.model.TokenApi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

internal interface BeaconUiApiService {

  @GET
  fun beacon(@Url url: String): Call<BeaconConfig>

  @GET
  fun agents(@Url url: String): Call<BeaconAgentsApi>

  /**
   * This is the only endpoint with a beacon id path that sends no Authorization header.
   */
  @GET("{beaconId}/fields/contact-form")
  fun customFields(@Path("beaconId") beaconId: String): Call<BeaconCustomFieldApi>

  /**
   * Returns the raw ResponseBody, so the caller receives the bytes with no Moshi conversion.
   */
  @GET("{beaconId}/attachments/{attachmentId}")
  fun downloadAttachment(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Path("attachmentId") attachmentId: String
  ): Call<ResponseBody>

  /**
   * Works like downloadAttachment, but addresses the attachment through the conversation it
   * belongs to.
   */
  @GET("{beaconId}/conversations/{conversationId}/attachments/{attachmentId}")
  fun downloadThreadAttachment(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String,
    @Path("attachmentId") attachmentId: String
  ): Call<ResponseBody>

  @DELETE("{beaconId}/attachments/{attachmentId}")
  fun deleteAttachment(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Path("attachmentId") attachmentId: String
  ): Call<ResponseBody>

  @Multipart
  @POST("{beaconId}/attachments")
  fun uploadAttachment(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Part file: MultipartBody.Part
  ): Call<ResponseBody>

  @GET("{beaconId}/conversations")
  fun conversations(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Query("page") page: Int
  ): Call<BeaconConversationsApi>

  /**
   * header holds the Authorization value, just as token does in the other endpoints.
   */
  @GET("{beaconId}/conversations/count")
  fun conversationsCount(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String
  ): Call<BeaconConversationsCountApi>

  /**
   *  Checks the status of a customer.
   */
  @PUT("{beaconId}/customers")
  fun identifyCustomer(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Body body: BeaconCustomerBody
  ): Call<BeaconCustomerStatusApi>

  /**
   * name is added to the query string, and Retrofit URL-encodes it.
   */
  @GET("{beaconId}/chat/token")
  fun chatToken(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Query("name") name: String
  ): Call<TokenApi>

  /**
   * Call<Void> tells Retrofit to read no body, so success rests on the response status alone.
   */
  @POST("{beaconId}/conversations/{conversationId}/reply")
  fun sendReply(
    @Header("Authorization") authToken: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String,
    @Body messageBody: BeaconConversationReplyBody
  ): Call<Void>

  @GET("{beaconId}/conversations/{conversationId}/threads")
  fun conversationThreads(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String,
    @Query("page") page: Int
  ): Call<BeaconConversationThreadsApi>

  @GET("{beaconId}/conversations/{conversationId}")
  fun conversation(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String
  ): Call<BeaconConversation>

  /**
   * This also returns Void, so any response body the server sends is discarded.
   */
  @POST("{beaconId}/conversations")
  fun createConversation(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Body body: BeaconConversationBody
  ): Call<Void>

  /**
   * Sends the device description in the body of a PUT to the given conversation's
   * mobile-subscriber path.
   */
  @PUT("{beaconId}/conversations/{conversationId}/mobile-subscriber")
  fun subscribeToConversation(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String,
    @Body body: BeaconPushDevice
  ): Call<ResponseBody>

  @PUT("{beaconId}/mobile-apps/{vendorId}/push-tokens/{deviceId}")
  fun registerPushToken(
    @Header("Authorization") token: String,
    @Path("beaconId") beaconId: String,
    @Path("vendorId") appId: String,
    @Path("deviceId") deviceId: String,
    @Body body: BeaconPushToken
  ): Call<ResponseBody>

  companion object Factory {

    // Ends with a slash, and the endpoint paths have no leading slash, so {beaconId}/conversations
    // resolves beneath the v1/ segment. A leading slash on a path would drop v1/ from the URL.
    private var baseUrl: String = "https://beaconapi.melvinia.net/v1/"

    // Each call builds a new Retrofit instance on the given client and returns a fresh service
    // proxy.
    fun create(okHttpClient: OkHttpClient): BeaconUiApiService {

      val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

      return retrofit.create(BeaconUiApiService::class.java)
    }
  }
}
