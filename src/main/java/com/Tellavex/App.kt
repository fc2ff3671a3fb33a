/*
 * Starts the application: it stores itself for App.getContext, registers an install-source
 * callback, then on an IO coroutine fetches remote config and starts the stored ad provider,
 * falling back to AppLovin. startup lets callers join that work. Preferences, including the user
 * id, live in one DataStore reached through Context.dataStore. The referrer client and attribution
 * reporter call back or send without blocking the caller.
 */
package com.Tellavex

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.zip.CRC32
import kotlin.concurrent.thread

/**
 * Casts applicationContext to App, so it throws for any context whose application is not App.
 */
val Context.dataStore
    get() = (applicationContext as App).preferences

class App : Application() {
    /**
     * Lazy, so each App object creates its DataStore once; DataStore does not allow two active
     * instances on the same file.
     */
    val preferences by lazy { PreferenceDataStoreFactory.create { File(filesDir, "app.preferences_pb") } }
    lateinit var startup: Job

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so the callback and the coroutine below can reach
        // App.getContext.
        instance = this
        AttributionHelper.registerCallback(this) { Log.i("App", "Install source: $it") }
        startup = CoroutineScope(Dispatchers.IO).launch {
            // A failed fetch is swallowed, so the provider still starts from whatever was stored
            // earlier.
            runCatching { RemoteConfigLoader.fetchRemoteConfig(this@App) }
            RemoteConfigLoader.initProvider(RemoteConfigLoader.readStoredProvider(this@App) ?: AdNetwork.APPLOVIN, this@App)
        }
    }

    companion object {
        private lateinit var instance: App

        fun getContext(): Context = instance
    }
}

object UserIdProvider {
    private val userIdKey = stringPreferencesKey("uid")

    suspend fun getUserId(context: Context): String =
        context.dataStore.edit { it[userIdKey] = it[userIdKey] ?: UUID.randomUUID().toString() }[userIdKey]!!
}

enum class InstallSource { UNKNOWN, ORGANIC, PAID }

object Hashing {
    /**
     * CRC32 over the default-charset bytes, so the Long is always in 0..4294967295.
     */
    fun hash(value: String): Long = CRC32().apply { update(value.toByteArray()) }.value
}

class ReferrerDetails(val referrer: String?)

object ReferrerClient {
    fun fetch(callback: (ReferrerDetails) -> Unit) {
        val client = InstallReferrerClient.newBuilder(App.getContext()).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                val ok = responseCode == InstallReferrerClient.InstallReferrerResponse.OK
                // Any response other than OK gives a null referrer; the connection closes only
                // after the callback returns.
                callback(ReferrerDetails(if (ok) client.installReferrer.installReferrer else null))
                client.endConnection()
            }
        })
    }
}

object AttributionReporter {
    fun report(context: Context, userId: String, source: InstallSource) {
        // Values are appended without URL encoding; source prints as the enum name, for example
        // PAID.
        val url = context.getString(R.string.attribution_url) + "?userId=$userId&source=$source"
        // Runs on a new thread and ignores any failure, so the caller never waits for the request
        // or sees its errors.
        thread { runCatching { URL(url).readBytes() } }
    }
}
