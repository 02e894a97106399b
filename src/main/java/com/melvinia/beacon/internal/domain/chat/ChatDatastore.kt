package com.melvinia.beacon.internal.domain.chat

/**
 * Where the chat keeps what it needs between screens. Chat is off in this build (see FeatureFlags),
 * so it holds nothing yet.
 */
internal interface ChatDatastore
