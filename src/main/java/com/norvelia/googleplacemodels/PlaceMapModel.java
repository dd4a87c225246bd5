/*
 * Gson-mapped holder for a JSON response: its "predictions" array becomes a list of
 * PredictionModel entries, alongside a status string.
 */
package com.norvelia.googleplacemodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlaceMapModel {
	@SerializedName("predictions")
	private ArrayList<PredictionModel> predictionList;
	/**
	 * Unannotated, so Gson matches the JSON key "status" by this field's name.
	 */
	private String status;
	public ArrayList<PredictionModel> getPredictionList() {
		return predictionList;
	}
	public void setPredictionList(ArrayList<PredictionModel> predictionList) {
		this.predictionList = predictionList;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

}
