/*
 * Groups a dashboard summary for one date, with a trip count, an average rating and a total
 * earning, all held as boxed wrapper types.
 */
package com.norvelia.model;

public class DashboardSummaryModel {

	/**
	 * Because these are wrappers, each field is null until set, so a caller must check it before
	 * unboxing it into a primitive.
	 */
	private Long date;
	private Integer tripCount;
	private Float avgRating;
	private Double totalEarning;
	
	public Long getDate() {
		return date;
	}
	public void setDate(Long date) {
		this.date = date;
	}
	public Integer getTripCount() {
		return tripCount;
	}
	public void setTripCount(Integer tripCount) {
		this.tripCount = tripCount;
	}
	public Float getAvgRating() {
		return avgRating;
	}
	public void setAvgRating(Float avgRating) {
		this.avgRating = avgRating;
	}
	public Double getTotalEarning() {
		return totalEarning;
	}
	public void setTotalEarning(Double totalEarning) {
		this.totalEarning = totalEarning;
	}

	
}
