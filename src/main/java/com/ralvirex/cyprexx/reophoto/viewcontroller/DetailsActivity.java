/*
 * Shows one task of the current job, either a top-level task or a subtask, with its notes, and
 * lets the user toggle completion and add notes. onStart reads the current task and job from the
 * app object and closes the screen if either is missing. Otherwise it shapes the header for task
 * or subtask and binds the notes list. The notes list is one ArrayList shared with the adapter,
 * which LoadNotes refills in place on the UI thread. Pressing back moves the app's current task up
 * to its parent, or clears it at the top level.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.NoteAdapter;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.util.FontHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DetailsActivity extends TMActivity {
    ListView lv;
    Task task;
    /**
     * Handed to NoteAdapter once; LoadNotes clears and refills this same instance, so reassigning
     * it would leave the adapter showing the old list.
     */
    List<Note> taskNotes = new ArrayList<Note>();

    FontHelper fh;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details);

        fh = FontHelper.getInstance(this);
    }

    @Override
    public void onStart(){
        super.onStart();

        // Both a task and a job must be set; if either is missing there is nothing to show, so the
        // activity finishes without building the UI.
        if(this.getApp().getCurrentTask() != null && this.getApp().getCurrentJob() != null){
            task = this.getApp().getCurrentTask();

            // A task without a parent is top-level; one with a parent is a subtask.
            if(task.getParentTask() == null)
                loadTaskUi();
            else
                loadSubTaskUi();

            setUpListView();
        }
        else
            finish();

    }

    /**
     * Top-level tasks hide the subtask label, arrow and header. For a completed task the button
     * text offers to mark it incomplete and the check icon is hidden; otherwise the layout's
     * defaults stay.
     */
    private void loadTaskUi(){
        findViewById(R.id.detStTxt).setVisibility(View.GONE);
        findViewById(R.id.detStDownArrow).setVisibility(View.GONE);
        findViewById(R.id.detSubTaskHeader).setVisibility(View.GONE);

        //set mark as complete or not
        if(task.isComplete()){
            ((TextView)findViewById(R.id.detCompleteTxt)).setText("Mark as Incomplete");
            findViewById(R.id.detCompleteCheck).setVisibility(View.GONE);
        }
    }

    /**
     * Puts the subtask's name in the subtask label, then applies the same completed-state switch
     * as loadTaskUi.
     */
    private void loadSubTaskUi(){
        ((TextView)findViewById(R.id.detStTxt)).setText(task.getName());

        if(task.isComplete()){
            ((TextView)findViewById(R.id.detCompleteTxt)).setText("Mark as Incomplete");
            findViewById(R.id.detCompleteCheck).setVisibility(View.GONE);
        }

    }

    private void setUpListView(){
        // setup listview for notes
        lv = (ListView)findViewById(R.id.detList);
        // The adapter is built over taskNotes while it is still empty; the LoadNotes started next
        // fills it.
        lv.setAdapter(new NoteAdapter(this.getApp(), this, taskNotes));

        new LoadNotes().execute();

        // Bid jobs get bid icons and a "Bid" title, but the same notes are loaded.
        if(this.task.getJob().isBid()){
            ((ImageView)findViewById(R.id.detPencil)).setImageResource(R.drawable.bid_ic);
            ((ImageButton)findViewById(R.id.detAddNote)).setImageResource(R.drawable.bid_btn);
            ((TextView)findViewById(R.id.detNotes)).setText("Bid");
        }

    }


    /**
     * Shows a confirm dialog chosen by the current state: an incomplete task is set to COMPLETE, a
     * complete one back to ACCEPTED. In both cases the status is set on the in-memory task, saved
     * through the task manager, and the task list is opened. Cancel changes nothing.
     */
    public void completeTaskBtn(View v){

        //if not complete
        if(!task.isComplete()){
            new AlertDialog.Builder(this)
                    .setTitle("Complete Task")
                    .setMessage("Complete " + task.getName() + "?")
                    .setPositiveButton("Complete", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {

                            task.setStatus(TMApplication.COMPLETE);
                            getApp().getTaskManager().updateTask(task);

                            Intent intent = new Intent(DetailsActivity.this, TaskListActivity.class);
                            DetailsActivity.this.startActivity(intent);

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {

                        }

                    }).create().show();


        }
        //if already complete
        else{
            // mark as incomplete via alert
            new AlertDialog.Builder(this)
                    .setTitle("Task Incomplete")
                    .setMessage("Mark " + task.getName() + " as incomplete?")
                    .setPositiveButton("Incomplete", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {

                            task.setStatus(TMApplication.ACCEPTED);
                            getApp().getTaskManager().updateTask(task);

                            Intent intent = new Intent(DetailsActivity.this, TaskListActivity.class);
                            DetailsActivity.this.startActivity(intent);

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {

                        }

                    }).create().show();
        }

    }




    /**
     * Back first moves the app's current task up one level, so the previous screen sees the
     * parent, or no current task when this one was top-level. Every other key goes straight to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(task.getParentTask() != null)
                getApp().setCurrentTask(task.getParentTask());
            else
                getApp().clearCurrentTask();

            ret = super.onKeyDown(keyCode, event);
        }

        else
            ret = super.onKeyDown(keyCode, event);


        return ret;
    }

    /**
     * When isLite() is true, prompts for text and saves a note dated now, tied to the current job
     * and this task, then reloads the list; otherwise shows the no-access dialog. Empty text is
     * still saved as a note.
     */
    public void addNote(View v){

        if(this.getApp().isLite()){
            final EditText input = new EditText(this);

            new AlertDialog.Builder(this)
                    .setTitle("Create Note")
                    .setMessage("Enter Note Message")
                    .setView(input)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {

                            Note n = new Note(new Date(), input.getText().toString(), getApp().getCurrentJob());
                            n.setTask(task);
                            getApp().getNoteManager().addNote(n);
                            reDisplayData();

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {

                        }

                    }).create().show();
        }

        // if its in the pro version then show this alert
        else{
            this.showNoAccessDialog();

        }




    }

    public void reDisplayData(){
        new LoadNotes().execute();
    }

    /**
     * Reads the task's notes from the note manager off the UI thread, then copies them into
     * taskNotes and notifies the adapter on the UI thread, where the adapter reads that list.
     */
    private class LoadNotes extends AsyncTask<Void, Void, List<Note>> {

        @Override
        protected List<Note> doInBackground(Void... arg0) {
            return getApp().getNoteManager().getNotesForTask(task);
        }

        @Override
        protected void onPostExecute(List<Note> result) {
            taskNotes.clear();
            taskNotes.addAll(result);
            ((NoteAdapter)lv.getAdapter()).notifyDataSetChanged();
        }
    }

}
