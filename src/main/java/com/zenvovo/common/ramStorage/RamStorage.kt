/*
 * Keeps objects in a concurrent map under int ids from push until pop removes them, with one
 * shared instance reached through getInstance.
 */
package com.zenvovo.common.ramStorage

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class RamStorage private constructor() : IRamStorage {

    private val lastId = AtomicInteger()
    private val entries = ConcurrentHashMap<Int, Any>()

    override fun push(data: Any): Int {
        // Ids count up from 1, one per push; the atomic increment keeps concurrent pushes from
        // getting the same id.
        val id = lastId.incrementAndGet()
        entries[id] = data
        return id
    }

    override fun pop(id: Int): Any? = entries.remove(id)

    companion object {
        private val instance = RamStorage()

        @JvmStatic
        fun getInstance(): RamStorage = instance
    }
}
