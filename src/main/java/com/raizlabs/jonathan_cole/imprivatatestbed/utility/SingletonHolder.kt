/*
 * Lazily builds one instance per holder, with double-checked locking so concurrent first calls
 * construct it only once.
 */
package com.raizlabs.jonathan_cole.imprivatatestbed.utility

/**
 * Singleton for a holder that needs A to construct T.
 */
open class SingletonHolder<out T, in A>(private var creator: ((A) -> T)?) {

    /**
     * Volatile lets the unlocked read see an instance published by another thread.
     */
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val checkAgainInstance = instance
        if (checkAgainInstance != null) {
            return checkAgainInstance
        } else {
            return synchronized(this) {
                instance ?: {
                    val newInstance= creator!!(arg)
                    instance = newInstance
                    // After the first build, the argument of later calls is ignored.
                    creator = null
                    newInstance
                }()
            }
        }

    }

}
