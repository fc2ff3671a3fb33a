/*
 * Classifies the install referrer as unknown, organic or paid, and keeps only a paid result in the
 * app's preference DataStore. registerCallback starts the referrer fetch, and
 * handleInstallReferrer parses the response. It then launches the write on the main dispatcher and
 * hands the result to the caller without waiting for that write. Reads map the stored ordinal
 * back, so anything other than PAID's ordinal reads as UNKNOWN, including a missing value.
 */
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
    /**
     * The value under this key is an InstallSource ordinal, so reordering the enum changes what
     * already stored data means.
     */
    private val installSourceKey = intPreferencesKey("oas")

    fun getInstallSourceKey(): Preferences.Key<Int> {
        return installSourceKey
    }

    suspend fun getPaidStatus(context: Context): InstallSource {
        return readPaidStatus(context)
    }

    suspend fun logStatus(context: Context, source: InstallSource) {
        storePaidStatus(context, source)
    }

    fun registerCallback(context: Context, onResult: (InstallSource) -> Unit) {
        ReferrerClient.fetch { response ->
            handleInstallReferrer(onResult, context, response)
        }
    }

    fun handleInstallReferrer(onResult: (InstallSource) -> Unit, context: Context, response: ReferrerDetails) {
        val referrerType = parseReferrerType(response)

        // The write runs in a new coroutine, so onResult below fires before the status is saved,
        // and a getPaidStatus call made from onResult can still see the old value.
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
        val storedStatus = context.dataStore.data.first()[installSourceKey]

        // ORGANIC is never written, so a read never returns it; an absent key gives null, which
        // differs from PAID's ordinal and yields UNKNOWN.
        return if (storedStatus == InstallSource.PAID.ordinal) InstallSource.PAID else InstallSource.UNKNOWN
    }

    suspend fun getStatusValue(context: Context): InstallSource {
        return readPaidStatus(context)
    }

    // Only a paid install source is persisted.
    suspend fun storePaidStatus(context: Context, source: InstallSource) {
        if (source != InstallSource.PAID) return
        context.dataStore.edit { edit ->
            edit[getInstallSourceKey()] = source.ordinal
        }
    }
}
