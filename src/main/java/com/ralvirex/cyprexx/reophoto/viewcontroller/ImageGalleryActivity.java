/*
 * Shows the photos of the app's current job, or of its current task, in a grid, one stage at a
 * time: before, during or after, as picked in a radio group. LoadPhotos reads the photos on a
 * background thread into masterPhotos and hands a pre-filtered list to the UI thread, which
 * refills filteredPhotos in place. Changing the checked button, by tap or by a horizontal fling,
 * refilters masterPhotos without reloading. Tapping a photo stores it as the app's current photo
 * and opens PhotoViewActivity. If the photo has neither a local file nor a server copy, it instead
 * offers to delete the record.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.adapter.GalleryImageAdapter;
import com.ralvirex.cyprexx.reophoto.model.Photo;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends TMActivity {

    /**
     * A fling changes stage only if it moves more than 120 sideways, drifts no more than 250
     * vertically and moves faster than 200 sideways; these are MotionEvent pixels and onFling
     * pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * gestureDetector only sees touches that gestureListener passes on, and that listener is
     * attached to the grid in onStart.
     */
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    private GridView gv;
    private RadioGroup rg;
    /**
     * masterPhotos holds every photo loaded for the job or task, across all stages; each
     * LoadPhotos run replaces it.
     */
    private List<Photo> masterPhotos= new ArrayList<Photo>();;
    /**
     * filteredPhotos is the same list object the GalleryImageAdapter shows, so it is only cleared
     * and refilled; assigning a new list here would leave the grid on the old one.
     */
    private List<Photo> filteredPhotos= new ArrayList<Photo>();;
    /**
     * currentStatus is the photo type constant of the checked stage and is compared with
     * Photo.getType; it stays 0 until getStatus finds a checked button.
     */
    private int currentStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ig_image_gallery);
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

        // Without a current job there is nothing to show, so the activity closes.
        if(getApp().getCurrentJob()==null){
            finish();
        }else {
            if (getApp().getCurrentJob().isBid() || getApp().getCurrentJob().isQC())
                findViewById(R.id.bdaRg).setVisibility(View.GONE);

            // getStatus must run before the adapter is built and before onResume starts
            // loadPhotos, so the first load filters by the stage that is actually checked.
            TextView subTaskName = (TextView) findViewById(R.id.igStTxt);
        /* Before During After */
            getStatus();
            // tTypeVis is passed to the adapter and becomes false only when there is no current
            // task.
            boolean tTypeVis = true;
            if (getApp().getCurrentTask() != null) {
                // A task with no parent has no subtask to name, so the subtask header, arrow and
                // name are hidden; a subtask shows its own name.
                if (getApp().getCurrentTask().getParentTask() == null) {
                    findViewById(R.id.igSubTaskHeader).setVisibility(View.GONE);
                    findViewById(R.id.igStDownArrow).setVisibility(View.GONE);
                    subTaskName.setVisibility(View.GONE);

                } else {
                    subTaskName.setText(getApp().getCurrentTask().getName());
                }
            } else {
                findViewById(R.id.igSubTaskHeader).setVisibility(View.GONE);
                findViewById(R.id.igStDownArrow).setVisibility(View.GONE);
                subTaskName.setVisibility(View.GONE);
                tTypeVis = false;
            }

            gv = (GridView) findViewById(R.id.gridView);
            gv.setAdapter(new GalleryImageAdapter(getApp(), this, filteredPhotos, tTypeVis));

            if (!(getApp().getCurrentJob().isQC() || getApp().getCurrentJob().isBid())) {
                gv.setOnTouchListener(gestureListener);
            }
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,
                                        View v, int position, long id) {

                    // The position indexes filteredPhotos, the same list the adapter draws from.
                    Photo p = filteredPhotos.get(position);

                    if (p.getPath() != null) {
                        File pFile = new File(p.getPath());
                        // The corrupt-file dialog appears only when the local file is gone and the
                        // photo never reached the server (server id equals NOSERVERID). A missing
                        // file on a photo that has a server id still opens the viewer.
                        if (!pFile.exists() && p.getServerId() == TMApplication.NOSERVERID) {
                            final Photo corruptPhoto = p;
                            new AlertDialog.Builder(ImageGalleryActivity.this)
                                    .setTitle("File Corrupt")
                                    .setMessage("This file is corrupt. Remove it from the database?")
                                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After the delete, reDisplayData reloads from the
                                            // photo manager so the removed photo leaves the grid.
                                            getApp().deletePhoto(corruptPhoto);
                                            reDisplayData();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).create().show();
                        } else {
                            Intent intent = new Intent(ImageGalleryActivity.this, PhotoViewActivity.class);
                            // The current photo must be set before the viewer starts; onResume
                            // clears it again when the user returns.
                            getApp().setCurrentPhoto(p);
                            startActivity(intent);
                        }
                    } else {
                        // A photo with no path skips the file check and opens the viewer directly.
                        Intent intent = new Intent(ImageGalleryActivity.this, PhotoViewActivity.class);
                        getApp().setCurrentPhoto(p);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Every return, for example from PhotoViewActivity, drops the selected photo and reloads,
        // so photos changed elsewhere show up.
        getApp().clearCurrentPhoto();
        loadPhotos();
    }

    /**
     * Rebuilds filteredPhotos from masterPhotos, keeping photos whose type equals s, then
     * refreshes the grid. For example, types [BEFORE, AFTER, BEFORE] with s = BEFORE keep two
     * photos; an empty masterPhotos gives an empty grid.
     */
    public void filterPhotos(int s){
        filteredPhotos.clear();
        for(Photo p: masterPhotos){
            if(p.getType()==s) {
                filteredPhotos.add(p);
            }
        }
        ((GalleryImageAdapter) gv.getAdapter()).notifyDataSetChanged();
    }

    public void loadPhotos(){
        // A new LoadPhotos is created on every call because an AsyncTask instance can run only
        // once.
        new LoadPhotos().execute();
    }

    /**
     * Wires the stage listener and then syncs currentStatus with the button already checked. If
     * nothing is checked (id -1), the default case leaves currentStatus unchanged.
     */
    public void getStatus(){
        rg = (RadioGroup) findViewById(R.id.bdaRg);
        // This listener fires for taps and for rg.check calls from MyGestureDetector, so both
        // paths refilter.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                switch (arg1) {
                    case R.id.beforeBtn:
                        currentStatus = TMApplication.BEFORE;
                        filterPhotos(currentStatus);
                        break;
                    case R.id.duringBtn:
                        currentStatus = TMApplication.DURING;
                        filterPhotos(currentStatus);
                        break;
                    case R.id.afterBtn:
                        currentStatus = TMApplication.AFTER;
                        filterPhotos(currentStatus);
                        break;
                    default:
                        break;
                }
            }
        });

        switch ((rg.getCheckedRadioButtonId())) {
            case R.id.beforeBtn:
                currentStatus = TMApplication.BEFORE;
                break;
            case R.id.duringBtn:
                currentStatus = TMApplication.DURING;
                break;
            case R.id.afterBtn:
                currentStatus = TMApplication.AFTER;
                break;
            default:
                break;
        }

    }

    public void reDisplayData(){
        loadPhotos();
    }


    /**
     * doInBackground runs off the UI thread; onPostExecute runs on it, so only onPostExecute
     * touches filteredPhotos and the adapter.
     */
    public class LoadPhotos extends AsyncTask<Void, Void, List<Photo>> {

        @Override
        protected List<Photo> doInBackground(Void... params) {
            // With no current task, all photos of the job are loaded. Otherwise only the task's
            // photos are loaded. The list is replaced, not cleared, as the UI thread may be
            // filtering the old one meanwhile.
            if(getApp().getCurrentTask()==null)
                masterPhotos= getApp().getPhotoManager().getPhotosForJob(getApp().getCurrentJob());
            else
                masterPhotos = getApp().getPhotoManager().getPhotosForTask(getApp().getCurrentTask());

            // The filtered result goes into a fresh list so the background thread never writes to
            // filteredPhotos, which the adapter reads on the UI thread.
            List<Photo> photos = new ArrayList<Photo>();

            for (Photo p : masterPhotos) {
                if (p.getType() == currentStatus) {
                    photos.add(p);
                }
            }

            return photos;
        }

        @Override
        protected void onPostExecute(List<Photo> result) {
            // The shared list is refilled rather than replaced, because the adapter holds a
            // reference to it.
            filteredPhotos.clear();
            filteredPhotos.addAll(result);
            ((GalleryImageAdapter) gv.getAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * Maps horizontal flings on the grid to stage changes through the radio group, whose listener
     * then does the filtering.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception while reading the events or the radio group is swallowed, and the
            // fling is ignored.
            try {
                // Mostly vertical gestures, such as scrolling the grid, are ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // A leftward fling moves one stage forward: before to during, or during to
                    // after. Nothing happens on after.
                    switch (rg.getCheckedRadioButtonId()) {
                        case R.id.beforeBtn:
                            rg.check(R.id.duringBtn);

                            break;
                        case R.id.duringBtn:
                            rg.check(R.id.afterBtn);

                            break;
                        default:
                            break;
                    }


                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // A rightward fling moves one stage back: during to before, or after to
                    // during. Nothing happens on before.
                    switch (rg.getCheckedRadioButtonId()) {
                        case R.id.duringBtn:
                            rg.check(R.id.beforeBtn);
                            break;

                        case R.id.afterBtn:
                            rg.check(R.id.duringBtn);
                            break;
                        default:
                            break;
                    }

                }
            } catch (Exception e) {
                // nothing
            }
            // Returning false leaves the touch unconsumed by gestureListener, so the grid still
            // scrolls and handles item clicks.
            return false;
        }

    }
}
