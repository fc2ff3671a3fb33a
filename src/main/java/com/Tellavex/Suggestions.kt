/*
 * Defines the callback contract and storage for recent searches: the provider keeps submitted
 * queries under AUTHORITY in query-only mode, and loaders report each row as a column map.
 */
package com.Tellavex

import android.content.SearchRecentSuggestionsProvider

interface SuggestionsCallback {
    fun onLoading()
    fun onResult(suggestions: List<RecentSuggestion>)
    fun onError(message: String)
}

class RecentSuggestion(val columns: Map<String, String>)

class RecentSuggestionProvider : SearchRecentSuggestionsProvider() {
    init {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES)
    }

    companion object {
        const val AUTHORITY = "com.example.Cityonfire.search.LawnchairRecentSuggestionProvider"
    }
}
