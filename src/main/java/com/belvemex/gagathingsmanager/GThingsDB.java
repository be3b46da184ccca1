/*
 * Wraps the gaga_things_table SQLite table of stored devices, with every filter keyed on the
 * address column. Each method opens the database through the helper, runs one statement, and
 * closes both the database and the helper. No connection stays open between calls, and the db
 * field only holds the most recent handle.
 */
package com.belvemex.gagathingsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class GThingsDB {
	
	final String TAG = "GThings";
	final String SUB_TAG = "[GThingsDB] ";	
	SQLiteDatabase db;	
	GThinhsDBHelper mHelper;

	public GThingsDB(Context context) {
		
		mHelper = new GThinhsDBHelper(context);
	}
	
	/**
	 * Either output may be null to skip it, and rows are appended to whatever the caller passes
	 * in. Column 1 is read as the address, columns 2 and 3 as strings and column 4 as an int, so
	 * the table must keep that column order. A duplicate address appears twice in the list but
	 * only once in the map, holding the later row.
	 */
	public void getAllGAGAThings(ArrayList<String> GAGAThingsAddressList, HashMap<String, GThingsManageActivity.GAGAThingsItem> GAGAThingsHashMap) {
		
		String select_sql = "SELECT * FROM gaga_things_table";
		db = mHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(select_sql, null);		
		
		if (cursor.moveToFirst()) {			
			// moveToFirst already returns false for an empty result, so an empty table leaves both
			// outputs unchanged.
			if (cursor.getCount() > 0) {
				do {
					
					if (GAGAThingsAddressList != null) {
						Log.i(TAG, SUB_TAG + cursor.getString(1));
						GAGAThingsAddressList.add(cursor.getString(1));
					}
					
					if (GAGAThingsHashMap != null) {						
						GAGAThingsHashMap.put(
								cursor.getString(1), 
								new GThingsManageActivity.GAGAThingsItem(
										cursor.getString(2), 
										cursor.getString(3),
										cursor.getInt(4)));
					}
					
				} while (cursor.moveToNext());
			}
		}
		
		cursor.close();
		db.close();
		mHelper.close();
	}
	
	public void insertGAGAThings(String address, String name) {

		db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("name", name);				
		// New rows start with an empty alias; battery_level is left to the table's default.
		values.put("alias", "");				 
		db.insert("gaga_things_table", null, values);
		db.close();
		mHelper.close();
	}
	
	public void deleteGAGAThings(String address) {
		
		db = mHelper.getWritableDatabase();
		
		String delete_sql = "DELETE FROM gaga_things_table WHERE address = ?;"; 		
		db.execSQL(delete_sql, new Object[] { address });
		db.close();
		mHelper.close();
	}
	
	public void updateGAGAThingsBatteryLevel(String address, int batteryLevel) {

		db = mHelper.getWritableDatabase();
				
		String update_sql = "UPDATE gaga_things_table"
				+ " SET battery_level = " + "'" + batteryLevel + "'" + " WHERE address = ?;";		
		db.execSQL(update_sql, new Object[] { address });
		db.close();
		mHelper.close();
	}
	
	public void updateGAGAThingsAlias(String address, String alias) {

		db = mHelper.getWritableDatabase();
				
		String update_sql = "UPDATE gaga_things_table SET alias = ? WHERE address = ?;";		
		db.execSQL(update_sql, new Object[] { alias, address });
		db.close();
		mHelper.close();
	}
	
}
