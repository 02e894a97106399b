package com.melvinia.beacon.internal.store

internal sealed class FormAction2 : Action() {
    data class ValidateForm(val message: String) : FormAction2()
    data class SendReply(
        val conversationId: String,
        val message: String,
        val attachments: List<Attachment>
    ) : FormAction2()

    data class LoadForm(val conversationId: String) : FormAction2()
    /**
     * Carries the unsent text so it can be kept as a draft for that conversation.
     */
    data class CloseScreen(val conversationId: String, val draft: String) :
        FormAction2()
}
