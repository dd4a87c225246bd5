/*
 * Holds one prediction as Gson parses it: its display text and its place id.
 */
package com.norvelia.googleplacemodels;

import com.google.gson.annotations.SerializedName;

public class PredictionModel {

	private String description;
	/**
	 * Gson reads this field from the JSON key "place_id", while description uses its own field
	 * name as its key.
	 */
	@SerializedName("place_id")
	private String placeId;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}
}
