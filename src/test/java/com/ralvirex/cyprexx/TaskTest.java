/*
 * Exercises a job's task list through the shared screen helpers. openTasks logs in at a tier,
 * brings the JOB fixture onto the job list, opens it and goes to its tasks. rows() reads task
 * names from the list adapter, where a subtask appears as its own row right after its parent. The
 * tests cover completing and reopening a subtask, a task's notes, adding and deleting a local
 * task, and the tier and job status under which add/delete is offered.
 */
package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.reophoto.viewcontroller.DetailsActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TaskListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The task list and details, adding and deleting tasks. */
public class TaskTest extends UiTest {

    /**
     * An accepted job with two tasks: Mow, which has one subtask and one note, and Change locks.
     * The list shows three rows because the subtask gets a row between them.
     */
    private static final String JOB = "{title:'12 Oak Ave',status:'accepted',tasks:[{description:'Mow',"
            + "subtasks:[{description:'Front yard'}],notes:[{text:'Gate sticks'}]},{description:'Change locks'}]}";

    private ListView list() {
        return (ListView) front.get().findViewById(R.id.tlList);
    }

    /** The task names the list shows, top to bottom. */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Reads the adapter's items rather than row views, so it checks data order.
        for (int k = 0; k < list().getAdapter().getCount(); k++) names.add(((Task) list().getAdapter().getItem(k)).getName());
        return names;
    }

    /** Opens the job's task list from its home screen, logged in with the tier. */
    private void openTasks(String tier) {
        openJob(tier, JOB);
        click("view tasks");
        next(TaskListActivity.class);
    }

    /** Presses a button of the add/delete dialog. */
    private void addDelete(int button) {
        click("add / delete");
        // Clicks the button by id on the dialog that add / delete just opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** Tasks with their subtasks; a subtask is completed and reopened; a task shows its notes. */
    @Test
    public void tasksAndDetails() {
        openTasks("free");
        assertEquals(List.of("Mow", "Front yard", "Change locks"), rows());

        // Row 1 is the subtask Front yard; its details show the parent's name in the task header.
        pick(R.id.tlList, 1);
        next(DetailsActivity.class);
        assertEquals("Front yard", text(R.id.detStTxt));
        assertEquals("Mow", text(R.id.thTaskName));
        click("Mark as Complete");
        answer("Complete");
        next(TaskListActivity.class);
        // After completion the item reports complete, and a freshly built row view shows the check
        // mark.
        assertTrue(((Task) list().getAdapter().getItem(1)).isComplete());
        assertEquals(View.VISIBLE, list().getAdapter().getView(1, null, list()).findViewById(R.id.taskCheck).getVisibility());

        pick(R.id.tlList, 1);
        next(DetailsActivity.class);
        // Once the subtask is complete, the completion checkbox is hidden and the action reads
        // Mark as Incomplete. Reopening returns its status to ACCEPTED in the task manager.
        assertEquals(View.GONE, front.get().findViewById(R.id.detCompleteCheck).getVisibility());
        click("Mark as Incomplete");
        answer("Incomplete");
        next(TaskListActivity.class);
        assertEquals(TMApplication.ACCEPTED, app.getTaskManager().getTaskWithId(((Task) list().getAdapter().getItem(1)).getId()).getStatus());

        // For row 0, Mow, the subtask header is hidden and the notes list holds its single note.
        pick(R.id.tlList, 0);
        next(DetailsActivity.class);
        assertEquals(View.GONE, front.get().findViewById(R.id.detSubTaskHeader).getVisibility());
        ListView notes = (ListView) front.get().findViewById(R.id.detList);
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals("Gate sticks", ((TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.niTxt)).getText().toString());
    }

    /** A Lite rep adds a task; delete mode removes it but refuses a task from the server. */
    @Test
    public void addAndDeleteTask() {
        openTasks("standard");
        // At standard level the dialog opens; delete stays hidden while no unsynced task exists.
        click("add / delete");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("delete is offered only with an unsynced task", View.GONE, d.findViewById(R.id.deleteTaskBtn).getVisibility());
        d.findViewById(R.id.addTaskBtn).performClick();
        idle();
        typeInDialog("Paint");
        // The new task is appended last and carries no server id.
        answer("Save");
        assertEquals(List.of("Mow", "Front yard", "Change locks", "Paint"), rows());
        assertEquals(TMApplication.NOSERVERID, ((Task) list().getAdapter().getItem(3)).getServerId());

        // In delete mode, tapping row 0, a task from the server, is refused with a message.
        // Tapping row 3, the unsynced Paint, asks for confirmation and deletes it. The three tasks
        // left stored include the subtask.
        addDelete(R.id.deleteTaskBtn);
        pick(R.id.tlList, 0);
        assertEquals("Only unsynced tasks may be deleted", dialogMessage());
        answer("OK");
        pick(R.id.tlList, 3);
        assertEquals("Delete Task: Paint", dialogTitle());
        answer("Delete Task");
        assertEquals(List.of("Mow", "Front yard", "Change locks"), rows());
        assertEquals(3, app.getTaskManager().getAllTasks().size());
    }

    /** A free rep meets the upgrade dialog; a pending job's list has no add/delete control and opens no task. */
    @Test
    public void addDeleteNeedsLiteAndAcceptedJob() {
        openTasks("free");
        click("add / delete");
        // At free level, add / delete brings up the upgrade dialog titled Account Level instead.
        assertEquals("Account Level", dialogTitle());

        // The second job has no status in its JSON and is opened from the pending tab; its button
        // reads tasks rather than view tasks.
        openJob("standard", "{title:'9 Elm St',tasks:[{description:'Check'}]}", R.id.pendingBtn);
        click("tasks");
        next(TaskListActivity.class);
        assertEquals(View.GONE, front.get().findViewById(R.id.addDelete).getVisibility());
        pick(R.id.tlList, 0);
        // Tapping a task on the pending job starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
