package com.melvinia.beacon.model

/**
 * Values the contact form opens with: set by the host through Beacon.addPreFilledForm, and kept as
 * the draft of a form that was left unsent. Attachments are content or file URIs.
 */
data class PreFilledForm(
    val name: String,
    val subject: String,
    val message: String,
    val customFieldValues: Map<Int, String>,
    val attachments: List<String>
)

/**
 * Empty strings, no custom field values and no attachments: a blank form.
 */
fun emptyPreFilledForm() = PreFilledForm("", "", "", emptyMap(), emptyList())
