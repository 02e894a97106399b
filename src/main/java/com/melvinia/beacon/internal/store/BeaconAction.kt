/*
 * Actions that request a beacon; the secure variant adds a signature, and both default to
 * BeaconScreenSelector.default().
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector

internal sealed class BeaconAction : Action() {
    data class GetBeacon(val screenSelector: BeaconScreenSelector = BeaconScreenSelector.default()) :
        BeaconAction()

    data class GetSecureBeacon(val signature: String, val screenSelector: BeaconScreenSelector = BeaconScreenSelector.default()) :
        BeaconAction()
}
