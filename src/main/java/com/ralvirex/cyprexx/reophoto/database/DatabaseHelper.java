/*
 * Opens the ReoPhotoDB.sqlite database through ORMLite with ten model tables: Job, Task, Note,
 * Photo, PhotoNote, FieldRep, Settings, CurrentModels, Form and Question. All ten are created on
 * first open, and whenever DATABASE_VERSION rises above the stored version, UpgradeDatabase drops
 * and recreates every one of them. UpgradeDatabase then sends a local "database_updated"
 * broadcast. Callers get one DAO per model from lazy getters that cache it in a field. The private
 * upgrade flag is set and cleared around the rebuild, and getState reports it.
 */
package com.ralvirex.cyprexx.reophoto.database;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralvirex.cyprexx.reophoto.model.CurrentModels;
import com.ralvirex.cyprexx.reophoto.model.FieldRep;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.reophoto.model.Settings;
import com.ralvirex.cyprexx.reophoto.model.Task;

import java.util.Iterator;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

  /**
   * Each DAO field stays null until its getter first succeeds, and if getDao throws it stays null
   * so the next call tries again.
   */
  private Dao<Photo, Integer> photoDao = null;
  private Dao<PhotoNote, Integer> photoNoteDao = null;
  private Dao<Job, Integer> jobDao = null;
  private Dao<Note, Integer> noteDao = null;
  private Dao<Task, Integer> taskDao = null;
  private Dao<FieldRep, Integer> fieldRepDao = null;
  private Dao<Settings, Integer> settingsDao = null;
  private Dao<CurrentModels, Integer> currentModelsDao = null;
  private Dao<Form, Integer> formDao = null;
  private Dao<Question, Integer> questionDao = null;
  private static final String DATABASE_NAME ="ReoPhotoDB.sqlite";

  // any time you make changes to your database objects, you may have to increase the database version
  private static final int DATABASE_VERSION = 6;

  /**
   * True only between UpgradeDatabase.onPreExecute and onPostExecute.
   */
  private boolean upgrade = false;
  
  /**
   * Filled by backUpData and read by restoreData, so restoreData needs backUpData to have run
   * first or its loops meet a null list.
   */
  List<Job> jobs;
  List<Task> tasks;
  List<Note> notes;
  List<Photo> photos;
  List<PhotoNote> photoNotes;
  List<FieldRep> fieldReps;
  List<Settings> settings;
  List<CurrentModels> currentModels;
  List<Form> forms;
  List<Question> questions;
  
  private Context context;
  
  public enum State {
      UNKNOWN, IN_PROGRESS, READY
  }

  /**
   * Holds UNKNOWN only until the first getState call, which always replaces it with IN_PROGRESS or
   * READY.
   */
  private State state;

  public DatabaseHelper(Context context) {
    // Passes a null cursor factory, so SQLite's default cursors are used.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
    this.state = State.UNKNOWN;
    
  }
    
  /**
   * Each call reads the upgrade flag afresh, so the state follows an upgrade's start and end.
   */
  public State getState() {
      if (this.upgrade)
          state = State.IN_PROGRESS;
      else
          state = State.READY;
      return state;
  }
  

  
  /**
   * This is called when the database is first created. Usually you should call createTable statements here to create
   * the tables that will store your data.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    // The android.database.SQLException is logged and rethrown, failing the open, while a
    // java.sql.SQLException from TableUtils is only printed. In both cases creation stops at the
    // failing table, and the tables after it are not created.
    try {

      
      // create all of the tables
      TableUtils.createTable(connectionSource, Job.class);

      TableUtils.createTable(connectionSource, Task.class);

      TableUtils.createTable(connectionSource, Note.class);

      TableUtils.createTable(connectionSource, Photo.class);

      TableUtils.createTable(connectionSource, PhotoNote.class);

      TableUtils.createTable(connectionSource, FieldRep.class);

      TableUtils.createTable(connectionSource, Settings.class);

      TableUtils.createTable(connectionSource, CurrentModels.class);

      TableUtils.createTable(connectionSource, Form.class);
      
      TableUtils.createTable(connectionSource, Question.class);
      
    } catch (SQLException e) {
      Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
      throw new RuntimeException(e);
    } catch (java.sql.SQLException e) {
        e.printStackTrace();
    }
  }

  /**
   * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
   * the various data to match the new version number.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    
    // Android calls this from inside the open when the stored version is lower than
    // DATABASE_VERSION, for example 5 against 6.
    Log.i(DatabaseHelper.class.getName(), "onUpgrade");
    
    // The upgrade's steps run here, before the open finishes and the new version is stamped, so
    // no other code meets the tables while they are dropped and made again. The
    // "database_updated" broadcast still tells listeners it has finished.
    UpgradeDatabase upgradeAsync = new UpgradeDatabase(db, connectionSource, oldVersion);
    // The three AsyncTask hooks are called directly in this order, not through execute, so they
    // run synchronously on this thread. The flag is raised first, the rebuild runs, then the flag
    // drops and the broadcast goes out.
    upgradeAsync.onPreExecute();
    upgradeAsync.doInBackground();
    upgradeAsync.onPostExecute(null);
    
  }
  
  /**
   * An inner, non-static class, so its hooks write the enclosing helper's upgrade flag and use its
   * context for the broadcast.
   */
  public class UpgradeDatabase extends AsyncTask<Void, Void, Void> {
      SQLiteDatabase database;
      ConnectionSource source;
      int oldVersion;
      
      public UpgradeDatabase(SQLiteDatabase database, ConnectionSource source, int oldVersion) {
          
          this.database = database;
          this.source = source;
          this.oldVersion = oldVersion;
          
      }
      
      /**
       * Runs before doInBackground, so the flag is already true while the tables are being
       * dropped.
       */
      protected void onPreExecute() {
          DatabaseHelper.this.upgrade = true;
      }
      
      @SuppressWarnings("unchecked")
      protected Void doInBackground(Void... params) {
          // The true argument tells TableUtils to ignore errors, so a table missing from an older
          // schema does not abort the drop. Every row in every table is lost, and onCreate then
          // builds empty tables.
          try {
              // in case we need to upgrade from an earlier version, we need to remove all of the db objects
              TableUtils.dropTable(source, Job.class, true);
              
              TableUtils.dropTable(source, Task.class, true);
              
              TableUtils.dropTable(source, Note.class, true);
              
              TableUtils.dropTable(source, Photo.class, true);
              
              TableUtils.dropTable(source, PhotoNote.class, true);
              
              TableUtils.dropTable(source, FieldRep.class, true);
              
              TableUtils.dropTable(source, Settings.class, true);
              
              TableUtils.dropTable(source, CurrentModels.class, true);
              
              TableUtils.dropTable(source, Form.class, true);
              
              TableUtils.dropTable(source, Question.class, true);
              
              // after we drop all of them we re-create them
              onCreate(database, source);
          } catch (java.sql.SQLException e) {
              e.printStackTrace();
              Log.e(DatabaseHelper.class.getName(), "Can't drop tables", e);
              // When this throws, onPostExecute never runs and the open fails.
              throw new RuntimeException(e);
          }
          
          return null;
      }
      
      protected void onPostExecute(Void result) {
    	  // The flag is cleared before the broadcast, so a receiver that calls getState sees
    	  // READY.
    	  DatabaseHelper.this.upgrade = false;
          Intent broadcastIntent = new Intent();
          // Receivers must register for this exact action string, with the default category, to be
          // told the rebuild finished.
          broadcastIntent.setAction("database_updated");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // LocalBroadcastManager delivers only within this app's process.
          LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);        
      }
  }
  
  /**
   * Deletes every row from the ten tables but keeps their schemas, using the connectionSource
   * inherited from the ORMLite helper. An error is printed and ends the run at that table, so
   * tables later in the sequence keep their rows.
   */
  public void clearDatabase() {
      
      try {
          TableUtils.clearTable(connectionSource,Job.class);
          
          TableUtils.clearTable(connectionSource,Task.class);
          
          TableUtils.clearTable(connectionSource,Note.class);
          
          TableUtils.clearTable(connectionSource,Photo.class);
          
          TableUtils.clearTable(connectionSource,PhotoNote.class);
          
          TableUtils.clearTable(connectionSource, CurrentModels.class);

          TableUtils.clearTable(connectionSource,FieldRep.class);
          
          TableUtils.clearTable(connectionSource,Settings.class);
          
          TableUtils.clearTable(connectionSource,Form.class);
          
          TableUtils.clearTable(connectionSource,Question.class);

      } catch (java.sql.SQLException e) {
          e.printStackTrace();
      }
      
  }

  /**
   * Returns null if getDao threw, so callers that chain a query on the result get a
   * NullPointerException rather than an SQLException.
   */
  public Dao<Photo, Integer> getPhotoDao() {
    if (null == photoDao) {
      try {
        photoDao = getDao(Photo.class);
      } catch (java.sql.SQLException e) {
          e.printStackTrace();
      }
    }
    return photoDao;
  }
  
  /**
   * The getters from here on follow the same lazy, cached, null-on-failure pattern, each for its
   * own model class.
   */
  public Dao<PhotoNote, Integer> getPhotoNoteDao() {
    if (null == photoNoteDao) {
      try {
        photoNoteDao = getDao(PhotoNote.class);
      } catch (java.sql.SQLException e) {
          e.printStackTrace();
      }
    }
    return photoNoteDao;
  }
  
  public Dao<Job, Integer> getJobDao() {
    if (null == jobDao) {
      try {
        jobDao = getDao(Job.class);
      } catch (java.sql.SQLException e) {
          e.printStackTrace();
      }
    }
    return jobDao;
  }
  
  public Dao<Note, Integer> getNoteDao() {
    if (null == noteDao) {
      try {
        noteDao = getDao(Note.class);
      } catch (java.sql.SQLException e) {
          e.printStackTrace();
      }
    }
    return noteDao;
  }
  
  public Dao<Task, Integer> getTaskDao() {
    if (null == taskDao) {
      try {
        taskDao = getDao(Task.class);
      } catch (java.sql.SQLException e) {
          e.printStackTrace();
      }
    }
    return taskDao;
  }

  public Dao<FieldRep, Integer> getFieldRepDao() {
      if (null == fieldRepDao) {
        try {
          fieldRepDao = getDao(FieldRep.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
      }
      return fieldRepDao;
    }
  
  public Dao<Settings, Integer> getSettingsDao() {
      if (null == settingsDao) {
        try {
          settingsDao = getDao(Settings.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
      }
      return settingsDao;
    }
  
  public Dao<CurrentModels, Integer> getCurrentModelsDao() {
      if (null == currentModelsDao) {
        try {
          currentModelsDao = getDao(CurrentModels.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
      }
      return currentModelsDao;
    }
  
  public Dao<Form, Integer> getFormDao() {
      if (null == formDao) {
        try {
          formDao = getDao(Form.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
      }
      return formDao;
    }
  
  public Dao<Question, Integer> getQuestionDao() {
      if (null == questionDao) {
        try {
          questionDao = getDao(Question.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
      }
      return questionDao;
    }
  
  /**
   * Loads every row of all ten tables into memory through the DAO getters. An SQLException
   * propagates and leaves the later lists unfilled.
   */
  private void backUpData(int oldVersion) throws java.sql.SQLException {
      jobs = getJobDao().queryForAll();
      tasks = getTaskDao().queryForAll();
      notes = getNoteDao().queryForAll();
      photos = getPhotoDao().queryForAll();
      photoNotes = getPhotoNoteDao().queryForAll();
      fieldReps = getFieldRepDao().queryForAll();
      settings = getSettingsDao().queryForAll();
      currentModels = getCurrentModelsDao().queryForAll();
      forms = getFormDao().queryForAll();
      questions = getQuestionDao().queryForAll();
  }
  
  /**
   * Inserts each saved object again with create, one insert per row, in the same table order as
   * the backup. An exception stops it partway, and rows after that point are not restored.
   */
  private void restoreData() throws java.sql.SQLException {
      
      for(Job j : jobs) {
          getJobDao().create(j);
      }
      
      for(Task t : tasks) {
          getTaskDao().create(t);
      }
      
      for(Note n : notes) {
          getNoteDao().create(n);
      }
      
      for(Photo p : photos) {
          getPhotoDao().create(p);
      }
      
      for(PhotoNote pn : photoNotes) {
          getPhotoNoteDao().create(pn);
      }
      
      for(FieldRep f : fieldReps) {
          getFieldRepDao().create(f);
      }
      
      for(Settings s : settings) {
          getSettingsDao().create(s);
      }
      
      for(CurrentModels cm : currentModels) {
          getCurrentModelsDao().create(cm);
      }
      
      for(Form f : forms) {
     	 getFormDao().create(f);
      }
      
      for(Question q : questions) {
     	 getQuestionDao().create(q);
      }
  }
}
