package com.melvinia.beacon.internal.domain.chat

import android.content.Context

/**
 * The app's ChatDatastore, kept with the application context.
 */
internal class ChatDatastoreImpl(private val context: Context) : ChatDatastore
