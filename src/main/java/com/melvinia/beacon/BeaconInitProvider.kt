package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.core.util.FeatureFlags

/**
 * Sets up Beacon's datastore when the app starts, before Application.onCreate, so that
 * Beacon.Builder() works without withContext. An app turns this off with the meta-data
 * "com.melvinia.beacon.AUTO_INIT" set to false, and then calls Builder().withContext(context).
 */
class BeaconInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // context is null only before the provider is attached; false reports it as not loaded.
        val context = context ?: return false
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // No meta-data or no such key counts as true, so setup runs unless the flag is set to
        // false.
        if (appInfo.metaData?.getBoolean(AUTO_INIT, true) != false) {
            initDataStore(context)
        }
        return true
    }

    /**
     * This provider serves no data: queries return nothing and no rows change.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val AUTO_INIT = "com.melvinia.beacon.AUTO_INIT"

        fun initDataStore(context: Context) {
            // The application context is used so the datastore keeps no activity alive.
            Beacon.init(BeaconPreferences(context.applicationContext, FeatureFlags()))
        }
    }
}
