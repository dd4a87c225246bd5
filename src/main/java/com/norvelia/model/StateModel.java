/*
 * Holds one state with its id, country id and name, and exposes static helpers that read, insert
 * and clear stored states through NorveLiaDAO. Each helper catches any Exception from the DAO,
 * prints it and returns null, false or nothing, so a failure looks like an empty result.
 */
package com.norvelia.model;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.dao.NorveLiaDAO;
import com.norvelia.dao.DbHelper;

import java.util.ArrayList;

/**
 * State row model; the static helpers open the shared database, make one NorveLiaDAO call and
 * always close it in finally.
 */
public class StateModel {

	private int stateId;
	private int countryId;
	private String stateName;
	
	public int getStateId() {
		return stateId;
	}
	public void setStateId(int stateId) {
		this.stateId = stateId;
	}
	public int getCountryId() {
		return countryId;
	}
	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}
	public String getStateName() {
		return stateName;
	}
	public void setStateName(String stateName) {
		this.stateName = stateName;
	}
	
	
	/**
	 * Returns null, not an empty list, when the DAO throws; openDatabase runs outside the try, so
	 * a failure to open reaches the caller.
	 */
	public static ArrayList<StateModel> getStatesList(int countryId){
		ArrayList<StateModel> list = null;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			list = norveLiaDAO.getStatesList(countryId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return list;
	}
	
	public static boolean insertStateData(StateModel stateModel){
		boolean isInserted = false;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			isInserted = norveLiaDAO.insertStateData(stateModel);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return isInserted;
	}
	
	/**
	 * Gives no result, so a failed clear shows only in the printed trace.
	 */
	public static void cleareStateTable(){
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			norveLiaDAO.clearStateTable();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
	}
	
	/**
	 * Returns the name alone, so anything that prints the model shows just stateName, or null if
	 * it was never set.
	 */
	@Override
	public String toString() {
		return stateName;
	}
	
	
	/**
	 * Null when the DAO throws, and whatever the DAO returns otherwise.
	 */
	public static StateModel getState(int stateId){
		StateModel stateModel = null;
		SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
		try {
			NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
			stateModel = norveLiaDAO.getState(stateId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbHelper.sharedDbHelper().closeDatabase();
		}
		
		return stateModel;
	}
}
