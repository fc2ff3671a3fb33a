package com.Tellavex

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object AttributionHelper {
    private val oasKey = intPreferencesKey("oas")

    fun getOasKey(): Preferences.Key<Int> {
        return oasKey
    }

    suspend fun getPaidStatus(context: Context): InstallSource {
        return readPaidStatus(context)
    }

    suspend fun logStatus(context: Context, source: InstallSource) {
        sendPaidStatus(context, source)
    }

    fun registerCallback(context: Context, onResult: (InstallSource) -> Unit) {
        ReferrerClient.fetch { response ->
            handleInstallReferrer(onResult, context, response)
        }
    }

    fun handleInstallReferrer(onResult: (InstallSource) -> Unit, context: Context, response: ReferrerDetails) {
        val referrerType = parseReferrerType(response)

        CoroutineScope(Dispatchers.Main).launch {
            logStatus(context, referrerType)
        }

        onResult.invoke(referrerType)
    }

    // The referrer is matched by hash; anything unrecognised counts as paid.
    fun parseReferrerType(response: ReferrerDetails): InstallSource {
        val value = response.referrer

        if (value == null || value.isEmpty()) return InstallSource.UNKNOWN

        return when (Hashing.hash(value)) {
            2730556746 -> InstallSource.UNKNOWN
            4142439008 -> InstallSource.ORGANIC
            else -> InstallSource.PAID
        }
    }

    suspend fun readPaidStatus(context: Context): InstallSource {
        val storedStatus = context.dataStore.data.first()[oasKey]

        return if (storedStatus == InstallSource.PAID.ordinal) InstallSource.PAID else InstallSource.UNKNOWN
    }

    suspend fun getStatusValue(context: Context): InstallSource {
        return readPaidStatus(context)
    }

    // Only a paid install source is persisted.
    suspend fun sendPaidStatus(context: Context, source: InstallSource) {
        if (source != InstallSource.PAID) return
        context.dataStore.edit { edit ->
            edit[getOasKey()] = source.ordinal
        }
    }
}
