/*
 * One entry of GeoCodeModel's "results" list, holding the address text and geometry object Gson
 * reads from each result.
 */
package com.norvelia.googleplacemodels;

import com.google.gson.annotations.SerializedName;

public class ResultGeoCodeModel {
	@SerializedName("formatted_address")
	private String formattedAddress;
	/**
	 * Bound to the JSON key "geometry"; the field stays null when a result lacks that key.
	 */
	@SerializedName("geometry")
	private GeoMetryModel geoMetryModel;

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public GeoMetryModel getGeoMetryModel() {
		return geoMetryModel;
	}

	public void setGeoMetryModel(GeoMetryModel geoMetryModel) {
		this.geoMetryModel = geoMetryModel;
	}

}
