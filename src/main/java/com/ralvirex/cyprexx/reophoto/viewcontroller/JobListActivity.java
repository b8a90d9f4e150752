/*
 * Lists every job known to the app, showing one status at a time (pending, accepted or complete)
 * as picked in a radio group, narrowed by a search box and sorted with JobComparator. LoadJobs
 * fetches the jobs on a background thread into masterJobs, then filterAndSortJobs refills
 * filteredJobs, which the adapter shows. Changing status by tap or horizontal fling, and typing in
 * the search box, both refilter in memory without reloading. Tapping a job either offers a sync
 * for a reassigned job or makes it the app's current job and opens JobHomeActivity.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.JobListAdapter;
import com.ralvirex.cyprexx.reophoto.model.Job;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.UploadService;
import com.ralvirex.cyprexx.util.data.JobComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JobListActivity extends TMActivity {

    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    /**
     * These are the same fling limits as in the gallery: more than 120 sideways, no more than 250
     * vertical drift, and a sideways speed above 200.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private RadioGroup rg;
    private JobListAdapter jla;
    private EditText et;
    /**
     * ACCEPTED is used only when getStatus finds no checked button.
     */
    private int currentStatus = TMApplication.ACCEPTED;
    private List<Job> masterJobs = new ArrayList<Job>();
    /**
     * filteredJobs is handed to JobListAdapter by reference, so it is cleared and refilled, never
     * reassigned.
     */
    private List<Job> filteredJobs = new ArrayList<Job>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jl_job_list);
        gestureDetector = new GestureDetector(new MyGestureDetector());

        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
    }

    @Override
    public void onStart(){
        super.onStart();
        // getStatus runs first so the adapter is created with the status that is actually checked.
        getStatus();

        // A new adapter is made on each start, bound to the same filteredJobs list.
        jla = new JobListAdapter(this, filteredJobs,currentStatus);
        ListView lv = (ListView) findViewById(R.id.jlList);
        lv.setEmptyView(findViewById(R.id.jlEmpty));
        lv.setOnTouchListener(gestureListener);
        et = (EditText) findViewById(R.id.searchBar);


        lv.setAdapter(jla);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                // The position indexes filteredJobs, the same list the adapter shows.
                final Job j = filteredJobs.get(position);
                // A reassigned job is not opened. Its dialog can start UploadService with the
                // loading animation, or be dismissed.
                if (j.isReAssigned()) {

                    new AlertDialog.Builder(JobListActivity.this)
                            .setTitle("Job Reassigned")
                            .setMessage("This Job needs to be synced and deleted. Would you like to do that now?")
                            .setPositiveButton("Sync and Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(JobListActivity.this, UploadService.class);
                                    startService(intent);
                                    startLoadAnim();
                                }
                            })
                            .setNegativeButton("Sync Later", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();

                } else {
                    getApp().setCurrentJob(j);
                    Intent i = new Intent(JobListActivity.this, JobHomeActivity.class);
                    // The "hasTasks" extra tells JobHomeActivity which layout to use.
                    if (getApp().jobHasTasks(j))
                        i.putExtra("hasTasks", true);
                    else
                        i.putExtra("hasTasks", false);

                    startActivity(i);
                }
            }
        });

        // Jobs reload on every start, so changes made in other screens appear.
        loadJobs();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The watcher is added here and removed in onPause, so typing refilters only while the
        // list is in the foreground, and the watcher is never registered twice.
        et.addTextChangedListener(textWatcher);
        // Back on the list, no job, task or photo stays selected.
        getApp().clearCurrentJob();
        getApp().clearCurrentTask();
        getApp().clearCurrentPhoto();
    }

    @Override
    public void onPause(){
        super.onPause();
        et.removeTextChangedListener(textWatcher);
    }

    /**
     * Keeps jobs whose status equals s. When the search text is non-empty, a job must also contain
     * it, ignoring case, in its name, city, address or zip. For example, "spring" matches a job in
     * "Springfield". Empty search text keeps every job with that status.
     */
    public void filterAndSortJobs(int s){
        filteredJobs.clear();
        String filterName = et.getText().toString().toLowerCase();

        for (Job j : masterJobs) {

            //first take status into account
            if (j.getStatus() == s) {
                if(filterName !=null){
                    if(!filterName.isEmpty()) {
                        if (j.getName().toLowerCase().contains(filterName) ||
                                j.getCity().toLowerCase().contains(filterName) ||
                                j.getAddress().toLowerCase().contains(filterName) ||
                                j.getZip().toLowerCase().contains(filterName))
                            filteredJobs.add(j);
                    }else{
                        filteredJobs.add(j);
                    }
                }else
                    filteredJobs.add(j);

            }
        }

        //then sort
        Collections.sort(filteredJobs, new JobComparator());
        // The adapter's notifyDataSetChanged overload is given the status along with the refresh.
        jla.notifyDataSetChanged(s);

    }

    public void loadJobs(){
        new LoadJobs().execute();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change refilters masterJobs in memory with the current status.
                filterAndSortJobs(currentStatus);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Wires the status listener and then syncs currentStatus with the button already checked.
     */
    public void getStatus(){
        rg = (RadioGroup) findViewById(R.id.statusSelect);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                switch (arg1) {
                    case R.id.pendingBtn:
                        // currentStatus is set before the search text is cleared, because clearing
                        // fires textWatcher, which filters with currentStatus; the explicit call
                        // below then filters again.
                        currentStatus = TMApplication.PENDING;
                        et.setText("");
                        filterAndSortJobs(currentStatus);
                        break;
                    case R.id.acceptedBtn:
                        currentStatus = TMApplication.ACCEPTED;
                        et.setText("");
                        filterAndSortJobs(currentStatus);
                        break;
                    case R.id.completedBtn:
                        currentStatus = TMApplication.COMPLETE;
                        et.setText("");
                        filterAndSortJobs(currentStatus);
                        break;
                    default:
                        break;
                }
            }
        });

        // If nothing is checked, the default case keeps the ACCEPTED initial value.
        switch ((rg.getCheckedRadioButtonId())) {
            case R.id.pendingBtn:
                currentStatus = TMApplication.PENDING;
                break;
            case R.id.acceptedBtn:
                currentStatus = TMApplication.ACCEPTED;
                break;
            case R.id.completedBtn:
                currentStatus = TMApplication.COMPLETE;
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the whole job list from the app.
     */
    public void reDisplayData(){
        loadJobs();
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // A leftward fling steps forward one status: pending to accepted, or accepted to
                // completed.
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    switch ((rg.getCheckedRadioButtonId())) {
                        case R.id.pendingBtn:
                            rg.check(R.id.acceptedBtn);

                            break;
                        case R.id.acceptedBtn:
                            rg.check(R.id.completedBtn);

                            break;
                        default:
                            break;
                    }



                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    switch ((rg.getCheckedRadioButtonId())) {
                        case R.id.acceptedBtn:
                            rg.check(R.id.pendingBtn);
                            break;

                        case R.id.completedBtn:
                            rg.check(R.id.acceptedBtn);
                            break;
                        default:
                            break;
                    }

                }
            } catch (Exception e) {
                // nothing
            }
            // Returning false leaves the touch unconsumed, so the list still scrolls and takes
            // item clicks.
            return false;
        }

    }

    /**
     * doInBackground replaces masterJobs off the UI thread; onPostExecute then filters on the UI
     * thread using the search text and status current at that moment.
     */
    public class LoadJobs extends AsyncTask<Void, Void, List<Job>> {

        @Override
        protected List<Job> doInBackground(Void... params) {

            List<Job> jobs = getApp().getAllJobs();
            masterJobs = jobs;
            return jobs;
        }

        @Override
        protected void onPostExecute(List<Job> result) {
            filterAndSortJobs(currentStatus);
        }

    }
}
