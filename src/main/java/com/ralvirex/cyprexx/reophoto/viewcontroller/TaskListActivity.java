/*
 * Shows the current job's tasks as one flat list in which each top-level task is followed by its
 * subtasks, and lets accepted jobs add tasks or delete tasks that have no server id. onStart
 * closes the screen when no job is current; otherwise it builds the list view around filteredTasks
 * and starts LoadTasks, which reads the tasks off the main thread and copies them into
 * filteredTasks in onPostExecute. The deletePressed flag switches a row tap between opening
 * DetailsActivity and asking to delete. hasUserCreated is set by each load and decides whether the
 * add/remove dialog offers delete, and each change made through the task manager is followed by
 * loadTasks.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.TaskListAdapter;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends TMActivity {

	private ListView lv;
	/**
	 * Replaced by each load with the job's top-level tasks only; the rows shown come from
	 * filteredTasks.
	 */
	private List<Task> masterTasks = new ArrayList<Task>();
	/**
	 * The one list instance every adapter here is built on; loads clear and refill it instead of
	 * replacing it, so the adapter keeps showing the current rows.
	 */
	private List<Task> filteredTasks = new ArrayList<Task>();
	private TaskListAdapter tla;
	private Task deletingTask;

	/**
	 * While true, a row tap starts a delete instead of opening details; it is cleared after a
	 * confirmed delete or by pressing the add/delete control again.
	 */
	private boolean deletePressed = false;
	/**
	 * Volatile because it is written on the LoadTasks worker thread and read on the main thread in
	 * addDeleteTask.
	 */
	private volatile boolean hasUserCreated;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.tl_task_list);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Without a current job, setUpUi and the load would have no job to read, so the screen
		// closes instead.
		if (getApp().getCurrentJob() == null) {
			finish();
		} else {
			setUpUi();

			loadTasks();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the selection each time the list comes back to the front, so a task or photo
		// chosen on a later screen does not stay current here.
		getApp().clearCurrentTask();
		getApp().clearCurrentPhoto();
	}

	public void setUpUi() {
		// Jobs not in ACCEPTED status get a read-only list: the add/delete control is hidden, and
		// below no click listener is attached.
		if (getApp().getCurrentJob().getStatus() != TMApplication.ACCEPTED) {
			findViewById(R.id.addDelete).setVisibility(View.GONE);
		}
		findViewById(R.id.thTaskName).setVisibility(View.GONE);
		findViewById(R.id.thDownArrow).setVisibility(View.GONE);
		lv = (ListView) findViewById(R.id.tlList); 
		// Shown instead of the list while the adapter has no rows, for example before the first
		// load finishes.
		lv.setEmptyView(findViewById(R.id.tlEmpty));
		tla = new TaskListAdapter(this, filteredTasks);
		lv.setAdapter(tla);

		if (getApp().getCurrentJob().getStatus() == TMApplication.ACCEPTED) {
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {

					if (deletePressed) {

						// Position i indexes filteredTasks, the list the adapter shows, so subtask
						// rows can be picked as well.
						deletingTask = filteredTasks.get(i);

						// Only tasks without a server id may be deleted; any other task gets an
						// information dialog and stays.
						if (deletingTask.getServerId() == TMApplication.NOSERVERID) {
							new AlertDialog.Builder(TaskListActivity.this)
									.setTitle(
											"Delete Task: "
													+ deletingTask.getName())
									.setMessage(
											"Are you sure? All photos and task progress will be deleted.")
									.setPositiveButton(
											"Delete Task",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

													getApp().getTaskManager()
															.deleteTask(
																	deletingTask);
													// Leaving delete mode before the reload means the
													// next tap opens details again.
													deletePressed = false;

													loadTasks();

												}
											})
									.setNegativeButton(
											"Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Do nothing.
												}
											}).create().show();
						} else {
							new AlertDialog.Builder(TaskListActivity.this)
									.setTitle("Cannot Delete Note")
									.setMessage(
											"Only unsynced tasks may be deleted")
									.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).create().show();

						}

					} else {
						// Makes the tapped row's task the application's current task, then opens
						// DetailsActivity.
						getApp().setCurrentTask(filteredTasks.get(i));
						Intent j = new Intent(TaskListActivity.this,
								DetailsActivity.class);
						startActivity(j);
					}
				}
			});
		}
	}

	public void loadTasks() {
		new LoadTasks().execute();
	}

	public void addTask() {

		// Built in code and used as the dialog's body; its text is read only when Save is pressed.
		final EditText input = new EditText(TaskListActivity.this);

		new AlertDialog.Builder(TaskListActivity.this)
				.setTitle("Create Task")
				.setMessage("Enter a name for the task").setView(input)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Task t;
						if (input.getText() != null) {
							// The new task gets ACCEPTED status under the current job; if the text
							// is null the name "Task" is used.
							t = new Task(TMApplication.ACCEPTED, input.getText()
									.toString(), getApp().getCurrentJob());
						} else {
							t = new Task(TMApplication.ACCEPTED, "Task", getApp()
									.getCurrentJob());
						}
						getApp().getTaskManager().addTask(t);
						// Reloads so the new task appears in the list.
						loadTasks();
					}

				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						}).create().show();

	}

	public void addDeleteTask(View v) {
		// Acts only when isLite() returns true; otherwise showNoAccessDialog is shown.
		if(getApp().isLite()){
        if(deletePressed){
        	deletePressed = false;
			// A press while in delete mode leaves it; a fresh adapter over the same list redraws
			// every row for the changed mode.
			tla = new TaskListAdapter(TaskListActivity.this, filteredTasks);
        	lv.setAdapter(tla);
        } else {
            final Dialog dialog = new Dialog(TaskListActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.add_remove_dialog);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            Button addBtn = (Button) dialog.findViewById(R.id.addTaskBtn);
            Button deleteBtn = (Button) dialog.findViewById(R.id.deleteTaskBtn);

            // hasUserCreated reflects the most recent finished load, so delete is offered only if
            // that load found a task without a server id.
            if (!hasUserCreated) {
                deleteBtn.setVisibility(View.GONE);
            }

            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTask();
                    dialog.dismiss();
                }
            });

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePressed = true;
                    tla = new TaskListAdapter(TaskListActivity.this, filteredTasks);
                    lv.setAdapter(tla);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
	}else{
		showNoAccessDialog();
	}}

	/**
	 * Exposes the delete mode to code outside this class.
	 */
	public boolean isDeletePressed() {
		return deletePressed;
	}

	public class LoadTasks extends AsyncTask<Void, Void, List<Task>> {
		@Override 
		protected List<Task> doInBackground(Void... v) {

			// Found afresh on each scan, so it reflects only the current job's tasks; the field
			// takes the result once the scan is done, so a dialog opened meanwhile sees the last one.
			boolean userCreated = false;

			// Top-level tasks come first; the subtasks of each are fetched separately and added in
			// the loop below.
			masterTasks = getApp().getTaskManager().getTasksForJobOnly(
					getApp().getCurrentJob());

			List<Task> finaltasks = new ArrayList<Task>();

			// each top-level task is followed by its subtasks
			for (Task t : masterTasks) {
				if (t.getServerId() == TMApplication.NOSERVERID) {
					userCreated = true;
				}
				finaltasks.add(t);
				for (Task subT : getApp().getTaskManager().getTasksForTask(t)) {
					finaltasks.add(subT);
				}
			}
			hasUserCreated = userCreated;
			return finaltasks;
		}

		@Override
		protected void onPostExecute(List<Task> tasks) {

			// Runs on the main thread, so changing the adapter's list and notifying it here is in
			// step with the UI.
			filteredTasks.clear();
			filteredTasks.addAll(tasks);
			tla.notifyDataSetChanged();
		}

		public void loadTestTasks() {

			Task t = null;

			for (int i = 0; i < 100; i++) {
				switch (i % 3) {
				case 0:
					t = new Task(TMApplication.ACCEPTED, "Task", getApp()
							.getCurrentJob());
					t.setServerId(i);
					getApp().getTaskManager().addTask(t);
				case 1:
					Task subT1 = new Task(TMApplication.ACCEPTED, "SubTask 2",
							getApp().getCurrentJob());
					subT1.setParentTask(t);
					getApp().getTaskManager().addTask(subT1);
				case 2:
					Task subT2 = new Task(TMApplication.ACCEPTED, "SubTask 1",
							getApp().getCurrentJob());
					subT2.setParentTask(t);
					getApp().getTaskManager().addTask(subT2);
				}
			}
		}

	}

	@Override
	public void reDisplayData() {
		loadTasks();
	}

	@Override
	public void setBackMenu() {
		// No current job or an accepted job gets the default back menu; any other job status gets
		// the pending menu layout.
		if (getApp().getCurrentJob() == null)
			super.setBackMenu();
		else if (getApp().getCurrentJob().getStatus() == TMApplication.ACCEPTED) {
			super.setBackMenu();
		} else {
			setBehindContentView(R.layout.jh_pending_menu);
		}
	}
}
