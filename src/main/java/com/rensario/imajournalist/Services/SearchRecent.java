/*
 * Suggestions provider for recent searches; setupSuggestions in the constructor binds it to
 * AUTHORITY, storing query text only, with no second line.
 */
package com.rensario.imajournalist.Services;

import android.content.SearchRecentSuggestionsProvider;

public class SearchRecent extends SearchRecentSuggestionsProvider {

    /*This class will save searchValue locally on device*/

    public final static String AUTHORITY = "com.rensario.imajournalist.Services.SearchRecent";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchRecent() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
