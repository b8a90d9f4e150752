package com.ralvirex.cyprexx;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ralvirex.cyprexx.reophoto.adapter.classes.ExpandListGroup;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.viewcontroller.DetailsActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobHomeActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.NoteGalleryActivity;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TaskListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Notes on the job and its tasks, and the notes gallery. */
public class NoteTest extends UiTest {

    private static final String JOB = "{title:'12 Oak Ave',status:'accepted',tasks:[{description:'Mow',"
            + "subtasks:[{description:'Front yard'}]},{description:'Change locks'}]}";

    /** Enters the text in the note dialog and saves it. */
    private void note(String text) {
        typeInDialog(text);
        answer("Save");
    }

    private void openDetailsOfFirstTask() {
        click("view tasks");
        next(TaskListActivity.class);
        pick(R.id.tlList, 0);
        next(DetailsActivity.class);
    }

    /** The gallery's groups as "name: notes...", top to bottom. */
    private List<String> groups() {
        ExpandableListAdapter a = ((ExpandableListView) front.get().findViewById(R.id.ngList)).getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder s = new StringBuilder(((ExpandListGroup) a.getGroup(g)).getName() + ":");
            for (int c = 0; c < a.getChildrenCount(g); c++) s.append(" ").append(((Note) a.getChild(g, c)).getMessage());
            out.add(s.toString());
        }
        return out;
    }

    /**
     * A Lite rep writes a job note from the menu (an empty one is refused), a task note on the
     * details screen and one in the gallery, which groups them by job, tasks, then subtasks.
     */
    @Test
    public void notes() {
        openJob("standard", JOB);
        click("take note");
        note("");
        assertEquals(0, app.getNoteManager().getAllNotes().size());
        click("take note");
        note("Neighbour has a key");
        assertEquals("note added to job: 12 Oak Ave", toast());

        openDetailsOfFirstTask();
        click(R.id.detAddNote);
        note("Two coats");
        assertEquals(1, ((ListView) front.get().findViewById(R.id.detList)).getAdapter().getCount());

        click("job overview");
        next(JobHomeActivity.class);
        click("notes");
        next(NoteGalleryActivity.class);
        click(R.id.ngAddNote);
        note("");
        click(R.id.ngAddNote);
        note("Side gate");
        assertEquals(List.of("12 Oak Ave: Neighbour has a key Side gate", "Mow: Two coats", "Change locks:", "Front yard:"), groups());
    }

    /** A free rep meets the upgrade dialog wherever a note is written. */
    @Test
    public void notesNeedLite() {
        openJob("free", JOB);
        click("take note");
        assertEquals("Account Level", dialogTitle());
        answer("Ok");
        openDetailsOfFirstTask();
        click(R.id.detAddNote);
        assertEquals("Account Level", dialogTitle());
        answer("Ok");
        show(NoteGalleryActivity.class, null);
        click(R.id.ngAddNote);
        assertEquals("Account Level", dialogTitle());
        assertEquals(0, app.getNoteManager().getAllNotes().size());
    }
}
