/*
 * Four required strings; @Parcelize generates the Parcelable code, so instances can pass through
 * Intents and Bundles.
 */
package com.melvinia.beacon.internal.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
internal data class BeaconAttachment(
    val id: String,
    val createdAt: String,
    val mimeType: String,
    val filename: String
): Parcelable
