/*
 * Drives the search screen. Each edit of the field goes to ReferrerHandler and then starts a load
 * of up to five recent suggestions on the main scope. Results come back through the
 * SuggestionsCallback methods and are written to suggestionsView on the UI thread. Pressing the
 * editor action saves the field text as a recent query in RecentSuggestionProvider's database.
 */
package com.Tellavex

import android.app.Activity
import android.content.SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : Activity(), SuggestionsCallback, TextWatcher {
    private val scope = MainScope()
    private lateinit var suggestionsView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The layout must contain both views; !! fails fast otherwise.
        suggestionsView = findViewById(R.id.suggestions)!!
        val searchField = findViewById<TextView>(R.id.search_field)!!
        searchField.addTextChangedListener(this)
        searchField.setOnEditorActionListener { field, _, _ ->
            SearchRecentSuggestions(this, RecentSuggestionProvider.AUTHORITY, DATABASE_MODE_QUERIES).saveRecentQuery(field.text.toString(), null)
            // Returning true consumes every editor action, whatever its id.
            true
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        ReferrerHandler.handleReferrerInput(this, s)
        // Copied to a String before launching, because the Editable keeps changing as typing goes
        // on.
        val query = s.toString()
        scope.launch { RecentSuggestionsLoader.loadRecentSuggestions(this@MainActivity, query, 5, this@MainActivity) }
    }

    override fun onLoading() {}

    override fun onResult(suggestions: List<RecentSuggestion>) = runOnUiThread {
        // Shows each suggestion's "query" column, one per line, with a missing column as an empty
        // line; an empty list clears the view.
        suggestionsView.text = suggestions.joinToString("\n") { it.columns["query"].orEmpty() }
    }

    /**
     * The message replaces the whole list.
     */
    override fun onError(message: String) = runOnUiThread { suggestionsView.text = message }
}
