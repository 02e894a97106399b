package com.melvinia.beacon.internal.store

import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import com.melvinia.beacon.internal.store.State.InitFailure

/**
 * Bridges the store's state and action streams into LiveData the screen observes; every dispatch
 * goes through the store with the current view state.
 */
internal class BeaconViewModel(private val reducer: Store) : ViewModel() {

    val viewState = MediatorLiveData<State>()
    val viewEffects = MediatorLiveData<ScreenAction>()

    init {
        viewState.value = State.Initializing
        viewState.addSource(reducer.state, Observer<State> { newViewState ->
            // Once initialization has failed, rethrow its exception instead of applying the new state
            if (viewState.value is InitFailure) {
                // The exception propagates out of the observer, so no later state is ever applied
                // after an InitFailure.
                throw (viewState.value as InitFailure).exception
            }

            this.viewState.value = newViewState
        })
        viewEffects.addSource(reducer.actions, Observer<ScreenAction> { newViewAction ->
            viewEffects.value = newViewAction
        })
    }

    fun dispatch(action: Action) {
        // Never null here, since init sets Initializing before any source can emit.
        reducer.dispatch(action, viewState.value!!)
    }
}
