package com.melvinia.beacon.internal.store

import android.arch.lifecycle.MutableLiveData

/**
 * The one-off effects a store sends its screen (navigation, messages), posted from any thread.
 */
internal class ActionChannel<T> : MutableLiveData<T>()
