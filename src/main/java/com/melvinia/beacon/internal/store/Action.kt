package com.melvinia.beacon.internal.store

/**
 * Something a screen asks its store to do. Open rather than sealed: each store handles its own
 * subclasses.
 */
internal abstract class Action
