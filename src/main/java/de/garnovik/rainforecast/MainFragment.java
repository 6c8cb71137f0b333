/*
 * Shows the forecast for one NamedLocation: summary, wind, temperature, time to next rain, and a
 * window background chosen from the current icon. The fragment registers as that location's
 * forecast callback while resumed and unregisters on pause. A new location comes from the saved
 * list through setLocation, or from a single position fix that becomes a location named as the
 * current location. A failed query only reveals the status image, and the next success hides it
 * again.
 */
package de.garnovik.rainforecast;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.garnovik.rainforecast.io.forecast.ForeCast;

import java.util.List;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MainFragment extends Fragment implements LocationListener, NamedLocation.ForecastStatusCallback {
	private TextView summaryTV, locationNameTV, windTV, temperatureTV, timeTillRainTV;
	private ImageView statusImageView;
	private LocationManager mLocationManager;
	/**
	 * Reason given by the last failed forecast, or null after a success; it outlives the view and
	 * decides whether the status image is shown.
	 */
	private String connectionStatus;
	private NamedLocation mLocation;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.info_main, container, false);
		summaryTV = (TextView) rootView.findViewById(R.id.summary_tv);
		timeTillRainTV = (TextView) rootView.findViewById(R.id.time_to_rain_tv);
		locationNameTV = (TextView) rootView.findViewById(R.id.location_name_tv);
		temperatureTV = (TextView) rootView.findViewById(R.id.temperature_tv);
		windTV = (TextView) rootView.findViewById(R.id.wind_speed_tv);
		statusImageView = (ImageView) rootView.findViewById(R.id.status_image_view);
		if (connectionStatus != null) {

			statusImageView.setVisibility(View.VISIBLE);
		}
		// Without a location, onResume, which always follows, requests a fix. A kept forecast is
		// shown again unless the last query failed.
		if (mLocation != null) {
			locationNameTV.setText(mLocation.getName());
			if (mLocation.getForeCast() != null && connectionStatus == null)
				foreCastAvailable(mLocation);
		}
		
		ImageButton refreshBtn = (ImageButton) rootView.findViewById(R.id.refresh_btn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateForecast();
			}
		});
		ImageButton homeBtn = (ImageButton) rootView.findViewById(R.id.home_btn);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCurrentLocation();
				updateForecast();
			}
		});
		return rootView;
	}

	//request location object
	private void requestCurrentLocation() {
		// Drops the current location first, so the screen waits for a fix. Providers are matched
		// for low power, disabled ones included, and each enabled provider is asked for one
		// update, so every fix that arrives calls onLocationChanged.
		locationNameTV.setText(getString(R.string.locating));
		Criteria mCriteria = new Criteria();
		mCriteria.setPowerRequirement(Criteria.POWER_LOW);
		if(mLocation!=null)
			mLocation.removeCallback(this);
		mLocation = null;
		if (mLocationManager == null)
			mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		List<String> providers = mLocationManager.getProviders(mCriteria, false);
		for (String p : providers) {
			// Each disabled provider opens another enable dialog.
			if (!mLocationManager.isProviderEnabled(p)) {
					new EnableGpsDialog().show(getFragmentManager(), "enable_gps_dialog");
					continue;
			}
			mLocationManager.requestSingleUpdate(p, this, null);
		}
	}

	/**
	 * Switching to a different object moves the callback registration, then either fetches a
	 * forecast or shows the kept one at once; passing the same object does nothing. The location
	 * must be non-null.
	 */
	public void setLocation(NamedLocation location) {
		if (mLocation != location) {
			if (mLocation != null) {
				mLocation.removeCallback(this);
			}
			mLocation = location;
			mLocation.addCallback(this);
			if(locationNameTV!=null)
				locationNameTV.setText(mLocation.getName());
			if(location.getForeCast()==null){
				updateForecast();
			}else{
				foreCastAvailable(location);
			}
		}
	}

	/**
	 * Asks the location to fetch again and shows the waiting text in all four fields only while
	 * resumed; with no location only the text changes.
	 */
	private void updateForecast() {
		
		if (mLocation != null) {
			mLocation.updateForeCast();
		}
		if(this.isResumed()){
			timeTillRainTV.setText(getActivity().getResources().getString(R.string.waiting_for_data));
			summaryTV.setText(getActivity().getResources().getString(R.string.waiting_for_data));
			windTV.setText(getActivity().getResources().getString(R.string.waiting_for_data));
			temperatureTV.setText(getActivity().getResources().getString(R.string.waiting_for_data));
		}
	}

	/**
	 * Each fix becomes a fresh NamedLocation, so setLocation sees a different object and switches
	 * to it.
	 */
	@Override
	public void onLocationChanged(Location location) {
		NamedLocation l = new NamedLocation(location, getActivity());
		l.setName(getString(R.string.current_location));
		setLocation(l);
		locationNameTV.setText(mLocation.getName());
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void foreCastAvailable(NamedLocation location) {
		connectionStatus = null;
		if (statusImageView != null) {
			statusImageView.setVisibility(View.INVISIBLE);
		}
		ForeCast fc = location.getForeCast();
		summaryTV.setText(location.getCurrentForecast());
		windTV.setText(fc.getCurrent().getLocalizedWindSpeedString());
		temperatureTV.setText(fc.getCurrent().getLocalizedTemperatureString());
		timeTillRainTV.setText(location.timeToNextRain());
		// Checks run in order, so an icon containing both "cloud" and "rain" gets the cloudy
		// background; anything unmatched gets the default.
		if(fc.getCurrent().getIcon().contains("cloud")||fc.getCurrent().getIcon().contains("fog")){
			getActivity().getWindow().setBackgroundDrawableResource(R.drawable.bg_cloudy);
		}else if(fc.getCurrent().getIcon().contains("clear")){
			getActivity().getWindow().setBackgroundDrawableResource(R.drawable.bg_sunny);
		}else if (fc.getCurrent().getIcon().contains("rain")){
			getActivity().getWindow().setBackgroundDrawableResource(R.drawable.bg_raining);
		}else if (fc.getCurrent().getIcon().contains("sleet")||fc.getCurrent().getIcon().contains("snow")){
			getActivity().getWindow().setBackgroundDrawableResource(R.drawable.bg_snowing);
		}else{
			getActivity().getWindow().setBackgroundDrawableResource(R.drawable.bg_default);
		}
	}

	/**
	 * Stops forecast callbacks and location updates while hidden; onResume registers again or, if
	 * there is still no location, asks for a fix.
	 */
	@Override
	public void onPause() {
		if(mLocation!=null)
			mLocation.removeCallback(this);
		if(mLocationManager!=null)
			mLocationManager.removeUpdates(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		if(mLocation!=null)
			mLocation.addCallback(this);
		else
			requestCurrentLocation();
		super.onResume();
	}

	public NamedLocation getLocation(){
		return mLocation;
	}
	
	@Override
	public void onDestroy() {
		if(mLocationManager!=null)
			mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void foreCastNotAvailable(String reason) {
		connectionStatus = reason;
		if (statusImageView != null) {
			statusImageView.setVisibility(View.VISIBLE);
		}
	}
	
}
