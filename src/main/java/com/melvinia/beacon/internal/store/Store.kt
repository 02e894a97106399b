/*
 * Exposes state as LiveData and a channel of screen actions, and accepts dispatched actions.
 */
package com.melvinia.beacon.internal.store

import android.arch.lifecycle.LiveData

internal interface Store {
    val state: LiveData<State>
    val actions: ActionChannel<ScreenAction>

    fun dispatch(action: Action, state: State)
}
