/*
 * An IllegalStateException that logs its message as developer warnings as soon as it is built.
 */
package com.melvinia.beacon

import android.util.Log
import com.melvinia.beacon.internal.core.util.ArrowLogMessageWrapper

class SDKInitException(s: String) : IllegalStateException(s) {
    /**
     * This runs even if the exception is never thrown.
     */
    init {
        logDeveloperError(s)
    }

    fun logDeveloperError(msg: String) {
        ArrowLogMessageWrapper().wrap(msg).forEach { message ->
            Log.w("DeveloperError", message)
        }
    }
}
