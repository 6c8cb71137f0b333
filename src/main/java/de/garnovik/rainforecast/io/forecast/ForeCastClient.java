/*
 * Builds forecast request URLs from an API key and coordinates, and starts one AsyncForeCastQuery
 * per request. The callback must be set before getForeCast is called, because each query receives
 * the callback held at that moment. URLs take the form base + key + "/" + latitude + "," +
 * longitude, e.g. ending in "/52.52,13.405".
 */
package de.garnovik.rainforecast.io.forecast;

import de.garnovik.rainforecast.NamedLocation;

public class ForeCastClient {
	/**
	 * The base URL can be overridden with the forecast.url system property.
	 */
	private String apiBaseUrl = System.getProperty("forecast.url", "https://api.forecast.io/forecast/");
	private String apiKey;

	private AsyncForeCastQuery.forecastQueryCallback mForeCastQueryCallback;

	public ForeCastClient(String key) {
		apiKey = key;
	}

	public void getForeCast(NamedLocation location) {
		// Each call starts a separate task, so overlapping calls each report to the callback on
		// their own.
		new AsyncForeCastQuery(mForeCastQueryCallback).execute(queryUrl(location));
	}
	public void getForeCast(double lat, double lng) {
		new AsyncForeCastQuery(mForeCastQueryCallback).execute(queryUrl(lat,lng));
	}


	private String queryUrl(NamedLocation location) {
		return apiBaseUrl + apiKey + "/" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());

	}
	
	private String queryUrl(double lat, double lng) {
		return apiBaseUrl + apiKey + "/" + lat + "," + lng;

	}

	public AsyncForeCastQuery.forecastQueryCallback getForeCastQueryCallback() {
		return mForeCastQueryCallback;
	}

	public void setForeCastQueryCallback(AsyncForeCastQuery.forecastQueryCallback mForeCastQueryCallback) {
		this.mForeCastQueryCallback = mForeCastQueryCallback;
	}
}
