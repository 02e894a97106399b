/*
 * Shows up to five agent avatars, or a tinted placeholder image when none of the agents has an
 * image. The layout holding the avatar and placeholder views is inflated into this view in
 * onFinishInflate. The views are looked up lazily on first use, so updateAgents and
 * showPlaceholder must not be called before inflation finishes. updateAgents does nothing when
 * given a list equal to the last one it displayed.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.extensions.fadeIn
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.ui.R

internal class BeaconAgentsView
@JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

  var agents: List<BeaconAgent> = emptyList()

  // Each lookup runs once, on first access, and its result is kept.
  private val avatarFiveLazy = lazy {
    this@BeaconAgentsView.findViewById(R.id.previous_message_participant_five) as BeaconAvatarView
  }
  private val avatarFourLazy = lazy {
    this@BeaconAgentsView.findViewById(R.id.previous_message_participant_four) as BeaconAvatarView
  }

  private val avatarThreeLazy = lazy {
    this@BeaconAgentsView.findViewById(R.id.previous_message_participant_three) as BeaconAvatarView
  }

  private val avatarTwoLazy = lazy {
    this@BeaconAgentsView.findViewById(R.id.previous_message_participant_two) as BeaconAvatarView
  }

  private val avatarOneLazy = lazy {
    this@BeaconAgentsView.findViewById(R.id.previous_message_participant_one) as BeaconAvatarView
  }

  private val placeholderLazy = lazy {
    this@BeaconAgentsView.findViewById(R.id.previous_message_placeholder) as ImageView
  }

  private val avatarFive by avatarFiveLazy
  private val avatarFour by avatarFourLazy
  private val avatarThree by avatarThreeLazy
  private val avatarTwo by avatarTwoLazy
  private val avatarOne by avatarOneLazy
  private val placeholder by placeholderLazy

  override fun onFinishInflate() {
    super.onFinishInflate()

    View.inflate(context, R.layout.hs_beacon_view_agents, this)
  }


  internal fun showPlaceholder() {
    // Tints the plane drawable with the toolbar text color; if the drawable can't be loaded,
    // nothing changes.
    ContextCompat.getDrawable(context, R.drawable.hs_beacon_plane)?.apply {
      setColorFilter(BeaconDependencies.getInstance(context).toolbarColors.textColor,
        PorterDuff.Mode.SRC_ATOP)
      placeholder.setImageDrawable(this)
      placeholder.fadeIn()
    }

  }

  internal fun updateAgents(agents: List<BeaconAgent>) {
    if (isSameAgents(agents)) {
      return
    }

    // A list with no images, an empty one included, takes the placeholder branch, which leaves
    // agents unchanged.
    if (agents.hasAgentImages().not()) {
      showPlaceholder()
    } else {
      placeholder.hide()

      this.agents = agents
      val avatarViews = listOf(avatarOne, avatarTwo, avatarThree, avatarFour, avatarFive)

      // Agents fill the views in order; with seven agents only the first five appear, and views
      // past the list's length keep what they showed before.
      for (index in agents.indices) {
        val agent = agents[index]
        if (index < avatarViews.size) {
          val avatarView = avatarViews[index]
          avatarView.fadeIn()
          avatarView.updateSrc(agent.image)
        }
      }
    }
  }

  private fun List<BeaconAgent>.hasAgentImages(): Boolean {
    return any { it.image != null }
  }

  private fun isSameAgents(agents: List<BeaconAgent>) = this.agents == agents
}
