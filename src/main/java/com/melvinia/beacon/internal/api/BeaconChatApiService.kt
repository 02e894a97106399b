/*
 * Declares the chat HTTP endpoints as Retrofit calls and builds an implementation of them. Chat
 * calls take the Authorization value and chat id as arguments, so the caller supplies them on
 * every request; the agent listing needs neither.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.internal.model.AgentsApi
import com.melvinia.beacon.internal.model.ChatEnvelope
import com.melvinia.beacon.internal.model.ChatEvent
import com.melvinia.beacon.internal.model.StartChatBody
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface BeaconChatApiService {

  /**
   * The install id goes out under the query name deviceId; Retrofit URL-encodes both path and
   * query values.
   */
  @GET("v2/beacon/{beaconId}/agents")
  fun availableAgents(
    @Path("beaconId") beaconId: String,
    @Query("deviceId") installationId: String
  ): Call<AgentsApi>

  @PUT("v1/chats/{chatId}")
  fun startChat(
    @Header("Authorization") auth: String,
    @Path("chatId") chatId: String,
    @Body body: StartChatBody
  ): Call<ChatEnvelope>

  @PUT("v1/chats/{chatId}/leave")
  fun endChat(
    @Header("Authorization") auth: String,
    @Path("chatId") chatId: String
  ): Call<ChatEnvelope>

  @GET("v1/chats/{chatId}/events/{eventId}")
  fun getChatEvent(
    @Header("Authorization") auth: String,
    @Path("chatId") chatId: String,
    @Path("eventId") eventId: String
  ): Call<ChatEvent>

  companion object Factory {

    // Ends with a slash and the endpoint paths have none at the start, so v2/beacon/... and
    // v1/chats/... resolve beneath this root.
    private var baseUrl: String = "https://chatapi.melvinia.net/"

    // Each call builds a new Retrofit instance over the given client, decoding response bodies
    // with Moshi.
    fun create(okHttpClient: OkHttpClient): BeaconChatApiService {

      val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

      return retrofit.create(BeaconChatApiService::class.java)
    }
  }
}
