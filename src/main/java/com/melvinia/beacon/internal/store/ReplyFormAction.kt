/*
 * Reply form actions: validate a message, send it with attachments, load the form, or close it
 * while keeping a draft.
 */
package com.melvinia.beacon.internal.store

internal sealed class ReplyFormAction : Action() {
    data class ValidateForm(val message: String) : ReplyFormAction()
    data class SendReply(
        val conversationId: String,
        val message: String,
        val attachments: List<Attachment>
    ) : ReplyFormAction()

    data class LoadForm(val conversationId: String) : ReplyFormAction()
    data class CloseScreen(val conversationId: String, val draft: String) :
        ReplyFormAction()
}
