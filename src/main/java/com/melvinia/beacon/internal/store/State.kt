/*
 * Root sealed state: lifecycle objects from NotInitialized to Ready, and InitFailure, which logs
 * its exception through Timber at debug level when built.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

internal sealed class State {
    object NotInitialized : State()
    object Initializing : State()
    object Initialized : State()
    object Ready : State()

    open class InitFailure(val exception: Throwable) : State() {
        init {
            Timber.d(exception)
        }

        /**
         * True only when the exception is an SDKInitException or a subclass of it.
         */
        fun isSdkInitException(): Boolean {
            return exception is SDKInitException
        }
    }
    class InitError(error: Throwable) : InitFailure(error)
}
