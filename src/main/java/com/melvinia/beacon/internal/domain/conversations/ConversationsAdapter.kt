/*
 * Binds one conversation preview per list row: the holder finds its views once, then each bind
 * fills the header text, subject, last-thread block, thread count, agent avatars and received
 * label, and sends row clicks to the given callback. The bind steps share views, and receivedLabel
 * is set both by the last-thread step and by the final first-thread step, so the call order in
 * bind decides what shows. Strings come from a resolver fetched lazily through the item view's
 * context.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.common.pagination.EndlessAdapter
import com.melvinia.beacon.internal.common.widget.BeaconParticipantsView
import com.melvinia.beacon.internal.extensions.fromHtml
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.relativeTime
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconConversationThreadPreview
import com.melvinia.beacon.internal.model.BeaconPreviousMessageCreatedBy
import com.melvinia.beacon.ui.R

internal class ConversationsAdapter(itemClick: (BeaconConversationPreview) -> Unit) :
    EndlessAdapter<BeaconConversationPreview>(itemClick, false) {

    /**
     * The parent is passed so layout parameters resolve, but attachToRoot is false, so the view is
     * not attached here.
     */
    override fun createItemViewHolder(parent: ViewGroup): ItemHolder<BeaconConversationPreview> {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(getDataViewType(), parent, false)
        return ConversationViewHolder(view)
    }

    override fun getDataViewType(): Int {
        return R.layout.hs_beacon_view_conversations_item
    }

    /**
     * Each bind sets both the shown and the hidden state of every view it touches, so nothing from
     * an earlier bind of this holder carries over.
     */
    class ConversationViewHolder(view: View) : ItemHolder<BeaconConversationPreview>(view) {

        private val receivedLabel: TextView =
            itemView.findViewById(R.id.conversations_item_received)
        private val lastThreadView: TextView =
            itemView.findViewById(R.id.conversations_item_last_thread)
        private val firstThreadView: TextView =
            itemView.findViewById(R.id.conversations_item_first_thread)
        private val lastUpdatedView: TextView =
            itemView.findViewById(R.id.conversations_item_last_updated)
        private val lastUpdatedLabel: TextView =
            itemView.findViewById(R.id.conversations_item_last_updated_label)
        private val infoLayout: View =
            itemView.findViewById(R.id.conversations_info_layout)
        private val totalThreadsView: TextView =
            itemView.findViewById(R.id.conversations_item_total_threads)

        private val agentsView: BeaconParticipantsView =
            itemView.findViewById(R.id.conversations_item_agents)

        /**
         * Resolved on first access, which is the first bindHeader call; stringResolver below
         * delegates to this lazy.
         */
        private val stringResolverLazy = lazy {
            BeaconDependencies.getInstance(itemView.context).stringResolver
        }

        private val stringResolver: BeaconStringResolver by stringResolverLazy

        override fun bind(
            message: BeaconConversationPreview,
            itemClick: (BeaconConversationPreview) -> Unit
        ) {
            // bindLastThreadInfo hides receivedLabel whenever a last thread exists, and
            // bindFirstThread runs after it, so its show or hide decision is the one that sticks.
            bindHeader()
            bindSubject(message)
            bindLastThreadInfo(message)
            bindThreadCount(message)
            bindAgents(message)
            bindFirstThread(message)

            itemView.setOnClickListener {
                itemClick(message)
            }
        }

        /**
         * Bind the Subject (title) of the conversation
         */
        private fun bindSubject(preview: BeaconConversationPreview) {
            // A blank or null subject falls back to the first thread's preview converted from
            // HTML, or to an empty string when that is missing.
            firstThreadView.text = if (preview.subject.isNullOrBlank()) {
                preview.firstThread?.preview?.fromHtml() ?: ""
            } else {
                preview.subject
            }
        }

        /**
         * Bind the received label based on who created the first thread
         */
        private fun bindFirstThread(preview: BeaconConversationPreview) {
            preview.firstThread?.createdBy?.let {
                bindReceivedLabel(it, preview)
            } ?: receivedLabel.hide()
        }

        /**
         * Bind the various elements regarding the last thread and its side (received or sent)
         */
        @SuppressLint("SetTextI18n")
        private fun bindLastThreadInfo(preview: BeaconConversationPreview) {
            // The preview and timestamp block appear only with a last thread, and bindLastThread
            // may hide the preview again. The time text is built by concatenation with a leading
            // space, hence the lint suppression.
            preview.lastThread?.let {
                receivedLabel.hide()
                lastThreadView.show()
                infoLayout.show()
                bindLastThread(it)

                // Update last received time
                lastUpdatedView.text = " " + it.createdAt.relativeTime(
                    stringResolver.getJustNowText()
                )
            } ?: run {
                // No threads, so hide the last thread and relevant info
                infoLayout.hide()
                lastThreadView.hide()
            }
        }

        /**
         * Bind the totalThreadsView with the summary count
         */
        private fun bindThreadCount(preview: BeaconConversationPreview) {
            // Visibility depends on lastThread, not threadCount, so a preview with threads but no
            // last thread shows no count.
            if (preview.lastThread != null) {
                totalThreadsView.show()
                totalThreadsView.text = preview.threadCount.toString()
            } else {
                totalThreadsView.hide()
            }
        }

        private fun bindAgents(preview: BeaconConversationPreview) {
            if (preview.agents.isNotEmpty()) {
                agentsView.showParticipants(preview.agents)
                agentsView.show()
            } else {
                agentsView.hide()
            }
        }

        /**
         * Bind the last thread preview text
         */
        private fun bindLastThread(preview: BeaconConversationThreadPreview) {
            // Shows the raw preview text only when another participant wrote the last thread; a
            // thread by the user or with no known creator stays hidden.
            preview.createdBy?.let {
                if (it.isSelf) {
                    lastThreadView.hide()
                } else {
                    lastThreadView.text = preview.preview
                    lastThreadView.show()
                }
            } ?: lastThreadView.hide()
        }

        private fun bindReceivedLabel(
            by: BeaconPreviousMessageCreatedBy,
            preview: BeaconConversationPreview
        ) {
            // The label shows only when the user wrote the first thread and the latest thread is
            // not someone else's. Example: first by self, last by an agent gives hidden; first by
            // self, no last thread gives shown; first by an agent gives hidden.
            if (by.isSelf && preview.lastThread == null) {
                receivedLabel.show()
            } else if (by.isSelf) {
                showReceivedLabel(preview)
            } else {
                receivedLabel.hide()
            }
        }

        /**
         * Bind the received status text and the last updated label
         */
        private fun bindHeader() {
            // With a 4-character received text, characters 0 to 3 are bold and the space plus
            // waiting text stay normal; the span end relies on getReceivedText returning the same
            // text on both calls.
            val statusText = SpannableStringBuilder(
                stringResolver.getReceivedText()
                    + " "
                    + stringResolver.getWaitingForAnAnswerText()
            )
            statusText.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                stringResolver.getReceivedText().length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            receivedLabel.text = statusText
            lastUpdatedLabel.text = stringResolver.getLastUpdatedText()
        }

        private fun showReceivedLabel(preview: BeaconConversationPreview) {
            // Returns early only when the last thread has a creator who is not the user; a missing
            // last thread or creator falls through to show.
            preview.lastThread?.let {
                it.createdBy?.let { createdBy ->
                    if (!createdBy.isSelf) {
                        receivedLabel.hide()
                        return
                    }
                }
            }
            receivedLabel.show()
        }
    }
}
