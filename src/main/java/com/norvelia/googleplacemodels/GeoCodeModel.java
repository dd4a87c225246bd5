/*
 * Gson-mapped holder for a JSON response whose "results" array becomes a list of
 * ResultGeoCodeModel entries.
 */
package com.norvelia.googleplacemodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeoCodeModel {
	/**
	 * The list stays null when the JSON has no "results" key.
	 */
	@SerializedName("results")
	private ArrayList<ResultGeoCodeModel> resultGeoCodeList;

	public ArrayList<ResultGeoCodeModel> getResultGeoCodeList() {
		return resultGeoCodeList;
	}

	public void setResultGeoCodeList(
			ArrayList<ResultGeoCodeModel> resultGeoCodeList) {
		this.resultGeoCodeList = resultGeoCodeList;
	}

}
