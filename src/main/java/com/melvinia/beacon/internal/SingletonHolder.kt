/*
 * Lazily builds one shared instance from a creator that takes an argument; later calls return the
 * cached instance and ignore their argument.
 */
package com.melvinia.beacon.internal

internal open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var value: T? = null

    // Double-checked locking: the creator runs once and is released afterwards
    fun get(input: A): T {
        val existing = value
        if (existing != null) return existing
        return synchronized(this) {
            val current = value
            if (current != null) {
                current
            } else {
                // The creator is still set here, because it is only cleared after value is
                // assigned under this lock.
                val created = creator!!(input)
                value = created
                creator = null
                created
            }
        }
    }
}
