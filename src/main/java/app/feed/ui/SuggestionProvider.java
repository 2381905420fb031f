package app.feed.ui;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent search queries offered as suggestions (authority: the package + ".suggestion.provider", DATABASE_MODE_QUERIES).
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider
{
	public SuggestionProvider()
	{
		setupSuggestions("com.phone.shop.app.suggestion.provider", DATABASE_MODE_QUERIES);
	}
}
