/*
 * Exercises TMApplication's managers and database directly, without screens. addJobTree builds two
 * identical jobs, ids 7 and 8. Each has two tasks, two notes, two photos with real files and one
 * photo note on each photo, and a form. Each test deletes or queries job 7, then checks both what
 * went and that job 8 kept everything. Photos go through Util.savePhoto so that deletes can be
 * checked against files on disk as well as against records.
 */
package com.ralvirex.cyprexx.reophoto.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralvirex.cyprexx.AppTest;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.util.Util;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The database layer as TMApplication builds it: the cascades of job and task deletes, and the
 * job-only note query the notes gallery relies on.
 */
@RunWith(AppTest.Runner.class)
public class DatabaseTest {

    private TMApplication app;

    @Before
    public void startApp() {
        // The cast is needed because the managers and createCyprexxForm live on TMApplication.
        app = (TMApplication) RuntimeEnvironment.getApplication();
    }

    private void addNote(Job job, Task task, String text) {
        Note note = new Note(new Date(), text, job);
        // A null task leaves the note on the job alone, which is the kind getNotesForJobOnly
        // returns.
        note.setTask(task);
        app.getNoteManager().addNote(note);
    }

    /** A photo with a real file saved through Util.savePhoto, and one photo note on it. */
    private Photo addPhoto(Job job, Task task) {
        // The bitmap is kept small because only the saved file's existence is checked.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // System.nanoTime keeps the names of photos saved within one test apart, so each photo has
        // its own file to check after a delete.
        String path = Util.savePhoto(bmp, "taskmagik-" + job.getId() + "-" + System.nanoTime(), job.getName());
        Photo photo = new Photo(TMApplication.BEFORE, "05/06/2014 03:04:05 PM GMT", "front", path, job);
        photo.setTask(task);
        photo.setServerId(TMApplication.NOSERVERID);
        app.getPhotoManager().hardAddPhoto(photo);
        app.getPhotoNoteManager().addPhotoNote(
                new PhotoNote("crack", TMApplication.REORED, 0.1f, 0.2f, 0.3f, 0.4f, photo));
        return photo;
    }

    /**
     * A job with a synced task and its subtask, a note and a photo on the job and on the task, and
     * the questionnaire.
     */
    private Job addJobTree(int id) {
        Job job = new Job(id, "Job " + id, "1 Main St", "Springfield", "IL", "62701", "No note.",
                new Date(), TMApplication.ACCEPTED);
        app.getJobManager().addJob(job);
        Task task = new Task(TMApplication.ACCEPTED, "Roof", job);
        // Server ids 70 and 71 for job 7 and 80 and 81 for job 8, so no two tasks share one.
        task.setServerId(id * 10);
        app.getTaskManager().addTask(task);
        Task sub = new Task(TMApplication.ACCEPTED, "Gutters", job);
        sub.setServerId(id * 10 + 1);
        sub.setParentTask(task);
        app.getTaskManager().addTask(sub);
        addNote(job, null, "gate locked");
        addNote(job, task, "shingles missing");
        addPhoto(job, null);
        addPhoto(job, task);
        app.createCyprexxForm(job);
        return job;
    }

    @Test
    public void deletingJobRemovesItsRecordsAndPhotoFiles() {
        addJobTree(7);
        addJobTree(8);
        Job job = app.getJobManager().getJobWithId(7);
        // The album folder is read from a photo's path before the delete, since the records that
        // name it are gone afterwards.
        File album = new File(app.getPhotoManager().getPhotosForJob(job).get(0).getPath()).getParentFile();

        // deleteJob returns 1 for the one job asked for, while its tasks, notes, photos, photo
        // notes, form and files go with it.
        assertEquals(1, app.getJobManager().deleteJob(job));

        assertNull(app.getJobManager().getJobWithId(7));
        assertTrue(app.getNoteManager().getNotesForJob(job).isEmpty());
        assertTrue(app.getFormsForJob(job).isEmpty());
        assertTrue(app.getPhotoManager().getPhotosForJob(job).isEmpty());
        assertFalse("emptied album folder removed", album.exists());
        // The other job keeps everything.
        Job other = app.getJobManager().getJobWithId(8);
        // Of four tasks and four photo notes, only job 8's two of each remain.
        assertEquals(2, app.getTaskManager().getAllTasks().size());
        assertEquals(2, app.getPhotoNoteManager().getAllPhotoNotes().size());
        assertEquals(2, app.getNoteManager().getNotesForJob(other).size());
        assertEquals(2, app.getPhotoManager().getPhotosForJob(other).size());
        assertEquals(1, app.getFormsForJob(other).size());
    }

    @Test
    public void jobOnlyNotesLeaveOutTaskNotesAndOtherJobs() {
        addJobTree(7);
        addJobTree(8);
        Job job = app.getJobManager().getJobWithId(7);

        // Job 7 has two notes, gate locked on the job and shingles missing on Roof; only the first
        // comes back, and job 8's identical note is left out.
        List<Note> notes = app.getNoteManager().getNotesForJobOnly(job);
        assertEquals(1, notes.size());
        assertEquals("gate locked", notes.get(0).getMessage());
        // getNotesForJob still counts both, the task note included.
        assertEquals(2, app.getNoteManager().getNotesForJob(job).size());
    }

    /** The task list's delete mode: a user-made task goes with its subtasks, notes, photos and files. */
    @Test
    public void deletingUnsyncedTaskRemovesItsNotesAndPhotos() {
        addJobTree(7);
        Job job = app.getJobManager().getJobWithId(7);
        // Fence and Posts get no server id, unlike the tree's tasks, which makes them the
        // unsynced, user-made kind.
        Task fence = new Task(TMApplication.ACCEPTED, "Fence", job);
        app.getTaskManager().addTask(fence);
        Task posts = new Task(TMApplication.ACCEPTED, "Posts", job);
        posts.setParentTask(fence);
        app.getTaskManager().addTask(posts);
        addNote(job, fence, "posts rotten");
        String path = addPhoto(job, fence).getPath();

        // deleteTask returns 1 for Fence alone, though Posts, the note, the photo, its photo note
        // and its file go too.
        assertEquals(1, app.getTaskManager().deleteTask(fence));

        assertNull(app.getTaskManager().getTaskWithId(fence.getId()));
        assertNull(app.getTaskManager().getTaskWithId(posts.getId()));
        assertTrue(app.getNoteManager().getNotesForTask(fence).isEmpty());
        assertTrue(app.getPhotoManager().getPhotosForTask(fence).isEmpty());
        assertFalse(new File(path).exists());
        // Only job 7's original tree is left: 2 tasks, 2 notes, 2 photos and 2 photo notes.
        assertEquals(2, app.getTaskManager().getAllTasks().size());
        assertEquals(2, app.getNoteManager().getNotesForJob(job).size());
        assertEquals(2, app.getPhotoManager().getPhotosForJob(job).size());
        assertEquals(2, app.getPhotoNoteManager().getAllPhotoNotes().size());
    }
}
