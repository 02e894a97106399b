/*
 * Screen requests; unlike the action types above, this does not extend Action.
 */
package com.melvinia.beacon.internal.store

internal sealed class ScreenAction {
    object Open : ScreenAction()
    object Back : ScreenAction()
    data class Close(val refresh: Boolean) : ScreenAction()
}
