package com.ralvirex.cyprexx.reophoto.database;

import com.j256.ormlite.stmt.PreparedQuery;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;

import java.sql.SQLException;
import java.util.List;

/**
 * Wraps the Question DAO of the shared DataManager helper. SQL errors are printed and turned into
 * -1 or null.
 */
public class QuestionManager {
	DataManager dm;
	TMApplication app;
	
	public QuestionManager(TMApplication a) {
		DataManager.init(a);
		dm = DataManager.getInstance();
		
		app = a;
	}
	
	
	/**
	 *  Add a new question to database.
	 * @param question - A question object to added to database.
	 * @return int number of lines changed
	 */
	public int addQuestion(Question question) {
		int result;
		try {
			// createOrUpdate inserts or updates by id. The changed-row count is returned, and -1
			// means the SQL call failed.
			result = dm.getHelper().getQuestionDao().createOrUpdate(question).getNumLinesChanged(); // createOrUpdate()
		} catch (SQLException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * This method updates a question in the database.
	 * @param question - A question to update.
	 */
	public void updateQuestion(Question question) {
		try {
			dm.getHelper().getQuestionDao().update(question);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method deletes a question from the database.
	 * @param question - A question to delete.
	 * @return int number of lines changed
	 */
	public int deleteQuestion(Question question) {
		int result;
		try {
			// Returns the number of rows deleted: 0 when the question was not stored, and -1 when
			// the SQL call failed.
			result = dm.getHelper().getQuestionDao().delete(question);
		} catch (SQLException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * This method queries for all questions in the database.
	 * @return list of question objects
	 */
	public List<Question> getAllQuestions() {
		List<Question> questions = null;
		try {
			// questions stays null if the query throws, so callers must treat null separately from
			// an empty list.
			questions = dm.getHelper().getQuestionDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return questions;
	}
	
	/**
	 * This method queries for a question from its primary key.
	 * @param id - A question's primary id to query
	 * @return A question object that contains all data in database
	 */
	public Question getQuestionWithId(int id) {
		Question q = null;
		try {
			q = dm.getHelper().getQuestionDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace(); // SQL select
		}
		return q;
	}
	
	/**
	 * This method queries for a question from its id in the server
	 * @param id - A servers id to query
	 * @return A Question object that contains all data in database
	 */
	public Question getQuestionWithServerId(int id) {
		Question q = null;
		
		try {
			// Prepared fields with server id
			PreparedQuery<Question> pqt = dm.getHelper().getQuestionDao().queryBuilder().where().eq("serverId", id).prepare();
			
			// Only the first question with this serverId is returned. Returns null when none
			// match.
			q = dm.getHelper().getQuestionDao().queryForFirst(pqt);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return q;
	}

	/**
	 * This method queries for all questions that have a particular form attached.
	 * @param   form - Form for which questions are queried
	 * @return  list of all questions that belong to the form
	 */
	public List<Question> getQuestionsForForm(Form form) {
		List<Question> questions = null;
		
		try {
			// Questions are matched through the form_id foreign column of the given form.
			questions = dm.getHelper().getQuestionDao().queryBuilder().where().eq("form_id", form).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return questions;
	}
}
