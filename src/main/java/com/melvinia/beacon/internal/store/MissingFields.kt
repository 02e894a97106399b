/*
 * Records which required contact form inputs are absent, including required custom fields.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconCustomField

internal data class MissingFields(
  val nameMissing: Boolean,
  val subjectMissing: Boolean,
  val messageMissing: Boolean,
  val emailMissing: Boolean,
  val missingRequiredCustomFields: List<BeaconCustomField>,
) {

  /**
   * True only when no flag is set and no custom field is listed.
   */
  fun isComplete() =
    !nameMissing && !subjectMissing && !messageMissing && !emailMissing && missingRequiredCustomFields.isEmpty()
}
