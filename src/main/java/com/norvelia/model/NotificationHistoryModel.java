/*
 * Holds one page of notification history: a badge count, the list of notifications and the total
 * number of pages.
 */
package com.norvelia.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationHistoryModel {

	private int badgeCount;
	/**
	 * When Gson fills this object, the JSON key notificationMap lands in notificationList, and the
	 * setter named after that key writes the same field.
	 */
	@SerializedName("notificationMap")
	private List<NotificationModel> notificationList;
	private int totalPages;
	
	public int getBadgeCount() {
		return badgeCount;
	}
	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
	}
	public List<NotificationModel> getNotificationList() {
		return notificationList;
	}
	public void setNotificationMap(List<NotificationModel> notificationMap) {
		this.notificationList = notificationMap;
	}
	public int getTotalPages() {
		return totalPages;
	}
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
}
