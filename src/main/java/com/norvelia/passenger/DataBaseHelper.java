/*
 * Keeps a local SQLite table of searched places with their latitude and longitude stored as text.
 * insert adds a place once per search text, and show returns the newest two rows.
 */
package com.norvelia.passenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {


    public static final String DATABASE="location.db";
    public static final String TABLE_NAME="location";
    public static final String COL_1="Search";
    public static final String COL_2="Lat";
    public static final String COL_3="Lng";


    public DataBaseHelper(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which drops the table and every stored
        // search before recreating it.
        super(context, DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Columns are in the order ID, Search, Lat, Lng, so a cursor from show has the place name
        // at index 1 and the coordinates at 2 and 3.
        db.execSQL("Create table "+TABLE_NAME +" (ID INTEGER PRIMARY KEY   AUTOINCREMENT,"+COL_1+" Text,"+COL_2+" Text,"+COL_3+" Text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);

    }

    public boolean insert(String search,String lat,String lng)
    {
        boolean inserted=false;
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();

        contentValues.put(COL_1,search);
        contentValues.put(COL_2,lat);
        contentValues.put(COL_3,lng);

        // only insert when this search text is not stored yet
         Cursor existing= db.rawQuery("select "+COL_1+" from "+TABLE_NAME+ " where "+COL_1+" = ?",new String[]{String.valueOf(search)});

        // A repeated search text returns false without writing anything, and so does a failed
        // insert.
        if(existing.getCount()==0)
        {
            long result=db.insert(TABLE_NAME,null,contentValues);

            // db.insert returns -1 on failure
            if(result!=-1)
                inserted=true;
        }

        existing.close();
        return inserted;

    }

    public Cursor show()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // IDs only grow, so descending ID puts the latest inserts first; for example, rows 1 to 5
        // yield row 5 then row 4.
        return db.rawQuery("Select * from "+TABLE_NAME+" ORDER BY ID DESC LIMIT  2",null);

    }


}
