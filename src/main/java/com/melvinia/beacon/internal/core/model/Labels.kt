package com.melvinia.beacon.internal.core.model

/**
 * The texts a Beacon's config carries; a null or blank one falls back to the SDK's own text.
 */
data class Labels(
    val weUsuallyRespondIn: String? = null,
    val tryBroaderTerm: String? = null,
    val sendAMessage: String? = null,
    val attachmentErrorText: String? = null,
    val relatedArticles: String? = null,
    val emailLabel: String? = null,
    val chatButtonDescription: String? = null,
    val attachmentSizeErrorText: String? = null,
    val justNow: String? = null,
    val docsArticleErrorText: String? = null,
    val addReply: String? = null,
    val subjectLabel: String? = null,
    val messageButtonLabel: String? = null,
    val nameLabel: String? = null,
    val chatButtonLabel: String? = null,
    val responseTime: String? = null,
    val addYourMessageHere: String? = null,
    val weAreOnIt: String? = null,
    val howCanWeHelp: String? = null,
    val waitingForAnAnswer: String? = null,
    val sendMessage: String? = null,
    val searchLabel: String? = null,
    val messageLabel: String? = null,
    val previousMessages: String? = null,
    val answer: String? = null,
    val messageConfirmationText: String? = null,
    val suggestedForYou: String? = null,
    val viewAndUpdateMessage: String? = null,
    val continueEditing: String? = null,
    val emailValidationLabel: String? = null,
    val lastUpdated: String? = null,
    val docsSearchEmptyText: String? = null,
    val nothingFound: String? = null,
    val you: String? = null,
    val getInTouch: String? = null,
    val messageSubmitLabel: String? = null,
    val tryAgain: String? = null,
    val received: String? = null
)

/**
 * Every label is null, so each text falls back to the SDK's own. As a data class, it equals any
 * Labels whose fields all parse as null.
 */
fun invalidLabels() = Labels()
