/*
 * Wraps the list of custom fields in a single value under the name items.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconCustomFieldApi(val items: List<BeaconCustomField>)
