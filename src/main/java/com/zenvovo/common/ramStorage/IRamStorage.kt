package com.zenvovo.common.ramStorage

/**
 * An in-memory store that hands out an int id for an object, so the object can travel through an
 * Intent extra and be taken back once.
 */
interface IRamStorage {
    fun push(data: Any): Int

    /**
     * Removes the entry; null when the id is unknown or was already taken.
     */
    fun pop(id: Int): Any?
}
