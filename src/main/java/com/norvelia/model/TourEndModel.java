/*
 * Pairs a tour id with its end-tour data string and offers static helpers that insert, read, list
 * and delete those records through NorveLiaDAO. Each helper opens the shared database, makes one
 * DAO call and closes it in finally. Any Exception from the DAO is printed and turned into false
 * or null.
 */
package com.norvelia.model;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.dao.NorveLiaDAO;
import com.norvelia.dao.DbHelper;

import java.util.ArrayList;

public class TourEndModel {

	private String tourId;
	/**
	 * Held as one opaque String; this class neither parses nor checks it.
	 */
	private String endTourData;
	
	public String getTourId() {
		return tourId;
	}
	public void setTourId(String tourId) {
		this.tourId = tourId;
	}
	public String getEndTourData() {
		return endTourData;
	}
	public void setEndTourData(String endTourData) {
		this.endTourData = endTourData;
	}
	

	public static boolean insertTourEndData(final TourEndModel tourEndModel){
		boolean isInserted = false;
		
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			isInserted = norveLiaDAO.insertTourEndData(tourEndModel);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return isInserted;
	}
	
	
	
	/**
	 * Takes no key, so which stored record comes back is decided inside NorveLiaDAO; null when the
	 * DAO throws.
	 */
	public static TourEndModel getTourEndModel(){
		TourEndModel model = null;
		
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			model = norveLiaDAO.getTourEndModel();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return model;
	}
	
	/**
	 * Null rather than an empty list on failure.
	 */
	public static ArrayList<TourEndModel> getTourEndModelList(){
		ArrayList<TourEndModel> list = null;
		
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			list = norveLiaDAO.getTourEndModelList();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return list;
	}
	
	/**
	 * False when the DAO throws, and the DAO's own result otherwise.
	 */
	public static boolean deleteTourEndData(final String tourId){
		boolean isDeleted = false;
		
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			isDeleted = norveLiaDAO.deleteTourEndData(tourId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return isDeleted;
	}
}
