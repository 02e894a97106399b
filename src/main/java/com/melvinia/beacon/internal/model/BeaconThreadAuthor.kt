/*
 * Models a thread author as one of three parcelable cases: unknown, self, or a customer.
 */
package com.melvinia.beacon.internal.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

internal sealed class BeaconThreadAuthor : Parcelable {
    @Parcelize
    object Unknown : BeaconThreadAuthor()

    @Parcelize
    object Self : BeaconThreadAuthor()

    /**
     * Only this case carries data; initials are required while name and image may be null.
     */
    @Parcelize
    data class Customer(
        val initials: String,
        val name: String?,
        val image: String?
    ) : BeaconThreadAuthor()
}
