/*
 * Values entered on a contact form, with custom field values keyed by their field.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField

internal data class ContactFormValues(
  val name: String,
  val subject: String,
  val message: String,
  val email: String,
  val fields: Map<BeaconCustomField, BeaconCustomFieldValue>,
  var attachments: List<String>,
) {

  /**
   * Drops empty values and keys the rest by field id, keeping the fields map's iteration order
   * through the LinkedHashMap.
   */
  fun fieldValuesById() = fields.mapNotNull {
    val value = it.value

    if (value.value.isNotEmpty()) {
      it.key.id to value.value
    } else {
      null
    }
  }.toMap(LinkedHashMap())
}
