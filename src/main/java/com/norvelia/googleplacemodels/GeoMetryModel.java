/*
 * Holds a parsed geometry object whose only mapped key is "location", which yields one latitude
 * and longitude pair through the nested point class.
 */
package com.norvelia.googleplacemodels;

import com.google.gson.annotations.SerializedName;

public class GeoMetryModel {

	/**
	 * Gson fills this field from the JSON key "location"; it stays null when that key is absent.
	 */
	@SerializedName("location")
	private LocationModel locationModel;

	public LocationModel getLocationModel() {
		return locationModel;
	}

	public void setLocationModel(LocationModel locationModel) {
		this.locationModel = locationModel;
	}

	/**
	 * A point of a geocoding answer.
	 */
	public static class LocationModel {
		/**
		 * If a key is absent, its value stays 0.0, which cannot be told apart from a real point on
		 * the equator or the prime meridian.
		 */
		private double lat;
		private double lng;

		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getLng() {
			return lng;
		}

		public void setLng(double lng) {
			this.lng = lng;
		}
	}
}
