/*
 * Chooses which ad network SDK the app uses. fetchRemoteConfig downloads a JSON list of rules, and
 * applyConfig takes the first rule matching this package or "*" and the device country or "*". It
 * stores that rule's network as an uppercase key. initProvider starts the matching SDK unless one
 * is already active. The country comes from an active lookup, then a fresh remote lookup, and
 * finally the device locale.
 */
package com.Tellavex

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import java.net.URL
import java.util.Locale

object RemoteConfigLoader {
    private val providerKey = stringPreferencesKey("mdp")
    /**
     * Unknown fields are ignored, so extra fields in the remote rules don't fail decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun loadCountryCode(): String {
        return resolveCountryCode()
    }

    fun getProviderKey(): Preferences.Key<String> {
        return providerKey
    }

    // Picks the first rule matching this app and the device country, and stores its ad network if it changed.
    suspend fun applyConfig(context: Context, rawConfig: String) {
        val configEntries = try {
            json.decodeFromString<List<AdNetworkRule>>(rawConfig)
        } catch (e: Exception) {
            // Undecodable config is dropped silently and the stored provider stays unchanged.
            return
        }

        if (configEntries.isEmpty()) return

        val currentCountryCode = resolveCountryCode()
        for (configEntry in configEntries) {
            if (configEntry.packageName != "com.example.Cityonfire" && configEntry.packageName != "*") continue
            // The rule's country is uppercased first, so "us" matches "US"; a null country never
            // matches.
            if (configEntry.country?.uppercase(Locale.ROOT) != currentCountryCode && configEntry.country != "*") continue
            // An unrecognised network name falls back to APPLOVIN instead of skipping the rule.
            val selectedProvider = AdNetwork.fromKey(configEntry.network.uppercase(Locale.ROOT))
                ?: AdNetwork.APPLOVIN

            val storedProvider = readStoredProvider(context)
            // Only the first matching rule counts; equal to the stored value means no write.
            if (selectedProvider == storedProvider) return

            storeProvider(selectedProvider, context)
            return
        }
    }

    suspend fun fetchRemoteConfig(context: Context) {
        val configUrl = Endpoints.adNetworkConfigUrl()
        // readBytes blocks on the coroutine's current thread, and a network failure propagates to
        // the caller, since only decoding is guarded.
        val configBytes = URL(configUrl).readBytes()
        val rawConfig = String(configBytes, Charsets.UTF_8)
        applyConfig(context, rawConfig)
    }

    // Falls back to the device locale's country when no lookup yields a code.
    suspend fun resolveCountryCode(): String {
        val countryCode = try {
            val cachedCountryCode = CountryService.activeLookup?.lookup()?.countryCode

            cachedCountryCode ?: run {
                val appContext = App.getContext()
                // The shared CountryService context is set before the remote lookup is built.
                CountryService.appContext = appContext
                val countryResult = RemoteCountryLookup(
                    CountryService.endpoint(),
                    CountryService.apiKey(),
                    CountryInfoParser()
                ).lookup()

                val resolvedCode = countryResult?.countryCode
                    ?: throw Exception()

                resolvedCode
            }
        } catch (e: Exception) {
            // The locale country can be empty, and then only rules with country "*" match.
            AppLocale.current().javaLocale().country
        }
        return countryCode.uppercase(Locale.ROOT)
    }

    suspend fun initProvider(provider: AdNetwork, context: Context) {
        // With an SDK already active, a newly stored provider waits for a process without one.
        if (AdController.activeSdk() != null) return

        when (provider) {
            AdNetwork.IRON_SOURCE -> IronSourceInitializer.initialize(context)
            AdNetwork.APPLOVIN -> {
                val userId: String = UserIdProvider.getUserId(context)
                AppLovinInitializer.initialize(context, userId)
            }
        }
    }

    suspend fun readStoredProvider(context: Context): AdNetwork? {
        val storedRaw = context.dataStore.data.first()[providerKey]
        // fromKey may return null for an unknown stored key, which never equals a selected
        // provider, so applyConfig overwrites it.
        return storedRaw?.let { AdNetwork.fromKey(it) }
    }

    suspend fun storeProvider(provider: AdNetwork, context: Context) {
        context.dataStore.edit { edit ->
            edit[getProviderKey()] = provider.key.uppercase(Locale.ROOT)
        }
    }
}
