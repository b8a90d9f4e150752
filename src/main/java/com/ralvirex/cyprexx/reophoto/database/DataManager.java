package com.ralvirex.cyprexx.reophoto.database;

import android.content.Context;

/**
 * Process-wide holder of the single DatabaseHelper. getInstance returns null until init has run,
 * and init ignores later contexts.
 */
public class DataManager {

	private static DataManager instance;
	private DatabaseHelper helper;

	public static void init(Context ctx) {
		if (null == instance) {
			instance = new DataManager(ctx);
		}
	}

	public static DataManager getInstance() {
		return instance;
	}

	private DataManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	public DatabaseHelper getHelper() {
		return helper;
	}
	
	/**
	 * Closes the helper's connection and drops the references. The next init builds a new helper.
	 */
	public void closeDatabase() {
		helper.close();
		helper = null;
		instance = null;
	}
	
}
