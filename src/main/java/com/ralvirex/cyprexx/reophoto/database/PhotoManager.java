package com.ralvirex.cyprexx.reophoto.database;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.TableUtils;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;

import java.sql.SQLException;
import java.util.List;

/**
 * This class provides all of the methods that are involved with queries
 * relating to the Photos table.
 *
 */
public class PhotoManager {

    DataManager dm;
    TMApplication app;

    public PhotoManager(TMApplication a) {
        DataManager.init(a);
        dm = DataManager.getInstance();

        app = a;
    }


    /**
     * Add a new photo to database.
     *
     * @param photo - A photo object to added to database.
     * @return int number of lines changed
     */
    public int addPhoto(Photo photo) {
        int result;
        try {
            // createOrUpdate inserts or updates by id. The changed-row count is returned, and -1
            // means the SQL call failed.
            result = dm
                    .getHelper()
                    .getPhotoDao()
                    .createOrUpdate(photo)
                    .getNumLinesChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    /* Inserts the photo with a plain create instead of createOrUpdate */
    public int hardAddPhoto(Photo photo) {
        int result;
        try {
            // create always inserts and never updates. If a photo's id is already stored, the
            // insert fails and -1 is returned.
            result = dm
                    .getHelper()
                    .getPhotoDao()
                    .create(photo);
        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * This method updates a photo in the database.
     *
     * @param photo - A photo to update.
     */
    public void updatePhoto(Photo photo) {
        try {
            dm.getHelper().getPhotoDao().update(photo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method deletes a photo from the database.
     *
     * @param photo - A photo to delete.
     * @return int number of lines changed
     */
    public int deletePhoto(Photo photo) {

        int result = 0;

        try {
            // PhotoNote rows that point at this photo are removed first, so no note is left
            // referring to a deleted photo.
            DeleteBuilder<PhotoNote, Integer> db = dm.getHelper().getPhotoNoteDao().deleteBuilder();
            db.where().eq("photo_id", photo.getId());

            dm.getHelper().getPhotoNoteDao().delete(db.prepare());

            // The result counts only the Photo row, not the removed notes. The two deletes are not
            // in one transaction, so if this step fails the notes are already gone and -1 is
            // returned.
            result = dm.getHelper().getPhotoDao().delete(photo);

        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }


    public void deleteAllPhotos() {
        try {
            // Both tables are emptied. Any SQLException is swallowed without a log, and if the
            // Photo clear throws, the PhotoNote clear is not attempted.
            TableUtils.clearTable(dm.getHelper().getConnectionSource(), Photo.class);
            TableUtils.clearTable(dm.getHelper().getConnectionSource(), PhotoNote.class);
        } catch (SQLException e) {
        }

    }

    /**
     * This method queries for all photos in the database.
     *
     * @return list of photo objects
     */
    public List<Photo> getAllPhotos() {
        // Stays null on failure, so callers must check for null as well as for an empty list.
        List<Photo> photos = null;
        try {
            photos = dm.getHelper().getPhotoDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return photos;
    }

    /**
     * This method queries for a photo from its primary key.
     *
     * @param id - A photo's primary id to query
     * @return A Photo object that contains all data in database
     */
    public Photo getPhotoWithId(int id) {
        Photo p = null;
        try {
            p = dm.getHelper().getPhotoDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return p;
    }

    /**
     * This method queries for a photo from its id in the server
     *
     * @param id - A servers id to query
     * @return A Photo object that contains all data in database
     */
    public Photo getPhotoWithServerId(int id) {
        Photo p = null;
        try {
            PreparedQuery<Photo> pqt = dm.getHelper().getPhotoDao().queryBuilder().where().eq("serverId", id).prepare();

            // Only the first photo with this serverId is returned. Returns null when none match.
            p = dm.getHelper().getPhotoDao().queryForFirst(pqt);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return p;
    }

    /**
     * This method queries for all photos that have a particular job attached, but not attached to a task.
     *
     * @param job - Job for which photos are queried
     * @return list of all Photos for that job
     */
    public List<Photo> getPhotosForJobOnly(Job job) {
        List<Photo> photos = null;

        try {
            // Keeps only photos with no task, i.e. photos attached to the job itself.
            photos = dm.getHelper().getPhotoDao().queryBuilder().where().eq("job_id", job).and().isNull("task_id").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return photos;
    }


    /**
     * This method queries for all photos that have particular job attached.
     *
     * @param job - Job for which photos are queried
     * @return list of all photos for that job
     */
    public List<Photo> getPhotosForJob(Job job) {
        List<Photo> photos = null;

        try {
            photos = dm.getHelper().getPhotoDao().queryBuilder().where().eq("job_id", job).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return photos;
    }

    /**
     * This method queries for all photos that have a particular task attached,
     * including photos of its direct subtasks.
     *
     * @param task - Task for which photos are queried
     * @return list of all photos for that task
     */
    public List<Photo> getPhotosForTask(Task task) {
        // Holds photos of the task plus photos of its direct subtasks only; grandchildren are not
        // collected. If a subtask query throws, the partly filled list is returned.
        List<Photo> photos = null;

        try {
            // Every task row is walked to find the children of this task, so the cost grows with
            // the total number of tasks.
            CloseableIterator<Task> iterator = dm
                    .getHelper()
                    .getTaskDao()
                    .closeableIterator();

            // Closed in finally, so a failing query does not leave the cursor open.
            try {
                photos = dm.getHelper().getPhotoDao().queryBuilder().where().eq("task_id", task).query();

                while (iterator.hasNext()) {
                    Task newTask = iterator.next();

                    if (newTask.getParentTask() != null) {
                        // Children are matched with Task.equals here, while TaskManager.deleteTask
                        // compares ids.
                        if (task.equals(newTask.getParentTask())) {
                            photos.addAll(dm.getHelper().getPhotoDao().queryBuilder().where().eq("task_id", newTask).query());
                        }
                    }
                }
            } finally {
                iterator.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return photos;
    }

}
