/*
 * Lists jobs in rows whose controls depend on one status that applies to the whole list: pending,
 * accepted or complete. getView fills a new or reused row from its Job, turns overdue due dates
 * red, and sets the status icon and badge, a job-type icon and an alternating background. In the
 * pending state the row icon opens a dialog. After a connectivity check, the dialog accepts that
 * one job, or every job in the list, through network tasks. notifyDataSetChanged(int) changes the
 * status and redraws all rows together.
 */
package com.ralvirex.cyprexx.reophoto.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.AcceptJobTask;
import com.ralvirex.cyprexx.reophoto.task.AcceptMultipleJobsTask;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JobListActivity;
import com.ralvirex.cyprexx.util.FontHelper;
import com.ralvirex.cyprexx.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class JobListAdapter extends BaseAdapter {

	private List<Job> jobs;
	private JobListActivity context;
	/**
	 * Expected to be TMApplication.PENDING, ACCEPTED or COMPLETE. Any other value leaves the
	 * status controls as the row view last had them.
	 */
	private int status;
	/**
	 * Row backgrounds by position: even rows use colors[0] and odd rows use white.
	 */
	private int[] colors = new int[] {0xffeeeeee, Color.WHITE};
	
	
	public JobListAdapter(JobListActivity jobListActivity, List<Job> jobs, int status) {
		super();
		this.status=status;
		this.jobs = jobs;
		this.context = jobListActivity;
	}

	@Override
	public int getCount() {
		return jobs.size();
	}

	@Override
	public Object getItem(int position) {
		return jobs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
		                            (Context.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder holder;
		if(convertView == null){
			//Create row view
			convertView = inflater.inflate
                                    (R.layout.jl_list_item, parent, false);
			holder = new ViewHolder();
			//Retrieve references to views and
			//fill viewHolder for later use
			holder.jobName = (TextView)
			 convertView.findViewById(R.id.jlJobName);
			holder.addressLine1 = (TextView)
				 convertView.findViewById(R.id.jlAdrFirstLine);
			holder.addressExtra = (TextView)
					 convertView.findViewById(R.id.jlAddressExtra);
			holder.addressLine2 = (TextView) 
				 convertView.findViewById(R.id.jlAdrSecondLine);
			holder.dueDate = (TextView)
                    convertView.findViewById(R.id.jlCompleteDate);			
            holder.icon = (ImageView) convertView.findViewById(R.id.jlIcon);   
            holder.updateNum=(TextView) convertView.findViewById(R.id.jlJobUpdates);
            holder.litDueDate=(TextView) convertView.findViewById(R.id.jlDueDate);
            holder.grayCircle=(ImageView) convertView.findViewById(R.id.jlGrayCircle);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.jlTypeIcon);
            // Saves the layout's default due-date colors once per row view, so they can be
            // restored after an overdue job turned the text red.
            holder.dueDateColors = holder.dueDate.getTextColors();
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		FontHelper fh = FontHelper.getInstance(context);
		
		Job job = jobs.get(position);
		holder.jobName.setTypeface(fh.getRobotoBold());
		holder.addressLine1.setTypeface(fh.getRobotoRegular());
		holder.addressExtra.setTypeface(fh.getRobotoRegular());
		holder.addressLine2.setTypeface(fh.getRobotoRegular());
		holder.dueDate.setTypeface(fh.getRobotoRegular());
		holder.litDueDate.setTypeface(fh.getRobotoBold());
		
		holder.jobName.setText(job.getName());
		holder.addressLine1.setText(job.getAddress());
		holder.addressLine2.setText(job.getCity() + ", " +job.getState() + " " + job.getZip());
		// Abbreviated month, two-digit day and four-digit year, in the default locale; a new
		// formatter is made for each row.
		holder.dueDate.setText(new SimpleDateFormat("MMM dd, yyyy").format(job.getEndDate()));
		// Reset before the overdue checks, because a reused row may still show red from its
		// previous job.
		holder.dueDate.setTextColor(holder.dueDateColors);
		
		// The second address line is hidden when it is null or empty and shown only when it has
		// text.
		if(job.getAddress2()==null)
			holder.addressExtra.setVisibility(View.GONE);
		else if(job.getAddress2().isEmpty())
			holder.addressExtra.setVisibility(View.GONE);
		else{
			holder.addressExtra.setText(job.getAddress2());
			holder.addressExtra.setVisibility(View.VISIBLE);
		}
		
		
		switch (status) {
		case TMApplication.PENDING:
			holder.updateNum.setVisibility(View.GONE);
			holder.grayCircle.setVisibility(View.GONE);
			holder.icon.setImageResource(R.drawable.accept_job_btn);
			holder.icon.setVisibility(View.VISIBLE);
			// A job is overdue when the current time is at or past its end date, compared to the
			// millisecond.
			if(new Date().getTime()>=job.getEndDate().getTime())
				holder.dueDate.setTextColor(Color.parseColor("#FF0000"));
			
			
			// The listener is replaced on every bind and captures this row's job, so a reused
			// row's icon always acts on its current job.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
                    AlertDialog ad = new AlertDialog.Builder(context)
                                    .setTitle("Accept Job")
                                    .setMessage("Accept Job: " + job.getName() + "?")
                                           .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                            @Override
											public void onClick(DialogInterface dialog, int which) {
                                            	// Accepts only this job, and only with network;
                                            	// without network it shows a long toast and sends
                                            	// nothing.
                                            	if(Util.isNetworkAvailable(context)){
                                            		AcceptJobTask ajt = new AcceptJobTask(job, context);
	                                            	ajt.execute();
                                              }else{
                                            	  Toast
                                            	  .makeText(context, 
                                            	   "an internet connection is needed to accept jobs",
                                            	    Toast.LENGTH_LONG)
                                            	  .show();
                                              }
                                                    
                                         }
                                    })
                                    .setNeutralButton("Accept All", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                         DialogInterface dialog, int which) {
                                              if(Util.isNetworkAvailable(context)){
                                            	  // Accept All passes the whole jobs list, not just
                                            	  // this row, along with a new progress dialog.
                                            	  AcceptMultipleJobsTask amjt = new AcceptMultipleJobsTask
                                            			  (jobs, context, new ProgressDialog(context));
                                            	  amjt.execute();
                                            }else{
                                          	  Toast
                                        	    .makeText(context, 
                                        	     "an internet connection is needed to accept jobs",
                                        	      Toast.LENGTH_LONG).show();
                                           }
                                            
                                        }
                                   })
                                   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {						
                                       // Does nothing else; the AlertDialog closes itself when a
                                       // button is pressed.
                                       @Override
                                       public void onClick(DialogInterface dialog,
											               int which) {
                                   	      }
                                  })
                                   .create();
                      ad.show();		
					
				}
			});
			 
			
			break;
			
		case TMApplication.ACCEPTED:
			  // INVISIBLE rather than GONE keeps the icon's space in the row layout.
			  holder.icon.setVisibility(View.INVISIBLE);
			  
			  // The update badge and its circle show only for a positive update count.
			  if(job.getUpdates()>0){
				  holder.updateNum.setText(String.valueOf(job.getUpdates()));
				  holder.updateNum.setVisibility(View.VISIBLE);
				  holder.grayCircle.setVisibility(View.VISIBLE);
			  }else{
				  holder.updateNum.setVisibility(View.GONE);
				  holder.grayCircle.setVisibility(View.GONE);
			  }
			  if(new Date().getTime()>=job.getEndDate().getTime())
				  holder.dueDate.setTextColor(Color.parseColor("#FF0000"));
			 
			  break;
		case TMApplication.COMPLETE:
			holder.icon.setImageResource(R.drawable.menu_complete_ic);
			holder.icon.setVisibility(View.VISIBLE);
			// Clears the listener and clickability, so a row reused from the pending state no
			// longer opens the accept dialog.
			holder.icon.setOnClickListener(null);
			holder.icon.setClickable(false);
			break;
		}
		
		// Bid takes precedence over QC; otherwise a job that has not been returned gets the plain
		// job icon.
		if(job.isBid()){
			holder.typeIcon.setImageResource(R.drawable.bid_ic);
			holder.typeIcon.setVisibility(View.VISIBLE);
			
		}else if(job.isQC()){
			holder.typeIcon.setImageResource(R.drawable.qc_ic);
			holder.typeIcon.setVisibility(View.VISIBLE);
		}
		else if(!job.isReturned()){
			holder.typeIcon.setVisibility(View.VISIBLE);
			holder.typeIcon.setImageResource(R.drawable.job_ic);
		}
		
		
		// With two colors, position 4 gives 4 % 2 = 0 (colors[0]) and position 5 gives 1 (white).
		final int colorPos = position % colors.length;		
		convertView.setBackgroundColor(colors[colorPos]);
		
		return convertView;
	}
	
	

	/**
	 * Changes the status for every row, then redraws. Use this instead of the plain
	 * notifyDataSetChanged when the status changes.
	 */
	public void notifyDataSetChanged(int status) {
		this.status=status;
		super.notifyDataSetChanged();
	}



	private static class ViewHolder{
		TextView jobName;
		TextView addressLine1;
		TextView addressExtra;
		TextView addressLine2;
		TextView dueDate;
		ImageView icon;
		TextView updateNum;
		TextView litDueDate;
		ImageView typeIcon;
		ImageView grayCircle;
		ColorStateList dueDateColors;
	}

}
