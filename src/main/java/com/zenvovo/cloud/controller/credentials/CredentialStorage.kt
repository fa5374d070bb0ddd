package com.zenvovo.cloud.controller.credentials

import android.content.Context
import com.zenvovo.common.BaseApp
import java.util.UUID

/**
 * Keeps the credential this install presents to the cloud's client APIs: created at first use
 * and kept in the app's preferences.
 */
class CredentialStorage private constructor() {

    fun getClientAPICredentials(): String {
        val preferences = BaseApp.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY, it).apply()
        }
    }

    companion object {
        private const val PREFERENCES = "CloudCredentials"
        private const val KEY = "clientAPICredentials"
        private val instance = CredentialStorage()

        @JvmStatic
        fun getInstance(): CredentialStorage = instance
    }
}
