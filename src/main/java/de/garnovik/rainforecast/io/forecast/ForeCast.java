/*
 * Models the forecast JSON that Gson fills by field name: a current reading plus minutely, hourly
 * and daily blocks, each holding a data list. getAllDataPoints flattens these into one list in the
 * order current, minutely, hourly, daily. nextRain scans that list for the first reading whose
 * icon code names rain or snow and that is not in the past. timeToNextRain turns that reading into
 * fixed English text, and DataPoint converts temperature and wind speed to local units.
 */
package de.garnovik.rainforecast.io.forecast;

import android.text.format.DateUtils;

import de.garnovik.rainforecast.HelperFormats;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ForeCast {
	

	/**
	 * Each block is null when the response lacks it, and getAllDataPoints skips missing blocks.
	 */
	private CurrentDataPoint currently;
    private HourlyDataPoints hourly;
    private MinutelyDataPoints minutely;
    private DailyDataPoints daily;
    
    // getters for outside accessability
  	public DataPoint getCurrent() {
  		return currently;
  	}
  	
  	public HourlyDataPoints getHourly() {
  		return hourly;
  	}

  	/**
  	 * Same case order as NamedLocation.timeToNextRain, but with fixed English strings.
  	 */
  	public String timeToNextRain() {
  		NumberFormat percentFormat = DecimalFormat.getPercentInstance();
  		percentFormat.setMaximumFractionDigits(0);
  		if (getAllDataPoints().isEmpty()) {
  			return "No Data";
  		} else if (nextRain() == null) {
  			return "No Rain predicted.";
		} else if (nextRain() == getCurrent()) {
			return "Now";
		} else {
			if (nextRain() != null) {
				return DateUtils.getRelativeTimeSpanString(
						nextRain().getTime() * DateUtils.SECOND_IN_MILLIS,
						System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
						+ " (" + percentFormat.format(nextRain().precipProbability) + ")";
			} else {
				return "No Data";
			}
		}
  	}
  	
  	/**
  	 * A rainy current reading is returned as that same object, so callers can test for "now" by
  	 * reference. Otherwise the first match in list order wins, so a minutely point beats an hourly
  	 * one. Times in seconds are scaled to milliseconds and compared with the clock, e.g. time 120
  	 * becomes 120000 ms and counts only if that is not before now.
  	 */
  	public DataPoint nextRain() {
  		DataPoint dp = null;
  		
  		if (!getAllDataPoints().isEmpty()) {
  		
  			if (getCurrent().icon != null && (getCurrent().icon.contains("rain") || getCurrent().icon.contains("snow"))) {
  				dp = getCurrent();
  			} else {
				for (DataPoint p : (getAllDataPoints())) {
					if ((p.icon != null
							&& (p.icon.contains("rain") || p.icon
									.contains("snow")))
							&& ((p.time * DateUtils.SECOND_IN_MILLIS) - System
									.currentTimeMillis()) >= 0) {
						dp = p;
						break;
					}
				}
  			}
  		}
  		return dp;
  	}
  	
  	public MinutelyDataPoints getMinutely() {
  		return minutely;
  	}
  	
  	public DailyDataPoints getDaily() {
  		return daily;
  	}
	
	/**
	 * Builds a new list on each call, and nextRain calls it more than once per run.
	 */
	public ArrayList<DataPoint> getAllDataPoints() {
		ArrayList<DataPoint> allDPs = new ArrayList<DataPoint> ();
		if (currently != null) {
			allDPs.add(currently);
		}
		if (minutely != null) {
			allDPs.addAll(minutely.data);
		}
		if (hourly != null) {
			allDPs.addAll(hourly.data);
		}
		if (daily != null) {
			allDPs.addAll(daily.data);
		}
		return allDPs;
	}
  	
  	///////////////////////////////////////
  	/////////// INNER CLasses /////////////
  	///////////////////////////////////////
	
    
    public class DataPoint {
	    private String summary;
	    private String icon;
	    /**
	     * Unix seconds; nextRain and timeToNextRain scale it by SECOND_IN_MILLIS.
	     */
	    private Long time;
	    private double temperature;
	    private double windSpeed;
	    /**
	     * A fraction that callers format as a percentage.
	     */
	    private double precipProbability;
	    // All getters for outside accessibility
	    public String getSummary() {
	    	return summary;
	    }
	    public Long getTime() {
	    	return time;
	    }
	    public String getIcon() {
	    	return icon;
	    }
	    public double getTemperature() {
	    	return temperature;
	    }
	    public double getWindSpeed() {
	    	return windSpeed;
	    }
	    public double getPrecipProbability() {
	    	return precipProbability;
	    }
	    
	    
	    /**
	     * The value is taken as Fahrenheit and shown unchanged when the default locale's country
	     * is US; otherwise it is converted to Celsius, e.g. 68 gives (68-32)*5/9 = 20.
	     */
	    public String getLocalizedTemperatureString() {
	    	if(Locale.getDefault().getCountry().equals("US")) {
	        	return HelperFormats.temperatureFormat.format(getTemperature());
	        } else {
	        	return HelperFormats.temperatureFormat.format((getTemperature()-32)*5/9);
	        }
	    }
	    
	    /**
	     * Wind speed is taken as mph and shown unchanged when the default locale's country is US.
	     */
	    public String getLocalizedWindSpeedString() {
	    	if(Locale.getDefault().getCountry().equals("US")) {
	        	return HelperFormats.speedFormat.format(getWindSpeed());
	        } else {
	        	// Outside the US the speed in mph is converted to km/h, e.g. 10 → 16.09344.
	        	return HelperFormats.speedFormat.format(getWindSpeed()*1.609344);
	        }
	    	
	    }
	}
	
	public class CurrentDataPoint extends DataPoint {
	}
	
	/**
	 * Block type that also inherits the DataPoint fields, so any matching fields at block level
	 * are filled as well.
	 */
	public class HourlyDataPoints extends DataPoint {
		private ArrayList<HourlyDataPoint> data;
		
		public ArrayList<HourlyDataPoint> getData() {
			return data;
		}
		
		public class HourlyDataPoint extends DataPoint {
		}
	}

	public class MinutelyDataPoints extends DataPoint {
		private ArrayList<MinutelyDataPoint> data;
		public class MinutelyDataPoint extends DataPoint {
		}
		public  ArrayList<MinutelyDataPoint> getData() {
			return data;
		}
		
	}

	public class DailyDataPoints extends DataPoint {
		private ArrayList<DailyDataPoint> data;
		public class DailyDataPoint extends DataPoint {
		}
		public ArrayList<DailyDataPoint> getData() {
			return data;
		}
		
	}
}
