/*
 * Drives a home-screen widget that shows a saved place, the time to the next rain, the temperature
 * and a weather icon. onReceive turns connectivity changes into an update broadcast for every
 * widget of this provider. onUpdate reads the saved place from shared preferences, shows
 * placeholders and starts a forecast fetch through NamedLocation, with this provider as the
 * listener. The listener methods fill the shared text and icon fields and call
 * updateForecastViews, which pushes one RemoteViews to every widget id stored by onUpdate. So
 * onUpdate has to run before any listener call, since the callbacks rely on the context, manager,
 * ids and location it sets.
 */
package de.garnovik.rainforecast.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.garnovik.rainforecast.MainActivity;
import de.garnovik.rainforecast.NamedLocation;
import de.garnovik.rainforecast.R;

public class MyWidgetProvider extends AppWidgetProvider implements NamedLocation.ForecastStatusCallback{
	final private static String TAG = "RainPredictorAppWidgetProvider";
	private RemoteViews remoteViews;
	/**
	 * Ids from the last onUpdate; every redraw targets all of them.
	 */
	private int[] appWidgetIds;
	
    /**
     * Display state written by onUpdate or the listener methods and read by updateForecastViews.
     */
    private String tempString;
    private String locationName;
    private String timeToRain;
    private String icon;
    private NamedLocation mLocation;
    /**
     * Set from the "new_location" extra of each received broadcast; decides whether onUpdate
     * redraws while offline.
     */
    private boolean locationChanged;
	private Context context;
	private AppWidgetManager appWidgetManager;
	
	@Override
	public void onEnabled(Context context) {
		timeToRain = "";
		tempString = "";
		icon = "";
		super.onEnabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		// Defaults to false when the extra is missing, so an ordinary update while offline leaves
		// the widgets unchanged.
		locationChanged = intent.getBooleanExtra("new_location",false);
		// When connectivity changes, an update is broadcast to this provider alone for all of its
		// widgets so they refresh when the network returns.
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Intent updateWidgetIntent = new Intent(context, MyWidgetProvider.class);
			updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					AppWidgetManager.getInstance(context)
		    .getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class)));
			updateWidgetIntent.putExtra("location", prefs.getString("location", ""));
			updateWidgetIntent.putExtra("lat", prefs.getString("lat", ""));
			updateWidgetIntent.putExtra("lng", prefs.getString("lng", ""));
			context.sendBroadcast(updateWidgetIntent);
		} 
		// The base class then dispatches the broadcast, for example an update action, to onUpdate.
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
		this.appWidgetIds = appWidgetIds;
		this.appWidgetManager = appWidgetManager;
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		Log.d(TAG, "recieved update intent "+prefs.getString("location", ""));
		// Offline and without a new location nothing is redrawn, so the widgets keep their last
		// content.
		if (isOnline()) {
			if (prefs.contains("location") && appWidgetIds.length>0) {
				// The coordinates are stored as strings in preferences; the constructor already
				// starts the fetch.
				mLocation = new NamedLocation(prefs.getString("location", ""), prefs.getString("lat", ""), prefs.getString("lng", ""), context);
				// Registering after the fetch has started still catches the result, because the
				// result is delivered on the main thread only after this method returns.
				mLocation.addCallback(this);
				// Dots placeholder shown until the forecast arrives.
				timeToRain = context.getResources().getString(R.string.dots);
	    	    tempString = context.getResources().getString(R.string.dots);
	    	    locationName = mLocation.getName();
			} else {
				// With no saved location, or no widget ids, the default prompt is shown and no
				// fetch starts.
				locationName = context.getResources().getString(R.string.default_widget_text);
	    	    timeToRain = "";
	    	    tempString = "";
			}
    	    // The "refresh" marker hides the icon while a fetch is pending or nothing is saved.
    	    icon = "refresh";
    	    updateForecastViews();
		} else if (locationChanged) {
			// Offline after a location change: shows the saved place name with a no-connection
			// message and icon, while the temperature keeps its previous text.
			icon = "no_con";
			locationName = prefs.getString("location", "");
			timeToRain = context.getResources().getString(R.string.no_con);
			updateForecastViews();
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	@Override
	public void foreCastAvailable(NamedLocation location) {
		Log.d(TAG,"recieved forecast for: " + location.getName());
		locationName = mLocation.getName();
		timeToRain = location.timeToNextRain();
		// Assumes the forecast contains a current data point.
		tempString = location.getForeCast().getCurrent().getLocalizedTemperatureString();
		// nextRain only returns points whose icon contains "rain" or "snow", so the icon becomes
		// such a code and updateForecastViews picks the snow or rain drawable; with no upcoming
		// rain, "no_rain" selects the sun.
		if (mLocation.getForeCast().nextRain() != null) {
			icon = mLocation.getForeCast().nextRain().getIcon();
		} else {
			icon = "no_rain";
		}

		locationName = location.getName();
		updateForecastViews();
	}
	
	/**
	 * Reads the context field, so onReceive or onUpdate must have set it; a network that is still
	 * connecting already counts as online.
	 */
	public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	
	 /**
	  * Redraws each widget id from the shared fields, reusing the same RemoteViews object.
	  */
	 private void updateForecastViews() {
    	
    	for (int widgetId : appWidgetIds) {
    		remoteViews.setTextViewText(R.id.location_name_widget_tv, locationName);
    	    remoteViews.setTextViewText(R.id.summary_widget_tv, timeToRain);
    	    // The icon is hidden only for the "refresh" marker.
    	    if (icon != "refresh") {
    	    	remoteViews.setViewVisibility(R.id.widget_icon,View.VISIBLE);
    	    } else {
    	    	remoteViews.setViewVisibility(R.id.widget_icon,View.INVISIBLE);
    	    }
            // Icon choice in order: any code containing "snow", then the no-connection and no-rain
            // markers, and for any other code, such as "rain", the rain drawable.
            if(icon.contains("snow")) {
            	remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.wdg_snow);
    	    }  else if (icon == "no_con") {
    	    	remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.no_con);
    	    } else if (icon == "no_rain") {
    	    	remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.wdg_sun);
    	    } else if (icon != "no_rain"){
    	    	remoteViews.setImageViewResource(R.id.widget_icon, R.drawable.wdg_rain);
    	    }

        	remoteViews.setTextViewText(R.id.temp_widget_tv, tempString);

        	// Open the main activity when the widget is tapped
        	Intent clickIntent = new Intent(context, MainActivity.class);
        	clickIntent.setAction(Intent.ACTION_MAIN);
        	// Request code 0 and no flags give every widget the same PendingIntent to the main
        	// activity.
        	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, 0);

        	remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
        	appWidgetManager.updateAppWidget(widgetId, remoteViews);
    	}
    }

	@Override
	public void foreCastNotAvailable(String errorMessage) {
		
		// Before any forecast is stored the icon switches to no-connection; the text fields keep
		// their current values, such as the dots placeholders.
		if (mLocation.getForeCast() == null) {
			icon = "no_con";
		}
		updateForecastViews();
	}
	
	
	
	
	
}
