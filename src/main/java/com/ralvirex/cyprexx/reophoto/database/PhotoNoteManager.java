package com.ralvirex.cyprexx.reophoto.database;

import com.j256.ormlite.stmt.PreparedQuery;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;

import java.sql.SQLException;
import java.util.List;

/**
 * Wraps the PhotoNote DAO of the shared DataManager helper. SQL errors are printed and turned into
 * -1 or null instead of being thrown.
 */
public class PhotoNoteManager {
	DataManager dm;
	TMApplication app;
	
	public PhotoNoteManager(TMApplication a) {
		DataManager.init(a);
		dm = DataManager.getInstance();
		
		app = a;
	}
	
	
	/**
	 *  Add a new photoNote to database.
	 * @param photoNote - A photoNote object to added to database.
	 * @return int number of lines changed
	 */
	public int addPhotoNote(PhotoNote photoNote) {
		int result;
		try {
			// createOrUpdate inserts or updates by id. The changed-row count is returned, and -1
			// means the SQL call failed.
			result = dm.getHelper().getPhotoNoteDao().createOrUpdate(photoNote).getNumLinesChanged(); // createOrUpdate()
		} catch (SQLException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * This method updates a photoNote in the database.
	 * @param photoNote - A photoNote to update.
	 */
	public void updatePhotoNote(PhotoNote photoNote) {
		try {
			dm.getHelper().getPhotoNoteDao().update(photoNote);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method deletes a photoNote from the database.
	 * @param photoNote - A photoNote to delete.
	 * @return int number of lines changed
	 */
	public int deletePhotoNote(PhotoNote photoNote) {
		int result;
		try {
			// Removes only this PhotoNote row; the photo it belongs to is not touched. Returns 0
			// when the row was not stored and -1 on error.
			result = dm.getHelper().getPhotoNoteDao().delete(photoNote);
		} catch (SQLException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * This method queries for all photoNotes in the database.
	 * @return list of photoNote objects
	 */
	public List<PhotoNote> getAllPhotoNotes() {
		List<PhotoNote> photoNotes = null;
		try {
			// photoNotes stays null if the query throws.
			photoNotes = dm.getHelper().getPhotoNoteDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return photoNotes;
	}
	
	/**
	 * This method queries for a photoNote from its primary key.
	 * @param id - A photoNote's primary id to query
	 * @return A photoNote object that contains all data in database
	 */
	public PhotoNote getPhotoNoteWithId(int id) {
		PhotoNote p = null;
		try {
			p = dm.getHelper().getPhotoNoteDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace(); // SQL select
		}
		return p;
	}
	
	/**
	 * This method queries for a photoNote from its id in the server
	 * @param id - A servers id to query
	 * @return A PhotoNote object that contains all data in database
	 */
	public PhotoNote getPhotoNoteWithServerId(int id) {
		PhotoNote r = null;
		
		try {
			// Prepared fields with server id
			PreparedQuery<PhotoNote> pqt = dm.getHelper().getPhotoNoteDao().queryBuilder().where().eq("serverId", id).prepare();
			
			// Only the first PhotoNote with this serverId is returned. Returns null when none
			// match.
			r = dm.getHelper().getPhotoNoteDao().queryForFirst(pqt);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return r;
	}
	
	/**
	 * This method queries for all photoNotes that have a particular photo attached, no dependence on tasks / jobs.
	 * @param   photo - Photo for which photoNotes are queried
	 * @return  list of all photoNotes that belong to the photo
	 */
	public List<PhotoNote> getAllPhotoNotesForPhoto(Photo photo) {
		List<PhotoNote> photoNotes = null;
		
		try {
			// Returns every note of the photo regardless of its color.
			photoNotes = dm.getHelper().getPhotoNoteDao().queryBuilder().where().eq("photo_id", photo).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return photoNotes;
	}
	
	/**
	 * This method queries for a single photoNote that has a particular photo and color.
	 * @param   photo - Photo for which photoNotes are queried
	 * @param   color - Color of the photoNote
	 * @return  A single photoNote of a certain color that belongs to the photo
	 */
	public PhotoNote getPhotoNoteForPhotoWithColor(Photo photo, int color) {
		PhotoNote photoNote = null;
		
		try {
			// Several notes may share a photo and a color. Only the first row the database returns
			// is kept, and nothing here fixes that order.
			List<PhotoNote> photoNotes = dm.getHelper().getPhotoNoteDao().queryBuilder().where().eq("photo_id", photo).and().eq("color", color).query();
			// An empty result leaves photoNote null, the same value returned on a SQL error.
			if (photoNotes.size() > 0) photoNote = photoNotes.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return photoNote;
	}
}
