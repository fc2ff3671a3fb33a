/*
 * Robolectric tests cover startup attribution, remote ad-network config, referrer reporting and
 * recent-search suggestions. restartApp clears the shared singletons and reruns App.onCreate,
 * joining the startup job before and after. withStubServer runs a local python server for the
 * network tests and kills it after the block. await idles the main looper until a condition holds.
 */
package com.Tellavex

import android.content.ContextWrapper
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.Tellavex.AdNetwork.APPLOVIN
import com.Tellavex.AdNetwork.IRON_SOURCE
import com.Tellavex.InstallSource.PAID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val app = activity.application as App
    private val field = activity.findViewById<TextView>(R.id.search_field)!!

    private fun await(condition: () -> Boolean) {
        // Makes up to 250 tries 20 ms apart, about 5 s, idling the main looper each time so posted
        // UI work runs.
        repeat(250) { if (!condition()) shadowOf(activity.mainLooper).idle().also { Thread.sleep(20) } }
        assertTrue(condition())
    }

    private fun restartApp() {
        // Waits for the previous startup so it cannot write AdController after the reset.
        runBlocking { app.startup.join() }
        AdController.active = null
        CountryService.activeLookup = null
        app.onCreate()
        runBlocking { app.startup.join() }
    }

    private fun <T> withStubServer(block: (Process) -> T) = ProcessBuilder("python3", "stubs/server.py").start().run {
        // Blocks until the server writes its first byte to stderr, which serves as the ready
        // signal.
        errorStream.read()
        try {
            block(this)
        } finally {
            destroy()
        }
    }

    @Test
    fun paidReferrerAtStartIsKeptAndOnlyPaidIsStored() {
        val status = { runBlocking { AttributionHelper.getPaidStatus(app) } }
        // Set before the restart so the referrer read during onCreate sees a campaign, then
        // cleared.
        System.setProperty("install.referrer", "utm_source=campaign")
        restartApp()
        System.clearProperty("install.referrer")
        await { status() == PAID }
        // A later ORGANIC log is expected not to replace the stored PAID.
        runBlocking { AttributionHelper.logStatus(app, InstallSource.ORGANIC) }
        assertEquals(PAID, status())
    }

    @Test
    fun launchRunsAppStoresTheRulesNetworkAndStartsOnlyIt() = runBlocking {
        assertEquals(app, App.getContext())
        withStubServer { restartApp() }
        assertEquals(IRON_SOURCE, RemoteConfigLoader.readStoredProvider(app))
        // Asks for AppLovin, yet the assertion expects the network started at launch to stay
        // active.
        RemoteConfigLoader.initProvider(APPLOVIN, app)
        assertEquals(IRON_SOURCE, AdController.activeSdk())
        assertEquals("DE", RemoteConfigLoader.loadCountryCode())
        // With the lookup cleared, the code is expected to come from the default locale's country.
        CountryService.activeLookup = null
        assertEquals(Locale.getDefault().country, RemoteConfigLoader.loadCountryCode())
    }

    @Test
    fun unknownCodeStaysInTheFieldAndReportsReachTheServer() {
        field.setText("!unknown-code")
        assertEquals("!unknown-code", field.text.toString())
        assertFalse(ReferrerHandler.applyReferrerCode(activity, "no code"))
        val report = withStubServer { server ->
            val lines = server.inputStream.bufferedReader()
            ReferrerHandler.sendReferrer(activity, PAID)
            await(lines::ready)
            lines.readLine()
        }
        // 36 characters matches a hyphenated UUID string.
        assertTrue(report, report.matches(Regex("userId=.{36}&source=PAID")))
    }

    @Test
    fun submittedSearchesShowNewestFirstWithinTheLimit() {
        val shown = activity.findViewById<TextView>(R.id.suggestions)!!
        val uri = Uri.parse("content://${RecentSuggestionProvider.AUTHORITY}/suggestions")
        // Saves k1..k6 and then x, waiting each time until the row count exceeds the index, so
        // rows are stored in order.
        for ((saved, query) in ((1..6).map { "k$it" } + "x").withIndex()) {
            field.setText(query)
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            await { activity.contentResolver.query(uri, null, null, null, null)!!.use { it.count } > saved }
        }
        field.setText("k")
        // Six queries start with "k"; the limit of 5 drops the oldest, k1.
        await { shown.text.toString() == "k6\nk5\nk4\nk3\nk2" }
        field.setText(" ")
        // A whitespace-only query is expected to show nothing.
        await { shown.text.isEmpty() }
        val failing = object : ContextWrapper(activity) {
            override fun getContentResolver() = throw IllegalStateException("boom")
        }
        // A context whose content resolver throws is expected to end in onError carrying the
        // exception message.
        runBlocking { RecentSuggestionsLoader.loadRecentSuggestions(failing, "x", 1, activity) }
        assertEquals("Error during recent keyword retrieval: boom", shown.text.toString())
    }
}
