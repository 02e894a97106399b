package com.melvinia.beacon.internal.model

/**
 * Wrapper class to hold both a list of [BeaconTranscriptEvent], and the [BeaconAgent]s
 * for the transcript
 */
internal data class BeaconTranscript(
    val events: List<BeaconTranscriptEvent>,
    val agents: List<BeaconAgent>
)
