/*
 * Shared speed and temperature formats with at most one decimal, using mph and ºF when the default
 * country is US.
 */
package de.garnovik.rainforecast;

import java.text.DecimalFormat;
import java.util.Locale;

public class HelperFormats {
	public static DecimalFormat speedFormat = new DecimalFormat("#.# " + (Locale.getDefault().getCountry().equals("US") ? "mph" : "km/h"));
	public static DecimalFormat temperatureFormat = new DecimalFormat("#.# º" + (Locale.getDefault().getCountry().equals("US") ? "F" : "C"));
}
