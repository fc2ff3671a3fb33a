/*
 * Queries a recent-suggestion content provider for rows whose query column contains the given
 * text. Each row becomes a map from column name to string, and the list is handed to a
 * SuggestionsCallback. onLoading comes before the query, then onResult, or onError if anything in
 * the load throws. A blank query or a non-positive limit returns an empty list without onLoading.
 */
package com.Tellavex

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RecentSuggestionsLoader {

    suspend fun loadRecentSuggestions(context: Context, query: String, limit: Int, callback: SuggestionsCallback) {
        try {
            if (query.isBlank() || limit <= 0) {
                callback.onResult(emptyList())
                return
            }

            callback.onLoading()

            withContext(Dispatchers.IO) {
                val uri = Uri.parse("content://com.example.Cityonfire.search.LawnchairRecentSuggestionProvider/suggestions")
                // The text is a bound argument wrapped in % wildcards, so it matches as a
                // substring; % or _ in the input still act as LIKE wildcards. A null cursor yields
                // an empty list.
                val cursor = context.contentResolver.query(uri, null, "query LIKE ?", arrayOf("%$query%"), null)
                val suggestions = mutableListOf<RecentSuggestion>()

                cursor?.use {
                    val columnCount = it.columnCount
                    while (it.moveToNext()) {
                        val suggestionMap = mutableMapOf<String, String>()
                        for (i in 0 until columnCount) {
                            val columnName = it.getColumnName(i)
                            // SQL NULL becomes an empty string, so every map holds an entry for
                            // every column.
                            val columnValue = it.getString(i) ?: ""
                            suggestionMap[columnName] = columnValue
                        }
                        suggestions.add(RecentSuggestion(suggestionMap))
                    }
                }

                // Newest entries first
                suggestions.reverse()
                // Reversing before take keeps the last rows the cursor returned, e.g. 10 rows with
                // limit 3 gives rows 10, 9, 8. onResult is called here on the IO dispatcher.
                val limitedSuggestions = suggestions.take(limit)
                callback.onResult(limitedSuggestions)
            }
        } catch (e: Exception) {
            callback.onError("Error during recent keyword retrieval: ${e.message}")
        }
    }
}
