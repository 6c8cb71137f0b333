/*
 * Builds Places text-search URLs from an API key and starts an AsyncPlacesTextQuery for each
 * search, passing along the callbacks held here. Call setQueryCallbacks before searchText. Each
 * task copies the current callbacks when it is created, so setting them later does not reach a
 * search already started.
 */
package de.selrora.android.google.places;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class GooglePlaces {

	private String responseFormat = "json";
	/**
	 * The places.url system property can replace this endpoint; it needs a trailing slash because
	 * paths are appended to it directly.
	 */
	private String apiBaseUrl = System.getProperty("places.url", "https://maps.googleapis.com/maps/api/place/");
	private String apiKey;

	private AsyncPlacesTextQuery.placesQueryCallbacks mQueryCallbacks;

	public GooglePlaces(String apiKey) {
		this.apiKey = apiKey;
	}

	public void searchText(String queryString, boolean sensor) {
		// Returns at once; results arrive later through the callbacks.
		new AsyncPlacesTextQuery(mQueryCallbacks).execute(textSearchUrl(queryString, sensor));
	}

	private String textSearchUrl(String queryString, boolean sensor) {
		queryString =encodeQueryString(queryString);
		// For key K, query "pizza in Berlin" and sensor false this yields
		// textsearch/json?key=K&query=pizza+in+Berlin&sensor=false&language= followed by the
		// default locale's language.
		return new StringBuilder(apiBaseUrl).append("textsearch/").append(responseFormat).append("?").append("key=").append(apiKey)
				.append("&query=").append(queryString).append("&sensor=").append(String.valueOf(sensor)).append("&language=")
				.append(Locale.getDefault().getLanguage()).toString();
	}

	// Encodes the query for use as a URL parameter; spaces become '+'
	private String encodeQueryString(String queryString){
		try {
			return URLEncoder.encode(queryString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The fallback only replaces spaces; all other characters pass through as given.
			return queryString.replace(" ", "+");
		}
	}
	
	public AsyncPlacesTextQuery.placesQueryCallbacks getQueryCallbacks() {
		return mQueryCallbacks;
	}

	public void setQueryCallbacks(AsyncPlacesTextQuery.placesQueryCallbacks mQueryCallbacks) {
		this.mQueryCallbacks = mQueryCallbacks;
	}

}
