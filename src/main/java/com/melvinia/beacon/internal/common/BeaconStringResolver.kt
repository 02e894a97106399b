/*
 * Supplies the user-facing strings for Beacon screens. Most getters go through resolve, which
 * prefers the app's string resource, then a value from the current Labels, then a hardcoded
 * English fallback. The rest read a resource directly, some formatting an argument into it. Labels
 * start as a default instance and are swapped wholesale by setLabels, after which every resolve
 * call reads the new set. getErrorText maps a failure to one of four messages by its exception
 * type.
 */
package com.melvinia.beacon.internal.common

import android.content.Context
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.ui.R
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Holds the context only to call getString. Labels are kept per instance, so each instance must be
 * given them separately through setLabels.
 */
@Suppress("PrivatePropertyName")
class BeaconStringResolver(
        private val context: Context
) {

    /**
     * Starts as a default Labels, whose fields resolve treats like any other possibly null or
     * blank label until setLabels replaces it.
     */
    private var labels = Labels()

    /**
     * The fallback ends in a space, and resolve never trims, so a label or fallback reaches the
     * caller with its spacing intact.
     */
    fun getRespondInText() = resolve(
            labels.weUsuallyRespondIn,
            R.string.hs_beacon_respond_in, "We usually respond in "
    )

    fun getTryBroaderTermText() = resolve(
            labels.tryBroaderTerm,
            R.string.hs_beacon_article_search_empty_try_broader_term, "Try searching a broader term, or"
    )

    fun getSendMessageTitle() = resolve(
            labels.sendAMessage,
            R.string.hs_beacon_send_a_message_title, "Send a message"
    )

    fun getAttachmentErrorText() = resolve(
            labels.attachmentErrorText,
            R.string.hs_beacon_sorry_attachment_failed,
            "There was a problem uploading your attachment. Please try again in a moment."
    )

    fun getRelatedArticlesTitle() = resolve(
            labels.relatedArticles,
            R.string.hs_beacon_related_articles, "Related Articles"
    )

    fun getEmailLabelText() = resolve(
            labels.emailLabel,
            R.string.hs_beacon_email_address, "Email address"
    )

    fun getChatButtonDescription() = resolve(
            labels.chatButtonDescription,
            R.string.hs_beacon_chat_button_description,
            "Talk to our team in real-time"
    )

    /**
     * The 10MB in the fallback is only text here; nothing in this class checks a size.
     */
    fun getAttachmentSizeErrorText() = resolve(
            labels.attachmentSizeErrorText,
            R.string.hs_beacon_message_error_attachment_too_large,
            "Attachments may be no larger than 10MB"
    )

    /**
     * Like every resolve getter, this returns a String that is never null: at worst it is the
     * hardcoded fallback.
     */
    fun getJustNowText() = resolve(
            labels.justNow,
            R.string.hs_beacon_just_now,
            "Just Now"
    )

    fun getDocsArticleErrorText() = resolve(
            labels.docsArticleErrorText,
            R.string.hs_beacon_error_article,
            "There was a problem retrieving this article. Please double-check your internet connection and try again."
    )

    fun getAddReplyText() = resolve(
            labels.addReply,
            R.string.hs_beacon_reply,
            "Add a reply"
    )

    fun getSubjectLabelText() = resolve(
            labels.subjectLabel,
            R.string.hs_beacon_subject,
            "Subject"
    )

    fun getMessageButtonText() = resolve(
            labels.messageButtonLabel,
            R.string.hs_beacon_message_button,
            "Message"
    )

    fun getNameLabelText() = resolve(
            labels.nameLabel,
            R.string.hs_beacon_name,
            "Name"
    )

    fun getChatButtonText() = resolve(
            labels.chatButtonLabel,
            R.string.hs_beacon_chat_button,
            "Chat"
    )

    fun getResponseTimeText() = resolve(
            labels.responseTime,
            R.string.hs_beacon_respond_within_hours,
            "We usually respond in a few hours"
    )

    fun getAddYourMessageHereText() = resolve(
            labels.addYourMessageHere,
            R.string.hs_beacon_add_your_message_here,
            "Add your message here..."
    )

    fun getWeAreOnItText() = resolve(
            labels.weAreOnIt,
            R.string.hs_beacon_we_are_on_it,
            "We're on it!"
    )

    fun getHowCanWeHelpText() = resolve(
            labels.howCanWeHelp,
            R.string.hs_beacon_what_help_with,
            "How can we help?"
    )

    fun getWaitingForAnAnswerText() = resolve(
            labels.waitingForAnAnswer,
            R.string.hs_beacon_waiting_answer,
            "Waiting for an answer"
    )

    fun getSendMessageText() = resolve(
            labels.sendMessage,
            R.string.hs_beacon_send_message,
            "Send message"
    )

    fun getSearchLabelText() = resolve(
            labels.searchLabel,
            R.string.hs_beacon_search,
            "Search"
    )

    fun getMessageLabelText() = resolve(
            labels.messageLabel,
            R.string.hs_beacon_message,
            "How can we help?"
    )

    fun getPreviousMessagesText() = resolve(
            labels.previousMessages,
            R.string.hs_beacon_previous_messages,
            "Previous messages"
    )

    fun getAnswersText() = resolve(
            labels.answer,
            R.string.hs_beacon_answers,
            "Answers"
    )

    fun getMessageConfirmationText() = resolve(
            labels.messageConfirmationText,
            R.string.hs_beacon_estimated_usually_response,
            "You'll receive an email reply within a few hours."
    )

    /**
     * Always the resource text: there is no label or fallback for the home title.
     */
    fun getHomeTitle(): String = context.getString(R.string.hs_beacon_home_title)

    /**
     * The count is passed as a format argument, so the resource's placeholder decides how it
     * appears in the text.
     */
    fun getMessageAttachmentsText(totalAttachments: Int): String =
            context.getString(R.string.hs_beacon_message_attachments, totalAttachments)

    fun getInvalidAttachmentExtensionText(ext: String): String =
            context.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext)

    fun getErrorText(exception: Throwable): String {
        // Order matters: SocketTimeoutException is itself an IOException, so it must be tested
        // first or timeouts would show the network message. Retrofit's HttpException is not an
        // IOException and gets the server message, and any other throwable gets the unknown text.
        return when (exception) {
            is SocketTimeoutException -> context.getString(R.string.hs_beacon_error_timeout)

            is IOException -> context.getString(R.string.hs_beacon_error_network)

            is HttpException -> context.getString(R.string.hs_beacon_error_server)

            else -> context.getString(R.string.hs_beacon_error_unknown)
        }
    }

    /**
     * Replaces the whole label set at once. Getters read the field on each call, so only text
     * fetched after this call reflects the new labels; strings already handed out stay as they
     * were.
     */
    fun setLabels(labels: Labels) {
        this.labels = labels
    }

    fun getSuggestedForYouText() = resolve(
            labels.suggestedForYou,
            R.string.hs_beacon_suggested_for_you,
            "Suggested for you"
    )

    fun getViewAndUpdateMessageText() = resolve(
            labels.viewAndUpdateMessage,
            R.string.hs_beacon_view_and_update,
            "You can view and update your message in"
    )

    fun getLoadingMoreErrorText(): String =
            context.getString(R.string.hs_beacon_error_loading_more)

    /**
     * fieldName fills the resource's format placeholder; extra format arguments are ignored by
     * String.format, so a resource without a placeholder still works.
     */
    fun getCustomFieldsRequiredText(fieldName: String): String =
            context.getString(R.string.hs_beacon_custom_fields_required, fieldName)

    fun getConfigErrorText(): String =
            context.getString(R.string.hs_beacon_error_config)

    fun getAttachmentDownloadingText(filename: String): String =
            context.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename)

    fun getArticleNotFoundText(): String =
            context.getString(R.string.hs_beacon_error_article_not_found)

    fun getUploadingAttachmentErrorText(filename: String): String =
            context.getString(R.string.hs_beacon_message_error_uploading_attachment, filename)

    /**
     * These getters have no label or fallback, so their text changes only with the app's resources
     * and locale.
     */
    fun getFieldRequiredErrorText(): String = context.getString(R.string.hs_beacon_error_field_required)

    fun getContinueToText(): String = context.getString(R.string.hs_beacon_continue_to)

    fun getConfirmEmailText(): String = context.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations)

    /**
     * Read by attachmentRow in BaseBeaconActivity for the button on each attachment row.
     */
    fun getDiscardText(): String = context.getString(R.string.hs_beacon_discard)

    fun getLeaveBlankText(): String = context.getString(R.string.hs_beacon_leave_blank)

    fun getSelectOptionText(): String = context.getString(R.string.hs_beacon_select_option)

    fun getReplySentText(): String = context.getString(R.string.hs_beacon_reply_sent)

    fun getOpenActivityNotFoundText(): String = context.getString(R.string.hs_beacon_error_open_activity_not_found)

    fun getOpenUnknownErrorText(): String = context.getString(R.string.hs_beacon_error_open_unknown)

    fun getTooManyFilesErrorText(): String = context.getString(R.string.hs_beacon_message_error_too_many_files)

    fun getDeletingAttachmentErrorText(): String = context.getString(R.string.hs_beacon_message_error_deleting_attachment)

    fun getNoResultsFoundErrorText(): String = context.getString(R.string.hs_beacon_message_error_no_results_found)

    fun getContinueEditingText() = resolve(
            labels.continueEditing,
            R.string.hs_beacon_continue_writing,
            "Continue writing…"
    )

    fun getEmailValidationText() = resolve(
            labels.emailValidationLabel,
            R.string.hs_beacon_email_not_valid,
            "Please use a valid email address"
    )

    fun getLastUpdatedText() = resolve(
            labels.lastUpdated,
            R.string.hs_beacon_last_updated,
            "Last updated "
    )

    fun getDocsSearchEmptyText() = resolve(
            labels.docsSearchEmptyText,
            R.string.hs_beacon_nothing_found,
            "We couldn't find any articles that match your search."
    )

    fun getNothingFoundText() = resolve(
            labels.nothingFound,
            R.string.hs_beacon_nothing_found,
            "Hmm…"
    )

    fun getYouText() = resolve(
            labels.you,
            R.string.hs_beacon_you,
            "You"
    )

    fun getGetInTouchText() = resolve(
            labels.getInTouch,
            R.string.hs_beacon_get_in_touch,
            "Get in touch"
    )

    fun getMessageSubmitText() = resolve(
            labels.messageSubmitLabel,
            R.string.hs_beacon_send,
            "Send"
    )

    fun getTryAgainText() = resolve(
            labels.tryAgain,
            R.string.hs_beacon_try_again,
            "Try again"
    )

    fun getReceivedText() = resolve(
            labels.received,
            R.string.hs_beacon_received,
            "Received. "
    )

    /**
     * A non-blank resource always wins, so a label shows only where the resource string is blank,
     * and the fallback only where both are blank. For example, resource "" with label "Hola" gives
     * "Hola"; resource "" with label "  " gives the fallback; resource "Send" gives "Send"
     * whatever the label.
     */
    private fun resolve(value: String?, resId: Int, fallback: String): String {
        // getString throws Resources.NotFoundException if resId does not exist, so every resId
        // passed here must be a real resource, even when a label is meant to be used.
        val resource = context.getString(resId)

        return when {
            resource.isNullOrBlank() -> if (value.isNullOrBlank()) fallback else value
            else -> resource
        }
    }
}
