/*
 * Shows the details of the app's current job and offers its actions. onCreate picks one of three
 * layouts from the job status and the "hasTasks" extra, and setUpUi fills whichever layout was
 * chosen. Some views exist only in some layouts, so the accept button and the notes button are
 * null-checked. Leaving with the back key clears the app's current job, task and photo.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.AcceptJobTask;
import com.ralvirex.cyprexx.util.FontHelper;

import java.text.SimpleDateFormat;

public class JobHomeActivity extends TMActivity {

    /**
     * job is the current job as read in onCreate; setUpUi, acceptJob and markAsIncomplete all read
     * this field.
     */
    Job job;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getApp().getCurrentJob()==null){
            finish();
        }else {
            job = getApp().getCurrentJob();

            // Pending and complete jobs share one layout. Any other status picks a layout from the
            // "hasTasks" extra, which counts as true when the extra is absent.
            if (job.getStatus() == TMApplication.PENDING || job.getStatus() == TMApplication.COMPLETE) {
                setContentView(R.layout.jh_pending_home);
            }else {
                if(!getIntent().getBooleanExtra("hasTasks", true))
                    setContentView(R.layout.jh_no_tasks);
                else
                    setContentView(R.layout.jh_job_home);
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // setUpUi runs on every start, so the fields are refilled from job each time the activity
        // comes back into view.
        setUpUi();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Returning here from tasks, notes or the gallery drops the task and photo picked there
        // but keeps the job.
        getApp().clearCurrentTask();
        getApp().clearCurrentPhoto();
    }

    public void setUpUi(){
        TextView jobName   = (TextView) findViewById(R.id.jhJobName);
        TextView jobAddress = (TextView) findViewById(R.id.jhJobAddress);
        TextView jobAddress2 = (TextView) findViewById(R.id.jhJobAddress2);
        TextView jobAddress3 = (TextView) findViewById(R.id.jhJobAddress3);
        TextView jobDate = (TextView) findViewById(R.id.jhJobDate);
        TextView contractorNotes = (TextView) findViewById(R.id.jhContractorNotes);

        Button button = (Button) findViewById(R.id.acceptJobBtn);

        jobName.setText(job.getName());
        jobAddress.setText(job.getAddress());
        // For example, city "Springfield", state "IL" and zip "62701" give "Springfield, IL
        // 62701".
        jobAddress3.setText(job.getCity()+", "+job.getState()+" "+job.getZip());
        // The end date shows as a month abbreviation, a two-digit day and a four-digit year, in
        // the default locale.
        jobDate.setText(new SimpleDateFormat("MMM dd, yyyy").format(job.getEndDate()));
        // A null and an empty second address line are both hidden.
        if(job.getAddress2()==null)
            jobAddress2.setVisibility(View.GONE);
        else if(job.getAddress2().isEmpty())
            jobAddress2.setVisibility(View.GONE);
        else
            jobAddress2.setText(job.getAddress2());

        if(job.getContractorNote()==null)
            contractorNotes.setVisibility(View.GONE);
        else if(job.getContractorNote().isEmpty())
            contractorNotes.setVisibility(View.GONE);
        else
            contractorNotes.setText(job.getContractorNote());




        // Only some layouts have acceptJobBtn, so button is null in the others.
        if(button!=null && job.getStatus()==TMApplication.COMPLETE){
            button.setText("mark job as incomplete");
        }

        // Bid jobs relabel their controls. An accepted bid renames the notes, gallery and complete
        // labels, and only jhNotesBtn is checked for presence. Any other bid status relabels the
        // accept button.
        if(job.isBid()) {
            if (job.getStatus() == TMApplication.ACCEPTED) {
                if (findViewById(R.id.jhNotesBtn) != null)
                    ((Button) findViewById(R.id.jhNotesBtn)).setText("bid notes");

                ((Button) findViewById(R.id.jhGalleryBtn)).setText("bid photo albums");
                ((TextView) findViewById(R.id.completeTxt)).setText("complete bid");
            } else if (button != null) {
                if(job.getStatus() == TMApplication.COMPLETE){
                    button.setText("mark bid as incomplete");
                }else
                    button.setText("accept bid");
            }

        }

        FontHelper fh = FontHelper.getInstance(this);
        ((TextView) findViewById(R.id.textView3)).setTypeface(fh.getRobotoBold());
        ((TextView) findViewById(R.id.textView5)).setTypeface(fh.getRobotoBold());
        ((TextView) findViewById(R.id.textView7)).setTypeface(fh.getRobotoBold());
        ((TextView) findViewById(R.id.textView9)).setTypeface(fh.getRobotoBold());
    }

    /**
     * Opens the task list for the current job; the clicked View is not used.
     */
    public void toTasks(View v){
        Intent i = new Intent(JobHomeActivity.this, TaskListActivity.class);
        startActivity(i);

    }

    /**
     * The back key clears all three app selections before the default handling; every other key
     * goes straight to the default.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK) {

            getApp().clearCurrentJob();
            getApp().clearCurrentTask();
            getApp().clearCurrentPhoto();
            return super.onKeyDown(keyCode, event);
        }else
            return super.onKeyDown(keyCode, event);
    }


    /**
     * Opens the note gallery for the current job.
     */
    public void toNoteGallery(View v){
        Intent i = new Intent(JobHomeActivity.this, NoteGalleryActivity.class);
        startActivity(i);

    }

    /**
     * A job in any status other than ACCEPTED gets the pending side menu; an accepted job, or no
     * current job at all, uses the inherited menu.
     */
    @Override
    public void setBackMenu(){
        if(getApp().getCurrentJob()!=null){
            if(getApp().getCurrentJob().getStatus()!=TMApplication.ACCEPTED){
                setBehindContentView(R.layout.jh_pending_menu);
            }else
                super.setBackMenu();
        }else
            super.setBackMenu();
    }


    /**
     * A pending job is accepted through AcceptJobTask, and a complete job asks for confirmation
     * before reopening. An accepted job does nothing here.
     */
    public void acceptJob(View v){
        if(job.getStatus()==TMApplication.PENDING) {
            new AcceptJobTask(getApp().getCurrentJob(),JobHomeActivity.this).execute();
        }else if(job.getStatus() == TMApplication.COMPLETE){
            markAsIncomplete();
        }
    }

    public void markAsIncomplete(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Mark as Incomplete");
        if(job.isBid())
            adb.setMessage("Are you sure you want to mark this bid as incomplete?");
        else
            adb.setMessage("Are you sure you want to mark this job as incomplete?");

        adb.setPositiveButton("Incomplete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The job is set back to ACCEPTED, saved through the job manager, and the user is
                // sent to the job list.
                Job j = getApp().getCurrentJob();
                j.setStatus(TMApplication.ACCEPTED);
                getApp().getJobManager().updateJob(j);
                Intent i = new Intent(JobHomeActivity.this, JobListActivity.class);
                startActivity(i);

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();

    }
}
