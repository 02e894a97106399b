/*
 * Opens web links in a Custom Tab whose toolbar is tinted with the given color. The builder is
 * created once and built again on each openLink call. On API 22 and above the intent also carries
 * an android-app referrer naming this app's package.
 */
package com.melvinia.beacon.internal.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.customtabs.CustomTabsIntent

internal class CustomTabsLauncher(private val context: Context, primaryColor: Int) {

    private val tabsBuilder: CustomTabsIntent.Builder =
        CustomTabsIntent.Builder()
            .setToolbarColor(primaryColor)

    fun openLink(linkUri: String) {
        val intent: CustomTabsIntent = tabsBuilder.build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent.intent.putExtra(
                Intent.EXTRA_REFERRER,
                Uri.parse(
                    "android-app://" + context.packageName
                )
            )
        }
        intent.launchUrl(context, Uri.parse(linkUri))
    }
}
