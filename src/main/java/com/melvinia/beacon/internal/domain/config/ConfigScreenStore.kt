package com.melvinia.beacon.internal.domain.config

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.Store
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The help screen's launch: keeps the screen asked for (and, for a secure Beacon, the signature),
 * then posts the state that LaunchStateUseCase resolves from the config.
 */
internal class ConfigScreenStore(
    private val launchStateUseCase: LaunchStateUseCase,
    private val datastore: BeaconDatastore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : Store {

    override val state = MutableLiveData<State>()
    override val actions = ActionChannel<ScreenAction>()

    override fun dispatch(action: Action, state: State) {
        when (action) {
            is BeaconAction.GetBeacon -> launch {
                // The selection is saved before Initializing is posted and the config is resolved.
                datastore.beaconSelectedScreen = action.screenSelector
            }
            is BeaconAction.GetSecureBeacon -> launch {
                // The signature is stored before the screen is stored.
                datastore.signature = action.signature
                datastore.beaconSelectedScreen = action.screenSelector
            }
            else -> this.state.postValue(State.NotInitialized)
        }
    }

    private fun launch(select: () -> Unit) {
        select()
        state.postValue(State.Initializing)
        // The job is not tied to any screen. It still sets state when the resolve finishes.
        GlobalScope.launch(uiContext) {
            // The resolve runs on ioContext, and the result is set on uiContext because LiveData's
            // setValue must run on the main thread.
            state.value = withContext(ioContext) { launchStateUseCase.resolveLaunchState() }
        }
    }
}
