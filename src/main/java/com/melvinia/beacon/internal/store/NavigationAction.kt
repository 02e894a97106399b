/*
 * Navigation actions; Dismiss is the only one and carries no data.
 */
package com.melvinia.beacon.internal.store

internal sealed class NavigationAction : Action() {
    object Dismiss : NavigationAction()
}
