/*
 * Stand-in for ru.gildor.coroutines:kotlin-coroutines-retrofit (not served by the registry):
 * suspends on a Retrofit Call and hands back its Response or a Result.
 */
package ru.gildor.coroutines.retrofit

import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

sealed class Result<out T : Any?> {
    data class Ok<out T : Any?>(val value: T, val response: okhttp3.Response) : Result<T>()
    data class Error(val exception: HttpException, val response: okhttp3.Response) : Result<Nothing>()
    data class Exception(val exception: Throwable) : Result<Nothing>()
}

fun <T> Result<T>.getOrThrow(): T = when (this) {
    is Result.Ok -> value
    is Result.Error -> throw exception
    is Result.Exception -> throw exception
}

suspend fun <T : Any?> Call<T>.awaitResponse(): Response<T> = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) = cont.resume(response)
        override fun onFailure(call: Call<T>, t: Throwable) {
            if (!cont.isCancelled) cont.resumeWithException(t)
        }
    })
}

suspend fun <T : Any?> Call<T>.awaitResult(): Result<T> = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            @Suppress("UNCHECKED_CAST")
            cont.resume(
                if (response.isSuccessful) Result.Ok(response.body() as T, response.raw())
                else Result.Error(HttpException(response), response.raw())
            )
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            if (!cont.isCancelled) cont.resume(Result.Exception(t))
        }
    })
}
