/*
 * Holds the ad-network model and the small singletons around it. A network is picked by key, and
 * the matching initializer starts that SDK and records it in AdController.active, the state both
 * initializers share. A country code comes from a one-shot remote lookup.
 * CountryService.appContext must be set before endpoint or apiKey is read.
 */
package com.Tellavex

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.ironsource.mediationsdk.IronSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URL
import java.util.Locale

enum class AdNetwork(val key: String) {
    APPLOVIN("applovin"),
    IRON_SOURCE("ironsource");

    companion object {
        /**
         * Matching ignores case, so "IronSource" gives IRON_SOURCE; an unknown key gives null
         * instead of throwing.
         */
        fun fromKey(key: String): AdNetwork? = entries.find { it.key.equals(key, ignoreCase = true) }
    }
}

@Serializable
class AdNetworkRule(val packageName: String, val country: String? = null, val network: String)

object Endpoints {
    fun adNetworkConfigUrl(): String = App.getContext().getString(R.string.ad_network_config_url)
}

object AdController {
    /**
     * Null until an initializer runs; each initializer overwrites it, so the last one to run wins.
     */
    var active: AdNetwork? = null

    fun activeSdk(): AdNetwork? = active
}

object IronSourceInitializer {
    fun initialize(context: Context) {
        // The SDK starts before the network is recorded, so if init throws, active keeps its
        // previous value.
        IronSource.init(context)
        AdController.active = AdNetwork.IRON_SOURCE
    }
}

object AppLovinInitializer {
    fun initialize(context: Context, userId: String) {
        AppLovinSdk.initialize(context, userId)
        AdController.active = AdNetwork.APPLOVIN
    }
}

object CountryService {
    var activeLookup: RemoteCountryLookup? = null
    lateinit var appContext: Context

    fun endpoint(): String = appContext.getString(R.string.country_endpoint)

    fun apiKey(): String = appContext.getString(R.string.country_api_key)
}

@Serializable
class CountryInfo(val countryCode: String)

class CountryInfoParser {
    fun parse(body: String): CountryInfo = Json.decodeFromString(body)
}

class RemoteCountryLookup(private val endpoint: String, private val apiKey: String, private val parser: CountryInfoParser) {
    /**
     * The request runs once, on the first lookup() and on the calling thread, and on success
     * registers this instance as CountryService.activeLookup. If fetching or parsing throws,
     * nothing is cached and the next lookup() tries again.
     */
    private val answer by lazy { parser.parse(URL("$endpoint?key=$apiKey").readText()).also { CountryService.activeLookup = this } }

    fun lookup(): CountryInfo? = answer
}

class AppLocale(private val locale: Locale) {
    fun javaLocale(): Locale = locale

    companion object {
        fun current() = AppLocale(Locale.getDefault())
    }
}
