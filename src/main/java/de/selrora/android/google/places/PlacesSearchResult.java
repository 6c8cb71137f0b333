/*
 * Holds one parsed text-search response as Gson fills it. The field names match the JSON keys, so
 * renaming a field stops that key from being read. Each response has a status, attribution strings
 * and a list of places, each with an address, types and a geometry holding latitude and longitude.
 */
package de.selrora.android.google.places;

import java.util.ArrayList;

public class PlacesSearchResult {

	private ArrayList<ResultLocation> results;
	private String status;
	private ArrayList<String> html_attributions;

	public ArrayList<ResultLocation> getResults() {
		return results;
	}

	public String getStatus() {
		return status;
	}

	public ArrayList<String> getHtml_attributions() {
		return html_attributions;
	}

	public class ResultLocation {
		private String formatted_address;
		private ResultGeometry geometry;
		private ArrayList<String> types;

		/**
		 * Reads the formatted_address key; null if the response lacked it.
		 */
		public String getAddress() {
			return formatted_address;
		}

		public void setAddress(String formatted_address) {
			this.formatted_address = formatted_address;
		}

		public ResultGeometry getGeometry() {
			return geometry;
		}

		public void setGeometry(ResultGeometry geometry) {
			this.geometry = geometry;
		}

		public ArrayList<String> getTypes() {
			return types;
		}
	}

	public class ResultGeometry {
		private ResultCoorinates location;

		public ResultCoorinates getLocation() {
			return location;
		}

		public void setLocation(ResultCoorinates location) {
			this.location = location;
		}

		public class ResultCoorinates {

			/**
			 * Degrees as parsed; stays 0 when the JSON has no such key.
			 */
			public double lat;
			public double lng;
			
		}
	}
}
