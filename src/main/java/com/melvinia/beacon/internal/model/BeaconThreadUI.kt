/*
 * Thread message with its author, timestamp and attachments; @Parcelize generates the Parcelable
 * code that lets Android components pass it.
 */
package com.melvinia.beacon.internal.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
internal data class BeaconThreadUI(
    val body: String,
    val author: BeaconThreadAuthor,
    val createdAt: String,
    val attachments: List<BeaconAttachment>,
) : Parcelable
