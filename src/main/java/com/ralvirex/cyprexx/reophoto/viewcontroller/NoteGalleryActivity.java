/*
 * Lists the current job's notes in an expandable list, with one group for the job itself and one
 * per related task, and keeps every group expanded. onStart leaves the screen when no job is
 * selected and relabels it for bid jobs. It then binds the adapter to a list field that the
 * LoadNotes task later refills. addGroups reruns that task; it is called after a note is saved and
 * from reDisplayData. Note creation goes through a dialog gated by the app's isLite check.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.NoteGalleryAdapter;
import com.ralvirex.cyprexx.reophoto.adapter.classes.ExpandListGroup;
import com.ralvirex.cyprexx.reophoto.model.Note;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.util.data.NoteComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NoteGalleryActivity extends TMActivity {

	private ExpandableListView lv;	
	private NoteGalleryAdapter nga;
	/**
	 * The adapter keeps this same list instance, so the list must be refilled in place rather than
	 * replaced for notifyDataSetChanged to show new groups.
	 */
	private ArrayList<ExpandListGroup> noteGroups = new ArrayList<ExpandListGroup>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ng_note_gallery);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if(this.getApp().getCurrentJob()==null){
			finish();
		}else{
			if (this.getApp().getCurrentJob().isBid()) {
				((ImageView) findViewById(R.id.ngAddNote))
						.setImageResource(R.drawable.bid_btn);
				((TextView) findViewById(R.id.ngNotes)).setText("Bid");

			}

			lv = (ExpandableListView) findViewById(R.id.ngList);
			lv.setGroupIndicator(this.getResources().getDrawable(android.R.color.transparent));		
			nga = new NoteGalleryAdapter(this,noteGroups);
			lv.setAdapter(nga);
			
			// Expands whatever groups the list already holds; on the first start the list is
			// empty, so nothing expands until LoadNotes finishes.
			for(int i = 0; i < nga.getGroupCount(); i++) {
		     lv.expandGroup(i);
			}
			addGroups();
		}
	}
	
	public void addGroups(){
		
		LoadNotes ln = new LoadNotes();
		ln.execute();
		
}
	
	public void addNote(View v){
		if(this.getApp().isLite()){
		    noteDialog();
		}else{
			showNoAccessDialog();	
		}
	}
	
	@Override
	public void takeNoteNav(View v){
		
		if(this.getApp().isLite()){
		
		   noteDialog();
		}else{
			  
	    showNoAccessDialog();	
		}
	}
	
	public void noteDialog(){
		final EditText input = new EditText(this);
		
		new AlertDialog.Builder(this)
        .setTitle("Create Note")
        .setMessage("Enter Note Message")
        .setView(input)
        
        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Note note = new Note(new Date(), input.getText().toString(), getApp().getCurrentJob());
            	// A blank message is dropped silently; only a non-empty note is stored, after
            	// which the groups are reloaded.
            	if (!note.getMessage().isEmpty()) {
            		getApp().getNoteManager().addNote(note);
            		addGroups();
            	}
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        }).create().show();      
	}
	
	@Override
	public void reDisplayData(){
		addGroups();
	}
	
	 private class LoadNotes extends AsyncTask<Void, Void, ArrayList<ExpandListGroup>> {

			@Override
			protected ArrayList<ExpandListGroup> doInBackground(Void... finished) {
				// This local list shadows the field, so the background thread never touches the
				// list the adapter is reading.
				ArrayList<ExpandListGroup> noteGroups = new ArrayList<ExpandListGroup>();        

				//List of job notes
				ExpandListGroup jobNotes = new ExpandListGroup();        
		    jobNotes.setName(getApp().getCurrentJob().getName());
		    jobNotes.setItems(new ArrayList<Note>(getApp().getNoteManager().getNotesForJobOnly(getApp().getCurrentJob())));
				Collections.sort(jobNotes.getItems(), new NoteComparator());
				noteGroups.add(jobNotes);
				
		    List<Task> ngTasks = getApp().getTaskManager().getTasksForJobOnly(getApp().getCurrentJob());
		    List<Task> secTasks = new ArrayList<Task>();
		    // Only one level of sub-tasks is gathered, and sub-tasks are appended after all
		    // top-level tasks: tasks A and B with sub-tasks A1 and B1 yield groups job, A, B, A1,
		    // B1.
		    for(Task t: ngTasks){
		    	secTasks.addAll(getApp().getTaskManager().getTasksForTask(t));
		    }
		    ngTasks.addAll(secTasks);
		    for (Task t : ngTasks) {
		    	ExpandListGroup group = new ExpandListGroup();
		    	group.setName(t.getName());
		    	group.setItems(new ArrayList<Note>(getApp().getNoteManager().getNotesForTask(t)));
		   			//for TaskGroups
		   			Collections.sort(group.getItems(), new NoteComparator());
		    	
		    	noteGroups.add(group);
		    }
				
	    return noteGroups;
		    
}

			@Override
			protected void onPostExecute(ArrayList<ExpandListGroup> result) {
				// Runs on the main thread. It swaps the contents of the shared list and then
				// expands every group, since newly added groups start collapsed.
				noteGroups.clear();
				noteGroups.addAll(result);
				nga.notifyDataSetChanged();
				
				for(int i = 0; i < nga.getGroupCount(); i++) {
		     	lv.expandGroup(i);
		    }
			}
		}

}
