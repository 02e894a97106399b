/*
 * Bundles a conversation's subject, thread info and threads, with flags for a draft and for
 * whether more threads exist.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationUI(
    val subject: String,
    val threadInfo: BeaconThreadInfo,
    val threads: List<BeaconThreadUI>,
    val hasDraft: Boolean,
    val hasMoreThreads: Boolean
)
