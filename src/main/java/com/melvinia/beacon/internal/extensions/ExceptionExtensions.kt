/*
 * Checks whether a Retrofit HTTP error carries status code 404.
 */
package com.melvinia.beacon.internal.extensions

import retrofit2.HttpException

fun HttpException.is404(): Boolean = this.code() == 404
