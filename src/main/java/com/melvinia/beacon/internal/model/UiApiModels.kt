/*
 * Builds a placeholder custom field value from zero and an empty string.
 */
package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

internal fun emptyCustomFieldValue() = BeaconCustomFieldValue(0, "")
