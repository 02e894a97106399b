/*
 * Exposes a store's state and screen actions to the UI through two mediator LiveData streams and
 * sends UI actions back to that store.
 */
package com.melvinia.beacon.internal.store

import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel

internal class BeaconViewModel(private val reducer: Store) : ViewModel() {

    val viewState = MediatorLiveData<State>()
    val viewEffects = MediatorLiveData<ScreenAction>()

    init {
        // Set before the sources are attached, so dispatch always has a state to pass even if the
        // store has not emitted yet.
        viewState.value = State.Initializing
        viewState.addSource(reducer.state, Observer<State> { newViewState ->
            this.viewState.value = newViewState
        })
        viewEffects.addSource(reducer.actions, Observer<ScreenAction> { newViewAction ->
            viewEffects.value = newViewAction
        })
    }

    fun dispatch(action: Action) {
        // The store receives the action together with the latest state this model has mirrored.
        reducer.dispatch(action, viewState.value!!)
    }
}
