package com.ralvirex.cyprexx.reophoto.database;

import com.j256.ormlite.stmt.PreparedQuery;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;

import java.sql.SQLException;
import java.util.List;

/**
 * Wraps the Note DAO of the shared DataManager helper. Every method catches SQLException, prints
 * it, and returns a fallback value (-1 or null) instead of throwing.
 */
public class NoteManager {
	DataManager dm;
	TMApplication app;
	
	public NoteManager(TMApplication a) {
		// The application is passed to DataManager.init before getInstance is read, so the shared
		// DataManager is set up before this manager uses it.
		DataManager.init(a);
		dm = DataManager.getInstance();
		
		app = a;
	}
	
	
	/**
	 *  Add a new note to database.
	 * @param note - A note object to added to database.
	 * @return int number of lines changed
	 */
	public int addNote(Note note) {
		int numLinesChanged;
		try {
			// createOrUpdate inserts when the note's id is not yet in the table and updates
			// otherwise. The changed-row count is returned, and -1 means the SQL call failed.
			numLinesChanged = dm.getHelper().getNoteDao().createOrUpdate(note).getNumLinesChanged(); // createOrUpdate()
		} catch (SQLException e) {
			e.printStackTrace();
			numLinesChanged = -1;
		}
		return numLinesChanged;
	}
	
	/**
	 * This method updates a note in the database.
	 * @param note - A note to update.
	 */
	public void updateNote(Note note) {
		try {
			dm.getHelper().getNoteDao().update(note);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method deletes a note from the database.
	 * @param note - A note to delete.
	 * @return int number of lines changed
	 */
	public int deleteNote(Note note) {
		int result;
		try {
			result = dm.getHelper().getNoteDao().delete(note);
		} catch (SQLException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * This method queries for all notes in the database.
	 * @return list of note objects
	 */
	public List<Note> getAllNotes() {
		// Stays null when the query fails, so a null return means an error and an empty list means
		// there are no notes.
		List<Note> notes = null;
		try {
			notes = dm.getHelper().getNoteDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return notes;
	}
	
	/**
	 * This method queries for a note from its primary key.
	 * @param id - A note's primary id to query
	 * @return A note object that contains all data in database
	 */
	public Note getNoteWithId(int id) {
		Note n = null;
		try {
			// queryForId returns null when no row has this id, which is the same result as a SQL
			// failure.
			n = dm.getHelper().getNoteDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace(); // SQL select
		}
		return n;
	}
	
	/**
	 * This method queries for a note from its id in the server
	 * @param id - A servers id to query
	 * @return A Note object that contains all data in database
	 */
	public Note getNoteWithServerId(int id) {
		Note n = null;
		
		try {
			// Prepared fields with server id
			PreparedQuery<Note> pqt = dm.getHelper().getNoteDao().queryBuilder().where().eq("serverId", id).prepare();
			
			// Only the first match is returned, so if several notes share a serverId the others
			// are ignored. Returns null when nothing matches.
			n = dm.getHelper().getNoteDao().queryForFirst(pqt);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return n;
	}
	
	/**
	 * This method queries for all notes that have a particular job attached but not attached to a task.
	 * @param job - Job for which notes are queried
	 * @return list of all Notes for that job
	 */
	public List<Note> getNotesForJobOnly(Job job) {
		List<Note> notes = null;
		
		try {
			// A null task_id keeps only notes tied to the job itself, not notes that belong to one
			// of its tasks.
			notes = dm.getHelper().getNoteDao().queryBuilder().where().eq("job_id", job).and().isNull("task_id").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return notes;
	}
	
	
	/**
	 * This method queries for all notes that have particular job attached.
	 * @param job - Job for which notes are queried
	 * @return list of all notes for that job
	 */
	public List<Note> getNotesForJob(Job job) {
		List<Note> notes = null;
		
		try {
			// Unlike getNotesForJobOnly, this also returns job notes that carry a task.
			notes = dm.getHelper().getNoteDao().queryBuilder().where().eq("job_id", job).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return notes;
	}
	
	/**
	 * This method queries for all notes that have a particular task attached.
	 * @param   task - Task for which notes are queried
	 * @return  list of all notes for that task
	 */
	public List<Note> getNotesForTask(Task task) {
		List<Note> notes = null;
		
		try {
			notes = dm.getHelper().getNoteDao().queryBuilder().where().eq("task_id", task).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return notes;
	}
}
