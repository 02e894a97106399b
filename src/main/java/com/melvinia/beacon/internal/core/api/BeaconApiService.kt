package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestionsApi
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface for the docs API: article search, one article, and the suggestions, whose
 * full URL (on the config host) the caller builds.
 */
internal interface BeaconApiService {

  /**
   * Relative to baseUrl, so this resolves under its path.
   */
  @GET("{beaconId}/search/articles")
  fun search(
    @Path("beaconId") beaconId: String,
    @Query("query") query: String,
    @Query("page") page: Int
  ): Call<BeaconArticleSearchApi>

  @GET("{beaconId}/articles/{articleId}")
  fun article(
    @Path("beaconId") beaconId: String,
    @Path("articleId") articleId: String
  ): Call<BeaconArticle>

  /**
   * An absolute url replaces the base URL entirely, host included.
   */
  @GET
  fun suggestions(@Url url: String): Call<BeaconArticleSuggestionsApi>

  companion object Factory {

    // Retrofit's baseUrl throws unless this ends in "/".
    private var baseUrl: String = "https://docsapi.melvinia.net/v1/"

    fun create(okHttpClient: OkHttpClient): BeaconApiService {

      val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

      // Each call builds a new Retrofit and service over the given client.
      return retrofit.create(BeaconApiService::class.java)
    }
  }
}
