/*
 * Shows up to five conversation participants as avatars inside a layout that it inflates into
 * itself when inflation finishes. Each avatar view is looked up lazily by id, so the lookups run
 * only after that layout exists; showParticipants then fills the slots in order and hides the
 * rest.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.model.BeaconConversationParticipant
import com.melvinia.beacon.ui.R
import kotlin.jvm.JvmOverloads

internal class BeaconParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val avatarFive by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_five)
    }

    private val avatarFour by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_four)
    }

    private val avatarThree by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_three)
    }

    private val avatarTwo by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_two)
    }

    private val avatarOne by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_one)
    }

    /**
     * Pairs participants with slots from avatarFive down to avatarOne: with three participants,
     * five, four and three are bound and two and one are passed to hide(). Participants past the
     * fifth get no slot.
     */
    fun showParticipants(agents: List<BeaconConversationParticipant>) {
        arrayOf(avatarFive, avatarFour, avatarThree, avatarTwo, avatarOne).forEachIndexed { index, view ->
            if (index < agents.size) {
                bindParticipant(agents[index], view)
            } else {
                view.hide()
            }
        }
    }

    private fun bindParticipant(agent: BeaconConversationParticipant, view: BeaconAvatarView) {
        // Set explicitly because a slot hidden by an earlier call may be reused here.
        view.visibility = View.VISIBLE
        view.renderAvatarOrInitials(agent.initials, agent.image)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_participants, this)
    }
}
