/*
 * Binds a list of Task objects to rows inflated from tl_list_item for display in TaskListActivity.
 * Each row shows the task name and a check image that is visible only when the task is complete.
 * Child tasks, those with a parent, are indented and set in a medium weight, while top-level tasks
 * sit flush and bold. Rows alternate between two background colours. While the activity reports
 * delete mode, tasks still holding TMApplication.NOSERVERID are painted red instead.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.model.Task;
import com.ralvirex.cyprexx.reophoto.viewcontroller.TaskListActivity;
import com.ralvirex.cyprexx.util.FontHelper;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {
	private Context context;
	private List<Task> tasks;
	/**
	 * Row backgrounds in ARGB, picked by position parity: even rows get light grey and odd rows
	 * get white.
	 */
	private int[] colors = new int[] { 0xFFEEEEEE, 0xFFFFFFFF };
	/**
	 * The owning activity, asked on every getView whether delete mode is on.
	 */
	TaskListActivity tla;
	
	public TaskListAdapter(Context context, List<Task> tasks) {
		this.tasks = tasks;
		this.context = context;
		// The context must be a TaskListActivity, or this cast throws ClassCastException when the
		// adapter is built.
		this.tla = (TaskListActivity)context;
	}

	@Override
	public int getCount() {

		return tasks.size();
	}

	@Override
	public Object getItem(int position) {

		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id is just the position, so it names a different task whenever the list is reordered
		// or shrinks.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row keeps its old margins, typeface, visibility and background, so every
		// branch below sets each of them explicitly rather than relying on defaults.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.tl_list_item, parent, false);

		Task task = tasks.get(position);

		TextView taskName = (TextView) convertView.findViewById(R.id.taskName);
		ImageView status = (ImageView) convertView.findViewById(R.id.taskCheck);
		taskName.setText(task.getName());

		if(task.getParentTask() != null)
		{
			Log.d("Task Adapter", "This is " + task.getName() + ". I have a parent! his name is " + task.getParentTask().getName());
			// This cast holds only while taskName sits directly inside a RelativeLayout in
			// tl_list_item.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) taskName.getLayoutParams();
			// Indents child tasks by 30 pixels, since setMargins takes pixel values.
			params.setMargins(30, 0, 0, 0);
			taskName.setLayoutParams(params);
			taskName.setTypeface(FontHelper.getInstance(context).getRobotoMedium());
		}
		else{
			Log.d("Task Adapter", "This is " + task.getName() + ". I'm an orphan :-(");
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) taskName.getLayoutParams();
			// Resets the margin to zero so a recycled view that last showed a child task loses its
			// indent.
			params.setMargins(0, 0, 0, 0);
			taskName.setLayoutParams(params);
			taskName.setTypeface(FontHelper.getInstance(context).getRobotoBold());
		}
		if (!task.isComplete()) {
			status.setVisibility(View.INVISIBLE);
		} else {
			status.setVisibility(View.VISIBLE);
		}
		// With two colours, position 3 gives 3 % 2 = 1 (white) and position 4 gives 0 (grey).
		int colorPos = (position) % colors.length;
		convertView.setBackgroundColor(colors[colorPos]);
		
		// Runs after the stripe colour is set, so the translucent red overrides it only in delete
		// mode and the next rebind restores the stripe.
		if(tla.isDeletePressed() && task.getServerId() == TMApplication.NOSERVERID){
			convertView.setBackgroundColor(0xAAFF0000);
		}
		
		return convertView;
		
	}
}
