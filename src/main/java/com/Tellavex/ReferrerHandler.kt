/*
 * Looks in typed text for "!" followed by a code. A recognised code either reports an install
 * source for the current user or stores an ad network and ends the process. If the method returns,
 * the text is cleared. Unrecognised codes leave the text as it is.
 */
package com.Tellavex

import android.content.Context
import android.text.Editable
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

object ReferrerHandler {
    fun handleReferrerInput(context: Context, editable: Editable) {
        val rawText = editable.toString()
        if (applyReferrerCode(context, rawText)) {
            editable.clear()
        }
    }

    // Text after "!" is matched by hash against codes that override the install source or the ad network.
    fun applyReferrerCode(context: Context, rawInput: String): Boolean {
        val code = rawInput.substringAfter("!")
        // substringAfter returns the whole input when no "!" exists, so equality means no marker;
        // "abc!x" yields "x", and only text after the first "!" is checked.
        if (code == rawInput) return false

        return when (Hashing.hash(code)) {
            3853060077 -> {
                sendReferrer(context, InstallSource.ORGANIC)
                true
            }

            3681225841 -> {
                sendReferrer(context, InstallSource.PAID)
                true
            }

            1104165422L -> {
                exitAfterSetup(context, AdNetwork.APPLOVIN)
                true
            }

            1506481781L -> {
                exitAfterSetup(context, AdNetwork.IRON_SOURCE)
                true
            }

            else -> false
        }
    }

    fun sendReferrer(context: Context, referrerType: InstallSource) {
        // runBlocking holds the calling thread, here the one delivering text edits, until the user
        // id is available.
        val userId = runBlocking {
            UserIdProvider.getUserId(context)
        }
        AttributionReporter.report(context, userId, referrerType)
    }

    fun exitAfterSetup(context: Context, provider: AdNetwork) {
        runBlocking {
            RemoteConfigLoader.storeProvider(provider, context)
        }
        // The process ends right after the blocking write, so the new provider only takes effect
        // on the next launch and the clear in handleReferrerInput is not reached.
        exitProcess(0)
    }
}
