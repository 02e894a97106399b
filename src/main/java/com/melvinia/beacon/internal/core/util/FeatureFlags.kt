package com.melvinia.beacon.internal.core.util

/**
 * Switches for features that are not turned on in this build. Live chat has no screen here, so it
 * stays off whatever the config or the overrides say.
 */
class FeatureFlags {
    /**
     * Always false, whatever is passed elsewhere.
     */
    fun isChatEnabled(): Boolean = false
}
