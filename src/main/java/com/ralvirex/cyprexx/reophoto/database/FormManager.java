/*
 * Wraps Form persistence on the single DatabaseHelper shared through DataManager, offering
 * create-or-update, update, delete, clear and queries. SQL errors are printed and turned into
 * sentinel results such as null or -1. Deleting a form first removes the Question rows whose
 * form_id matches its id.
 */
package com.ralvirex.cyprexx.reophoto.database;

import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;

import java.util.List;

public class FormManager {
	DataManager dm;
	com.ralvirex.cyprexx.reophoto.model.TMApplication app;
	
	public FormManager(TMApplication app) {
		// init builds the DataManager only when none exists yet, so every manager constructed
		// after that shares the same helper.
		DataManager.init(app);
		dm = DataManager.getInstance();
		this.app = app;
	}
	
	/**
	 * Returns 1 when a new row was inserted, 0 when an existing row with the same id was updated,
	 * and -1 on an SQL error.
	 */
	public int addForm(Form p) {
		int result = 0; //Not Added
		try {
			CreateOrUpdateStatus status = dm.getHelper().getFormDao().createOrUpdate(p);
			if (status.isCreated()) {
				result = 1; //Added!
			}
		} catch (java.sql.SQLException e) {
            e.printStackTrace();
            result = -1;
        }
		return result;
	}
	
	public void updateForm(Form p) {
		try {
            dm.getHelper().getFormDao().update(p);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }   
	}
	
	public int deleteForm(Form p) {
		// Questions go first, and their errors are swallowed, so the form row is deleted even if
		// that step failed.
		cascadeDeleteForm(p);
		int num_rows = 0;
        try {
            num_rows = dm.getHelper().getFormDao().delete(p);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            num_rows = -1;
        }

        // Rows removed, usually 1 or 0 when no row matched, or -1 on an error.
        return num_rows;
	}
	
	public void clearForms() {
		try {
            // Empties the whole Form table in one call, without the per-form question cleanup that
            // deleteForm does.
            TableUtils.clearTable(dm.getHelper().getConnectionSource(), Form.class);
        } catch (java.sql.SQLException e) {
     	   e.printStackTrace();
        }
	}
	
	/**
	 * Returns null, not an empty list, when the query fails.
	 */
	public List<Form> getAllForms() {
        List<Form> forms = null;
        try {
            forms = dm.getHelper().getFormDao().queryForAll();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return forms;
    }
	
   public List<Form> getFormsForJob(Job job) {
        List<Form> forms = null;
        try {
            forms = dm.getHelper().getFormDao().queryBuilder().where().eq("job_id", job).query();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        return forms;
    }
   
    /**
     * Returns null both when no form has this id and when the query fails.
     */
    public Form getFormWithId(int id) {
        Form form = null;
        try {
            form = dm.getHelper().getFormDao().queryForId(id);
        } catch (java.sql.SQLException e) {
        	e.printStackTrace();
        }
        return form;
    }
    
    @SuppressWarnings("unchecked")
	private void cascadeDeleteForm(Form form) {
        //Delete Questions
        try {
            DeleteBuilder<Question, Integer> dbn = dm.getHelper().getQuestionDao().deleteBuilder();
            dbn.where().eq("form_id", form.getId());
            dm.getHelper().getQuestionDao().delete(dbn.prepare());
        } catch (java.sql.SQLException e) {
        }
    }
}
