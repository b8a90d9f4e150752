package com.ralvirex.cyprexx.reophoto.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralvirex.cyprexx.AppTest;
import com.ralvirex.cyprexx.reophoto.model.Form;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.model.Question;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The database layer as TMApplication builds it: a job's whole tree stored and read back through
 * the app's managers, the cascades of job and task deletes, and the queries and date format the
 * sync and the screens rely on.
 */
@RunWith(AppTest.Runner.class)
public class DatabaseTest {

    private static final long DUE = 1400000000123L;

    private TMApplication app;

    /**
     * DataManager is static, so every test's application shares the first one's database: start
     * each test from empty tables.
     */
    @Before
    public void startApp() {
        app = (TMApplication) RuntimeEnvironment.getApplication();
        app.getDataManager().getHelper().clearDatabase();
    }

    private Job addJob(int id, int status) {
        Job job = new Job(id, "Job " + id, "1 Main St", "Springfield", "IL", "62701", "No note.",
                new Date(DUE), status);
        app.getJobManager().addJob(job);
        return job;
    }

    private Note addNote(Job job, Task task, String text) {
        Note note = new Note(new Date(), text, job);
        note.setTask(task);
        app.getNoteManager().addNote(note);
        return note;
    }

    /** A photo with a real file saved through Util.savePhoto, and one photo note on it. */
    private Photo addPhoto(Job job, Task task) {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        String path = Util.savePhoto(bmp, "taskmagik-" + job.getId() + "-" + System.nanoTime(), job.getName());
        Photo photo = new Photo(TMApplication.BEFORE, "05/06/2014 03:04:05 PM GMT", "front", path, job);
        photo.setTask(task);
        photo.setServerId(-1);
        app.getPhotoManager().hardAddPhoto(photo);
        app.getPhotoNoteManager().addPhotoNote(
                new PhotoNote("crack", TMApplication.REORED, 0.1f, 0.2f, 0.3f, 0.4f, photo));
        return photo;
    }

    /**
     * A maintenance job with a synced task and its subtask, a note and a photo on the job and on
     * the task, and the questionnaire.
     */
    private Job addJobTree(int id) {
        Job job = addJob(id, TMApplication.ACCEPTED);
        job.setMaintenance(true);
        job.setNetwork(TMApplication.CYPREXX_CONNECT);
        app.getJobManager().updateJob(job);
        Task task = new Task(302, "Roof", job);
        task.setServerId(id * 10);
        app.getTaskManager().addTask(task);
        Task sub = new Task(302, "Gutters", job);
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
    public void jobTreeIsStoredAndReadBack() throws Exception {
        addJobTree(7);

        Job job = app.getJobManager().getJobWithId(7);
        assertEquals("Job 7", job.getName());
        assertEquals(DUE, job.getEndDate().getTime());
        assertTrue(job.isMaintenance());
        assertEquals(TMApplication.CYPREXX_CONNECT, job.getNetwork());

        List<Task> tasks = app.getTaskManager().getTasksForJobOnly(job);
        assertEquals(1, tasks.size());
        Task task = tasks.get(0);
        List<Task> subs = app.getTaskManager().getTasksForTask(task);
        assertEquals("Gutters", subs.get(0).getName());
        assertEquals(task.getId(), subs.get(0).getParentTask().getId());

        // The note's job comes back filled in, not as a bare id, and a new note is unsynced.
        Note taskNote = app.getNoteManager().getNotesForTask(task).get(0);
        assertEquals("shingles missing", taskNote.getMessage());
        assertEquals("Job 7", taskNote.getJob().getName());
        assertEquals(-1, taskNote.getServerId());

        Photo photo = app.getPhotoManager().getPhotosForJobOnly(job).get(0);
        assertTrue(new File(photo.getPath()).isFile());
        assertEquals("crack", app.getPhotoNoteManager().getAllPhotoNotesForPhoto(photo).get(0).getNote());
        assertEquals("Roof", app.getPhotoManager().getPhotosForTask(task).get(0).getTask().getName());

        // The form comes back with all 25 questions, in number order.
        Form form = app.getFormsForJob(job).get(0);
        List<Question> questions = app.getQuestionsFromForm(form);
        assertEquals(25, questions.size());
        for (int i = 0; i < questions.size(); i++) {
            assertEquals(i + 1, questions.get(i).getQuestionNumber());
        }
        assertEquals(25, form.toJSON().getJSONArray("questions").length());
    }

    @Test
    public void deletingJobRemovesItsRecordsAndPhotoFiles() {
        addJobTree(7);
        addJobTree(8);
        Job job = app.getJobManager().getJobWithId(7);
        File album = new File(app.getPhotoManager().getPhotosForJob(job).get(0).getPath()).getParentFile();

        assertEquals(1, app.getJobManager().deleteJob(job));

        assertNull(app.getJobManager().getJobWithId(7));
        assertTrue(app.getNoteManager().getNotesForJob(job).isEmpty());
        assertTrue(app.getFormsForJob(job).isEmpty());
        assertTrue(app.getPhotoManager().getPhotosForJob(job).isEmpty());
        assertFalse("emptied album folder removed", album.exists());
        for (Task t : app.getTaskManager().getAllTasks()) {
            assertEquals(8, t.getJob().getId());
        }
        for (PhotoNote pn : app.getPhotoNoteManager().getAllPhotoNotes()) {
            assertEquals(8, pn.getPhoto().getJob().getId());
        }
        // The other job keeps everything.
        Job other = app.getJobManager().getJobWithId(8);
        assertEquals(2, app.getTaskManager().getAllTasks().size());
        assertEquals(2, app.getNoteManager().getNotesForJob(other).size());
        assertEquals(2, app.getPhotoManager().getPhotosForJob(other).size());
        assertEquals(1, app.getFormsForJob(other).size());
    }

    private Set<Integer> ids(List<Job> jobs) {
        Set<Integer> ids = new TreeSet<Integer>();
        for (Job j : jobs) {
            ids.add(j.getId());
        }
        return ids;
    }

    /** The job list's tabs: each status gets exactly its jobs; re-adding a job id updates it. */
    @Test
    public void statusQueryFollowsStoredStatus() {
        addJob(1, TMApplication.PENDING);
        addJob(2, TMApplication.ACCEPTED);
        addJob(3, TMApplication.PENDING);
        JobManager jm = app.getJobManager();
        assertEquals(new TreeSet<Integer>(Arrays.asList(1, 3)), ids(jm.getJobsWithStatus(TMApplication.PENDING)));

        Job job = jm.getJobWithId(1);
        job.setStatus(TMApplication.ACCEPTED);
        jm.updateJob(job);
        assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2)), ids(jm.getJobsWithStatus(TMApplication.ACCEPTED)));
        assertTrue(jm.getJobsWithStatus(TMApplication.COMPLETE).isEmpty());

        // A job downloaded again under the same server id replaces the row.
        Job again = new Job(3, "Renamed", "1 Main St", "Springfield", "IL", "62701", "No note.",
                new Date(DUE), TMApplication.ACCEPTED);
        assertEquals(0, jm.addJob(again));
        assertEquals(3, jm.getAllJobs().size());
        assertEquals("Renamed", jm.getJobWithId(3).getName());
    }

    @Test
    public void jobOnlyNotesLeaveOutTaskNotesAndOtherJobs() {
        addJobTree(7);
        addJobTree(8);
        Job job = app.getJobManager().getJobWithId(7);

        List<Note> notes = app.getNoteManager().getNotesForJobOnly(job);
        assertEquals(1, notes.size());
        assertEquals("gate locked", notes.get(0).getMessage());
        assertEquals(2, app.getNoteManager().getNotesForJob(job).size());
    }

    /** The task list's delete mode: a user-made task goes with its notes, photos and files. */
    @Test
    public void deletingUnsyncedTaskRemovesItsNotesAndPhotos() {
        addJobTree(7);
        Job job = app.getJobManager().getJobWithId(7);
        Task fence = new Task(302, "Fence", job);
        app.getTaskManager().addTask(fence);
        addNote(job, fence, "posts rotten");
        String path = addPhoto(job, fence).getPath();

        assertEquals(1, app.getTaskManager().deleteTask(fence));

        assertNull(app.getTaskManager().getTaskWithId(fence.getId()));
        assertTrue(app.getNoteManager().getNotesForTask(fence).isEmpty());
        assertTrue(app.getPhotoManager().getPhotosForTask(fence).isEmpty());
        assertFalse(new File(path).exists());
        assertEquals(2, app.getTaskManager().getAllTasks().size());
        assertEquals(2, app.getNoteManager().getNotesForJob(job).size());
        assertEquals(2, app.getPhotoManager().getPhotosForJob(job).size());
        assertEquals(2, app.getPhotoNoteManager().getAllPhotoNotes().size());
    }
}
