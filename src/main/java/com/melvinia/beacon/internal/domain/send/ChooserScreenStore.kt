package com.melvinia.beacon.internal.domain.send

import android.arch.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.ActionChannel
import com.melvinia.beacon.internal.store.ScreenAction
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.internal.store.Store
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "chat or message" chooser: on any action it asks whether chat is available and posts the
 * answer.
 */
internal class ChooserScreenStore(
    private val chatAvailabilityChecker: ChatAvailabilityChecker,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : Store {

    override val state = MutableLiveData<State>()
    override val actions = ActionChannel<ScreenAction>()

    /**
     * Both arguments are ignored: every action runs the availability check again and replaces the
     * state.
     */
    override fun dispatch(action: Action, state: State) {
        GlobalScope.launch(uiContext) {
            // The check runs on ioContext; its answer, or any throwable as InitFailure, is set
            // here on uiContext, where assigning value directly is allowed.
            this@ChooserScreenStore.state.value = try {
                withContext(ioContext) { chatAvailabilityChecker.checkAvailability() }
            } catch (e: Throwable) {
                State.InitFailure(e)
            }
        }
    }
}
