package com.melvinia.beacon.internal.domain.conversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.common.pagination.EndlessAdapter
import com.melvinia.beacon.internal.extensions.fromHtml
import com.melvinia.beacon.internal.extensions.relativeTime
import com.melvinia.beacon.internal.model.BeaconAttachment
import com.melvinia.beacon.internal.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.model.BeaconThreadUI
import com.melvinia.beacon.ui.R

/**
 * The threads of one conversation, newest first; each attachment is a button that opens it.
 */
internal class ThreadsAdapter(private val attachmentClick: (BeaconAttachment) -> Unit) :
    EndlessAdapter<BeaconThreadUI>({}, false) {

    // The view is inflated without attaching it to the parent, because RecyclerView attaches
    // holder views itself.
    override fun createItemViewHolder(parent: ViewGroup): ItemHolder<BeaconThreadUI> =
        ThreadViewHolder(LayoutInflater.from(parent.context).inflate(getDataViewType(), parent, false), attachmentClick)

    override fun getDataViewType(): Int = R.layout.hs_beacon_view_thread_item

    class ThreadViewHolder(view: View, private val attachmentClick: (BeaconAttachment) -> Unit) :
        ItemHolder<BeaconThreadUI>(view) {

        private val authorView: TextView = view.findViewById(R.id.thread_author)
        private val dateView: TextView = view.findViewById(R.id.thread_date)
        private val bodyView: TextView = view.findViewById(R.id.thread_body)
        private val attachmentsView: LinearLayout = view.findViewById(R.id.thread_attachments)
        /**
         * Dependencies are looked up once per holder, on its first bind.
         */
        private val stringResolver by lazy { BeaconDependencies.getInstance(view.context).stringResolver }

        override fun bind(item: BeaconThreadUI, itemClick: (BeaconThreadUI) -> Unit) {
            authorView.text = when (val author = item.author) {
                BeaconThreadAuthor.Self -> stringResolver.getYouText()
                is BeaconThreadAuthor.Customer -> author.name ?: author.initials
                // An unknown author leaves the author line empty.
                BeaconThreadAuthor.Unknown -> ""
            }
            dateView.text = item.createdAt.relativeTime(stringResolver.getJustNowText())
            bodyView.text = item.body.fromHtml()
            // Holders are recycled, so the previous thread's buttons must be cleared first.
            // Otherwise attachments from earlier threads would pile up.
            attachmentsView.removeAllViews()
            item.attachments.forEach { attachment ->
                attachmentsView.addView(Button(itemView.context).apply {
                    text = attachment.filename
                    setOnClickListener { attachmentClick(attachment) }
                })
            }
        }
    }
}
