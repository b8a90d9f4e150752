/*
 * Keeps one field-rep, one settings and one current-models record, each in its own table, through
 * the DAOs of the shared DataManager helper. Each add method empties its table before inserting,
 * so the getters, which read the first row, return the object last added. Update methods rewrite
 * the stored row, and clear methods empty a table so the getters return null. SQL errors are
 * printed and swallowed.
 */
package com.ralvirex.cyprexx.reophoto.database;

import com.j256.ormlite.table.TableUtils;
import com.ralvirex.cyprexx.reophoto.model.CurrentModels;
import com.ralvirex.cyprexx.reophoto.model.FieldRep;
import com.ralvirex.cyprexx.reophoto.model.Settings;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;

import java.sql.SQLException;

public class SingleObjectManager {
	DataManager dm;
	TMApplication app;
	
	public SingleObjectManager(TMApplication a) {
		// Calls init with the application before getInstance, the same order the other managers
		// use.
		DataManager.init(a);
		dm = DataManager.getInstance();
		
		app = a;
	}
	
	/*
	 * Each table holds a single row: adding replaces the previous one
	 */
	public int addFieldRep(FieldRep fieldRep) {
		// Stays 0 if clearing or inserting throws, so failure shows as 0 here rather than -1.
		int numLinesChanged = 0;
		try {
			// Clearing first keeps the table to one row; if create then fails, the table is left
			// empty.
			TableUtils.clearTable(dm.getHelper().getConnectionSource(), FieldRep.class);
			numLinesChanged = dm.getHelper().getFieldRepDao().create(fieldRep);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return numLinesChanged;
	}
	
	public int addSettings(Settings settings) {
		int numLinesChanged = 0;
		try {
			// Skips the clear on an empty table; the outcome matches the unconditional clear in
			// the other add methods.
			if (dm.getHelper().getSettingsDao().countOf() > 0) {
				TableUtils.clearTable(dm.getHelper().getConnectionSource(), Settings.class);
			}
			numLinesChanged = dm.getHelper().getSettingsDao().create(settings);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return numLinesChanged;
	}
	
	public int addCurrentModels(CurrentModels cm) {
		int numLinesChanged = 0;
		try {
			TableUtils.clearTable(dm.getHelper().getConnectionSource(), CurrentModels.class);
			numLinesChanged = dm.getHelper().getCurrentModelsDao().create(cm);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return numLinesChanged;
	}
	
	public void updateFieldRep(FieldRep fieldRep) {
		try {
			// ORMLite update matches the row by id, so pass the object returned by getFieldRep
			// rather than a fresh one.
			dm.getHelper().getFieldRepDao().update(fieldRep);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateSettings(Settings settings) {
		try {
			dm.getHelper().getSettingsDao().update(settings);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateCurrentModels(CurrentModels cm) {
		try {
			dm.getHelper().getCurrentModelsDao().update(cm);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void clearFieldRep() {
		try {
			TableUtils.clearTable(dm.getHelper().getConnectionSource(), FieldRep.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void clearSettings() {
		try {
			TableUtils.clearTable(dm.getHelper().getConnectionSource(), Settings.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void clearCurrentModels() {
		try {
			TableUtils.clearTable(dm.getHelper().getConnectionSource(), CurrentModels.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public FieldRep getFieldRep() {
		FieldRep fieldRep = null;
		try {
			// No where clause: returns the single row, or null when the table is empty.
			fieldRep = dm.getHelper().getFieldRepDao().queryBuilder().queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return fieldRep;
	}
	
	public Settings getSettings() {
		Settings settings = null;
		try {
			settings = dm.getHelper().getSettingsDao().queryBuilder().queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return settings;
	}
	
	public CurrentModels getCurrentModels() {
		CurrentModels cm = null;
		try {
			cm = dm.getHelper().getCurrentModelsDao().queryBuilder().queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cm;
	}
}
