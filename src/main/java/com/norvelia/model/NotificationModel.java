/*
 * Carries one notification (message, creation time, message id) and wraps stored-notification
 * access in static helpers, each building a fresh NorveLiaDAO on the shared database. Gson fills
 * notificationMessageId from the JSON key apnsNotificationMessageId, and compareTo orders
 * instances newest first. The helpers catch any Exception from the DAO, print it and return a
 * default, so callers see a failure only as that default.
 */
package com.norvelia.model;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.dao.NorveLiaDAO;
import com.norvelia.dao.DbHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Notification row and JSON model; the static helpers each open the shared database, run one
 * NorveLiaDAO call, and close it in finally so every open is paired with a close even when the
 * call throws.
 */
public class NotificationModel implements Comparable<NotificationModel>{

	private String message;
	/**
	 * Boxed Long, so it can be null; compareTo unboxes it, so both values must be set before
	 * sorting.
	 */
	private Long createdAt;
	
	@SerializedName("apnsNotificationMessageId")
	private String notificationMessageId;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public String getNotificationMessageId() {
		return notificationMessageId;
	}

	public void setNotificationMessageId(String notificationMessageId) {
		this.notificationMessageId = notificationMessageId;
	}

	/**
	 * Returns 0 when the DAO throws. The database is opened before the try, so an exception from
	 * openDatabase reaches the caller without a close.
	 */
	public static long getLastCreatedTime(){
		long time = 0;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			time = norveLiaDAO.getLastCreatedTime();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return time;
	}
	
	public static ArrayList<NotificationModel> getNotificationList(){
		// Stays null if the DAO throws, so callers check for null as well as for an empty list.
		ArrayList<NotificationModel> list = null;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			list = norveLiaDAO.getNotificationList();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return list;
	}
	
	
	public static boolean insertNotificationData(ArrayList<NotificationModel> modelList){
		boolean isInserted = false;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			isInserted = norveLiaDAO.insertNotificationData(modelList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return isInserted;
	}
	
	/**
	 * Errors are only printed; the caller cannot tell whether the table was cleared.
	 */
	public static void clearNotificationTable(){
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			norveLiaDAO.clearNotificationTable();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
	}
	
	public static boolean deleteNotification(String notifiationId){
		boolean isDeleted = false;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			isDeleted = norveLiaDAO.deleteNotification(notifiationId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return isDeleted;
	}

	/**
	 * Compares another to this to reverse the order: for this at 100 and another at 200 the result
	 * is positive, so 100 sorts after 200.
	 */
	@Override
	public int compareTo(NotificationModel another) {
		return another.getCreatedAt().compareTo(this.getCreatedAt());
	}
}
