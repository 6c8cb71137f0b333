/*
 * Shows the saved locations as list rows, each with its name, current forecast summary and time to
 * next rain, or placeholder dots until that location's forecast has arrived. The adapter is
 * registered as each location's forecast callback by MainActivity, so a finished download redraws
 * the list, while a failure leaves the rows as they were.
 */
package de.garnovik.rainforecast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LocationListAdapter extends ArrayAdapter<NamedLocation> implements NamedLocation.ForecastStatusCallback{
	ArrayList<NamedLocation> mLocations;
	private Context context;
	
	public LocationListAdapter(Context context, int textViewResId, ArrayList<NamedLocation> objects) {
		super(context, textViewResId, objects);
		this.context = context;
		mLocations = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_list, null);  
		TextView locationNameTV = (TextView)view.findViewById(R.id.location_name_list_tv);
		TextView summaryTV = (TextView)view.findViewById(R.id.summary_list_tv);
		TextView timeToRainTV = (TextView)view.findViewById(R.id.time_till_rain_list_tv);
		// A location without a downloaded forecast shows the dots string in both fields instead of
		// calling the forecast accessors.
		if(mLocations.get(position).getForeCast()!=null){
			summaryTV.setText(mLocations.get(position).getCurrentForecast());
			timeToRainTV.setText(mLocations.get(position).timeToNextRain());
		}else{
			summaryTV.setText(context.getResources().getString(R.string.dots));
			timeToRainTV.setText(context.getResources().getString(R.string.dots));
		}
		locationNameTV.setText(mLocations.get(position).getName());
		return view;  
	}

	@Override
	public void foreCastAvailable(NamedLocation location) {
		// Redraws every row; getView reads the new forecast straight from the shared list.
		this.notifyDataSetChanged();
	}

	@Override
	public void foreCastNotAvailable(String reason) {
	}

}
