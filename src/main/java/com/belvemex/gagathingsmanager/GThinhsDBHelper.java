package com.belvemex.gagathingsmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds gaga_things_table. GThingsDB reads the columns by index after
 * SELECT *, so their order is fixed: id, address, name, alias, battery_level.
 */
public class GThinhsDBHelper extends SQLiteOpenHelper {

	public GThinhsDBHelper(Context context) {
		super(context, "GThings.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE gaga_things_table ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "address TEXT, "
				+ "name TEXT, "
				+ "alias TEXT, "
				+ "battery_level INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
