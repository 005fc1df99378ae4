/*
 * Stores recent query texts for suggestions; the authority given must match the one this provider
 * is declared under.
 */
package com.appyet.context;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, offered as suggestions by the list's SearchView.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.formula.news7.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
