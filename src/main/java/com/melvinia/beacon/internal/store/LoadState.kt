/*
 * Load progress as a State subtype, either Loading or Loaded.
 */
package com.melvinia.beacon.internal.store

internal sealed class LoadState : State() {
    object Loading : LoadState()
    object Loaded : LoadState()
}
