/*
 * Wraps Job persistence on the DatabaseHelper shared through DataManager, offering
 * create-or-update, update, delete, clear and lookups by id or status. SQL errors are printed and
 * turned into null or -1 results. deleteJob first runs a cascade that removes the job's notes and
 * forms by job_id. The cascade then passes each of the job's photos to the application's
 * deletePhoto, and last deletes its tasks, before removing the job row itself.
 */
package com.ralvirex.cyprexx.reophoto.database;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;

import java.util.List;

public class JobManager {
       
       DataManager dm;
       TMApplication app;
       
       public JobManager(TMApplication app) {
    	   DataManager.init(app);
           dm = DataManager.getInstance();
           this.app = app;
       }
       
       /**
        * Returns 1 for a newly inserted job, 0 when an existing row was updated, and -1 on an SQL
        * error.
        */
       public int addJob(Job p) {
    	   int result = 0; //Not Added
    	   try {
    		   CreateOrUpdateStatus status = dm.getHelper().getJobDao().createOrUpdate(p);
    		   if (status.isCreated()) {
    			   result = 1; //Added!
    		   }
    	   } catch (java.sql.SQLException e) {
               e.printStackTrace();
               result = -1;
           }
    	   return result;
       }
       
       public void updateJob(Job p) {
    	   try {
               dm.getHelper().getJobDao().update(p);
           } catch (java.sql.SQLException e) {
               e.printStackTrace();
           }   
       }
       
       public int deleteJob(Job p) {
    	   // The cascade runs before the job row goes, so its children are matched while the job's
    	   // id is still in hand.
    	   cascadeDeleteJob(p);
    	   int num_rows = 0;
           try {
               num_rows = dm.getHelper().getJobDao().delete(p);
           } catch (java.sql.SQLException e) {
               e.printStackTrace();
               num_rows = -1;
           }

           return num_rows;
       }
       
       public void clearJobs() {
    	   try {
               // Clears only the Job table. Notes, forms, photos and tasks that point at the
               // removed jobs stay.
               TableUtils.clearTable(dm.getHelper().getConnectionSource(), Job.class);
           } catch (java.sql.SQLException e) {
        	   e.printStackTrace();
           }
       }
       

       
       public List<Job> getAllJobs() {
           List<Job> jobs = null;
           try {
               jobs = dm.getHelper().getJobDao().queryForAll();
           } catch (java.sql.SQLException e) {
               e.printStackTrace();
           }

           return jobs;
       }
       
       public Job getJobWithId(int id) {
           Job job = null;
           try {
               job = dm.getHelper().getJobDao().queryForId(id);
           } catch (java.sql.SQLException e) {
        	   e.printStackTrace();
           }
           return job;
       }
       
       
       /**
        * Matches the status column for equality with the given code, and returns null if the query
        * fails.
        */
       public List<Job> getJobsWithStatus(int status) {
    	   List<Job> jobs = null;
    	   try {
    		   jobs = dm.getHelper().getJobDao().queryBuilder().where().eq("status", status).query();
    	   } catch (java.sql.SQLException e) {
               e.printStackTrace();
           }
    	   
    	   return jobs;
       }
       
       @SuppressWarnings("unchecked")
       private void cascadeDeleteJob(Job job) {
           try {
               //Delete Notes
               DeleteBuilder<Note, Integer> dbn = dm.getHelper().getNoteDao().deleteBuilder();
               dbn.where().eq("job_id", job.getId());
               dm.getHelper().getNoteDao().delete(dbn.prepare());

               //Delete Forms
               DeleteBuilder<Form, Integer> dbf = dm.getHelper().getFormDao().deleteBuilder();
               dbf.where().eq("job_id", job.getId());
               dm.getHelper().getFormDao().delete(dbf.prepare());

               // Photos are not filtered in SQL. Every photo is read through a cursor, and its
               // job's id is compared in memory.
               CloseableIterator<Photo> iterator = dm.getHelper().getPhotoDao().closeableIterator();
               try {
                   while (iterator.hasNext()) {
                       Photo photo = iterator.next();
                       // Photos with no job are skipped, so the getJob().getId() call never runs
                       // on null.
                       if (photo.getJob() != null && photo.getJob().getId() == job.getId()) {
                           app.deletePhoto(photo);
                       }
                   }
               } finally {
                   // Closing in finally releases the underlying cursor even when deletePhoto or
                   // the iteration throws.
                   iterator.close();
               }

               //Delete Tasks
               DeleteBuilder<Task, Integer> dbt = dm.getHelper().getTaskDao().deleteBuilder();
               // Tasks are matched on the same job_id column as notes and forms, using the job's
               // id.
               dbt.where().eq("job_id", job.getId());
               dm.getHelper().getTaskDao().delete(dbt.prepare());
           } catch (java.sql.SQLException e) {
           }
       }
}
