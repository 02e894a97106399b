/*
 * Kotlin extension functions that paint views with the beacon colours, render TextView text as
 * HTML with images and links, tint menus and drawables, hide the keyboard, show attachment
 * thumbnails and show snackbars. Each colour helper calls BeaconDependencies.getInstance(context)
 * and reads toolbarColors each time it runs, so it uses whatever colours that call returns. The
 * luminance check at the end of the file decides whether light backgrounds get the primary colour
 * or the alternate colour.
 */
package com.melvinia.beacon.internal.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.annotation.ColorInt
import android.support.annotation.StringRes
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.text.HtmlCompat
import android.support.v4.text.util.LinkifyCompat
import android.support.v4.widget.ImageViewCompat
import android.text.Html
import android.text.util.Linkify
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.melvinia.beacon.internal.common.BeaconDependencies
import com.melvinia.beacon.internal.common.widget.HtmlImageGetter
import com.melvinia.beacon.ui.R

import kotlin.math.round

fun Button.applyBeaconColor() {
  val color = BeaconDependencies.getInstance(context)
      .toolbarColors
      .primaryColor

  // An existing background is tinted in place, which keeps its shape; a button with no background
  // gets a flat ColorDrawable in the primary colour.
  if (background != null) {
    DrawableCompat.setTint(background, color)
  } else {
    background = ColorDrawable(color)
  }
}

fun FloatingActionButton.applyBeaconColor() {
  val primaryColor = BeaconDependencies.getInstance(context)
      .toolbarColors
      .primaryColor

  val textColor = BeaconDependencies.getInstance(context)
      .toolbarColors
      .textColor

  // The button body takes the primary colour and the icon takes the text colour, both through the
  // SRC_ATOP filter in tint below.
  contentBackground.tint(primaryColor)
  drawable.tint(textColor)
}

/**
 * Primarily used to color icons
 */
fun ImageView.applyBeaconColor() {
  ImageViewCompat.setImageTintList(this,
      ColorStateList.valueOf(BeaconDependencies.getInstance(context)
          .toolbarColors
          .primaryColor))
}

fun ProgressBar.applyBeaconColor() {
  indeterminateTintList = ColorStateList.valueOf(BeaconDependencies.getInstance(context)
      .toolbarColors
      .primaryColor)
}

/**
 * This method is used to handle beacon color styling when it is rendered on different background
 * colors/icons. If the beacon primary color is less than the luminance threshold, it chooses
 * the beacon primary color to tint, else it chooses the beacon alternate color.
 */
fun ImageView.applyBeaconColorWhenOnLightBackground() {
  val primaryColor = BeaconDependencies.getInstance(context)
      .toolbarColors
      .primaryColor

  // Example: yellow 0xFFFF00 scores (299·255 + 587·255)/1000 ≈ 226, which is at least 138, so the
  // alternate colour is used; darker primaries are kept.
  val colorToTint = if (primaryColor.isLuminanceMoreThanVisualThreshold())
    BeaconDependencies.getInstance(context)
        .toolbarColors
        .alternateColor
  else
    primaryColor

  ImageViewCompat.setImageTintList(this,
      ColorStateList.valueOf(colorToTint))
}

fun TextView.applyBeaconTextColour() {
  setTextColor(BeaconDependencies.getInstance(context)
      .toolbarColors
      .textColor)
}

fun TextView.formatTextAsHtmlWithImages() {
  // Null or empty text is left as it is.
  if (text?.isNotEmpty() == true) {
    val imageGetter: Html.ImageGetter = HtmlImageGetter(this)
    val htmlText: String
    val tagHandler: Html.TagHandler

    // From API 24 the framework parser handles list tags itself, so they are first rewritten to
    // custom tags that reach HtmlListTagHandler; older versions pass the raw text to the same
    // handler.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      htmlText = HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(text.toString())
      tagHandler = HtmlListTagHandler()
    } else {
      htmlText = text.toString()
      tagHandler = HtmlListTagHandler()
    }

    text = HtmlCompat.fromHtml(
        htmlText,
        HtmlCompat.FROM_HTML_MODE_LEGACY,
        imageGetter,
        tagHandler)

    // Runs after the HTML conversion, so web addresses, emails and phone numbers in the rendered
    // text also become links.
    LinkifyCompat.addLinks(this, Linkify.ALL)
  }
}

fun View.hideKeyboard() {
  val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  // The token belongs to the window this view is attached to, so the view should be attached when
  // this is called.
  inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
}

fun Menu.tintItems(@ColorInt color: Int) {
  for (i in 0 until this.size()) {
    val item = this.getItem(i)
    // mutate keeps the colour filter on this icon only, so other drawables that share its state
    // are not tinted; items without an icon are skipped.
    item.icon?.let { it.mutate()
      it.tint(color) }
  }
}

fun Drawable.tint(@ColorInt color: Int) {
  // SRC_ATOP keeps the drawable's alpha, so the shape stays and only its colour is replaced.
  setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

/**
 * Cut-off on the 0–255 weighted scale; colours that score this or more count as light.
 */
private const val luminanceThreshold = 138

/**
 * Weighted sum of the red, green and blue channels, divided by 1000 and rounded. Pure white gives
 * 255 and pure black gives 0; mid grey 0x808080 gives 128, which is below 138, so it counts as
 * dark.
 */
fun @receiver:ColorInt Int.isLuminanceMoreThanVisualThreshold() =
    round((299.0 * Color.red(this) + 587.0 * Color.green(this) + 114.0 * Color.blue(this)) / 1000.0) >= luminanceThreshold

fun Button.setEnabledAndApplyBackgroundColor(enabled: Boolean) {
  this.isEnabled = enabled
  // Disabling tints the existing background with the disabled colour, so the button needs a
  // non-null background.
  if (enabled)
    this.applyBeaconColor()
  else
    DrawableCompat.setTint(background, ContextCompat
        .getColor(context, R.color.hs_beacon_button_disabled_bg))
}

fun ImageView.setThumbnailFromURI(uri: Uri, context: Context) {
  val width = context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_width)
  val height = context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_height)
  // Decodes the full image on the calling thread, then scales and crops it to the thumbnail size.
  // The dimension values are in pixels and are truncated to whole pixels.
  val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
  val imgThumbNail = ThumbnailUtils.extractThumbnail(bitmap, width.toInt(), height.toInt())
  setImageBitmap(imgThumbNail)
}

/**
 * Looks up the string resource and shows it the same way as the String overload; both default to
 * LENGTH_LONG.
 */
fun View.snack(@StringRes messageRes: Int, length: Int = Snackbar.LENGTH_LONG) {
  val message = resources.getString(messageRes)
  Snackbar.make(this, message, length).show()
}

fun View.snack(message: String, length: Int = Snackbar.LENGTH_LONG) {
  Snackbar.make(this, message, length).show()
}
