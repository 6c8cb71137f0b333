/*
 * Wraps a geographic point with a display name and its latest weather forecast, and turns that
 * forecast into text for the user. Each constructor sets the coordinates, creates a ForeCastClient
 * with itself as query callback and starts an asynchronous fetch straight away. When the fetch
 * ends, queryComplete stores the first ForeCast and notifies every registered
 * ForecastStatusCallback, and queryFailed passes the reason on. Listeners added after a result has
 * arrived hear nothing until the next updateForeCast. getCurrentForecast and timeToNextRain read
 * the stored forecast and resolve strings through the Context.
 */
package de.garnovik.rainforecast;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;

import de.garnovik.rainforecast.io.forecast.AsyncForeCastQuery;
import de.garnovik.rainforecast.io.forecast.ForeCast;
import de.garnovik.rainforecast.io.forecast.ForeCastClient;
import de.selrora.android.google.places.PlacesSearchResult;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Extends Location so that ForeCastClient can read latitude and longitude from it directly when it
 * builds the request URL.
 */
public class NamedLocation extends Location implements AsyncForeCastQuery.forecastQueryCallback{
	private String name;
	/**
	 * Null until the first successful query; each later successful query replaces it.
	 */
	private ForeCast foreCast;
	/**
	 * Listeners told about each query outcome; being a set, adding an equal listener again has no
	 * effect.
	 */
	private HashSet<ForecastStatusCallback> mCallbacks;
	private ForeCastClient mForeCastClient;
	/**
	 * Used to resolve localized strings, so every text method needs it to be non-null.
	 */
	private Context context;

	/**
	 * Copies position data from l; the name stays null until setName is called.
	 */
	public NamedLocation(Location l, Context context) {
		super(l);
		this.context=context;
		mCallbacks = new HashSet<ForecastStatusCallback>();
		mForeCastClient = new ForeCastClient("YOUR_FORECAST_API_KEY");
		mForeCastClient.setForeCastQueryCallback(this);
		mForeCastClient.getForeCast(this);
	}

	/**
	 * Takes the address as the name and the coordinates from the search result's geometry; the GPS
	 * provider only labels the otherwise empty Location that super copies.
	 */
	public NamedLocation(PlacesSearchResult.ResultLocation resultLocation, Context context) {
		super(new Location(LocationManager.GPS_PROVIDER));
		this.context=context;
		this.name = resultLocation.getAddress();
		setLongitude(resultLocation.getGeometry().getLocation().lng);
		setLatitude(resultLocation.getGeometry().getLocation().lat);
		mCallbacks = new HashSet<ForecastStatusCallback>();
		mForeCastClient = new ForeCastClient("YOUR_FORECAST_API_KEY");
		mForeCastClient.setForeCastQueryCallback(this);
		mForeCastClient.getForeCast(this);
	}
	
	/**
	 * Parses lat and lng as decimal strings such as "52.52"; an empty or malformed string throws
	 * NumberFormatException before any query starts.
	 */
	public NamedLocation(String name,String lat, String lng, Context context) {
		super(new Location(LocationManager.GPS_PROVIDER));
		this.context=context;
		this.name = name;
		setLongitude(Double.parseDouble(lng));
		setLatitude(Double.parseDouble(lat));
		mCallbacks = new HashSet<ForecastStatusCallback>();
		mForeCastClient = new ForeCastClient("YOUR_FORECAST_API_KEY");
		mForeCastClient.setForeCastQueryCallback(this);
		mForeCastClient.getForeCast(this);
	}
	

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public ForeCast getForeCast() {
		return foreCast;
	}
	
	/**
	 * Starts another asynchronous fetch; its outcome reaches listeners through queryComplete or
	 * queryFailed.
	 */
	public void updateForeCast() {
		mForeCastClient.getForeCast(this);
	}

	public void addCallback(ForecastStatusCallback fcscb) {
		mCallbacks.add(fcscb);
	}
	
	public interface ForecastStatusCallback {
		public void foreCastAvailable(NamedLocation location);

		public void foreCastNotAvailable(String errorMessage);
	}

	@Override
	public void queryComplete(ArrayList<ForeCast> result) {
		// Only the first entry is kept; AsyncForeCastQuery reports an empty list as a failure, so
		// index 0 exists here.
		foreCast = result.get(0);
		for (ForecastStatusCallback fcscb : mCallbacks) {
			fcscb.foreCastAvailable(this);
		}
	}

	/**
	 * Loops until remove reports nothing left; in a set this ends after at most one removal.
	 */
	public void removeCallback(ForecastStatusCallback fcscb) {
		while(mCallbacks.remove(fcscb)){};
	}

	@Override
	public void queryFailed(String reason) {
		for (ForecastStatusCallback fcscb : mCallbacks) {
			fcscb.foreCastNotAvailable(reason);
		}
	}

	public String getCurrentForecast() {
		// Rebuilt on each call; maps the service's icon codes to string resource ids.
		HashMap<String, Integer> weatherDescriptions = new HashMap<String, Integer>();
	    weatherDescriptions.put("clear-day", R.string.clear_day);
	    weatherDescriptions.put("clear-night", R.string.clear_night);
	    weatherDescriptions.put("rain", R.string.rain);
	    weatherDescriptions.put("snow", R.string.snow);
	    weatherDescriptions.put("sleet", R.string.sleet);
	    weatherDescriptions.put("wind", R.string.wind);
	    weatherDescriptions.put("fog", R.string.fog);
	    weatherDescriptions.put("cloudy", R.string.cloudy);
	    weatherDescriptions.put("partly-cloudy-day", R.string.partly_cloudy_day);
	    weatherDescriptions.put("partly-cloudy-night", R.string.partly_cloudy_night);
		// Needs foreCast to be set. An icon that is not one of the keys above shows the service's
		// own summary.
		Integer description = weatherDescriptions.get(foreCast.getCurrent().getIcon());
		return description != null ? context.getResources().getString(description) : foreCast.getCurrent().getSummary();
		
	}
	
	/**
	 * Cases in order: a null forecast or no data points gives no_data, no upcoming rain gives
	 * no_rain_predicted, rain in the current reading gives now, otherwise a relative time with the
	 * rain probability in brackets.
	 */
	public String timeToNextRain() {
		NumberFormat percentFormat = DecimalFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);
		if (foreCast == null) {
			return  context.getResources().getString(R.string.no_data);
		} else if (foreCast.getAllDataPoints().isEmpty()) {
			return context.getResources().getString(R.string.no_data);
		} else if (foreCast.nextRain() == null) {
			return context.getResources().getString(R.string.no_rain_predicted);
		} else if (foreCast.nextRain() == foreCast.getCurrent()) {
			return context.getResources().getString(R.string.now);
		} else {
			if (foreCast.nextRain() != null) {
				// Forecast times are Unix seconds, so they are multiplied by SECOND_IN_MILLIS to get
				// milliseconds. A probability of 0.35 prints as "35%" because fraction digits are
				// capped at 0.
				return DateUtils.getRelativeTimeSpanString(
						foreCast.nextRain().getTime() * DateUtils.SECOND_IN_MILLIS,
						System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
						+ " (" + percentFormat.format(foreCast.nextRain().getPrecipProbability()) + ")";
			} else {
				return context.getResources().getString(R.string.no_data);
			}
		}
	}

	
	
	
	
	
}
