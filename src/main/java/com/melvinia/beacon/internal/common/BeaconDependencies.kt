/*
 * Declares the set of dependencies that screens draw from and hands out one shared instance of it
 * for the whole process. The first getInstance call builds a BeaconDependencyGraph under a lock,
 * and later calls return that same object.
 */
package com.melvinia.beacon.internal.common

import android.app.Application
import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.BeaconViewModelFactory

/**
 * Resolves dependencies for each screen
 */
internal interface BeaconDependencies {

    val datastore: BeaconDatastore

    val draftsProvider: BeaconDraftsProvider

    val apiRepository: BeaconRemoteDataSource

    val toolbarColors: ThemeColors

    val stringResolver: BeaconStringResolver

    fun createViewModelFactory(screen: BeaconViewModelFactory.Screen): BeaconViewModelFactory

    companion object {

        private val lock = Object()
        private var instance: BeaconDependencies? = null

        fun getInstance(context: Context): BeaconDependencies {
            synchronized(lock) {
                if (instance == null) {
                    // Only the application context is kept, so the shared graph holds no reference
                    // to the caller's activity. The cast throws if applicationContext is not an
                    // Application.
                    val application = context.applicationContext as Application
                    instance = BeaconDependencyGraph(application)
                }
                return instance!!
            }
        }
    }
}
