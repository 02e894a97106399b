/*
 * Persists draft text per conversation id as one JSON map in a private SharedPreferences file.
 * Each public call decodes the whole map, and writers re-encode and store it in full.
 */
package com.melvinia.beacon.internal.core.data

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class BeaconDraftsProvider(context: Context) {
    /**
     * Serves both as the preferences file name and as the key that holds the JSON.
     */
    private val PREFS_FILENAME = "com.melvinia.beacon.prefs.draft"
    private val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    fun setConversationDraft(conversationId: String, draft: String) {
        val currentDrafts = getDrafts()
        // Overwrites any earlier draft for the same id, and an empty string is stored like any
        // other text.
        currentDrafts[conversationId] = draft
        setDrafts(currentDrafts)
    }

    fun resetConversationDraft(conversationId: String) {
        val currentDrafts = getDrafts()
        currentDrafts.remove(conversationId)
        setDrafts(currentDrafts)
    }

    fun conversationDraft(conversationId: String): String {
        val drafts = getDrafts()

        // With no entry, this returns "" just as it would for a stored empty draft.
        return if (drafts.containsKey(conversationId)) {
            drafts[conversationId]!!
        } else {
            ""
        }
    }

    fun conversationHasDraft(conversationId: String): Boolean {
        val drafts = getDrafts()
        // An id that maps to an empty draft still reports false here.
        return if (drafts.containsKey(conversationId)) {
            drafts[conversationId]!!.isEmpty().not()
        } else {
            false
        }
    }

    // All drafts are kept as one JSON map (conversation id -> draft text) under a single key.
    private fun getDrafts(): MutableMap<String, String> {
        val json = prefs.getString(PREFS_FILENAME, "")!!

        // If the key was never written, the "" default leads to a fresh empty map.
        return if (json.isEmpty()) {
            mutableMapOf()
        } else {
            val moshi = Moshi.Builder().build()
            val type = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
            val adapter = moshi.adapter<MutableMap<String, String>>(type)
            adapter.fromJson(json)!!
        }
    }

    private fun setDrafts(value: Map<String, String>) {
        val moshi = Moshi.Builder().build()
        val type = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
        val adapter = moshi.adapter<Map<String, String>>(type)
        val json = adapter.toJson(value)

        // apply() writes to disk in the background, but the next getDrafts already sees the new
        // map in memory.
        prefs.edit().putString(PREFS_FILENAME, json).apply()
    }
}
