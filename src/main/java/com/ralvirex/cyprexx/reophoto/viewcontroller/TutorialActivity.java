/*
 * Runs a four-page tutorial held in a ViewFlipper, moved by next and previous buttons, horizontal
 * swipes and the back key, and it ends by opening JobListActivity. pageNumber tracks the page
 * shown, counted from 1, and each page move derives the page label, the next-button text, the two
 * video links and the previous arrow from it. Swipes reach the page methods through a
 * GestureDetector attached to the flipper. Back on the first page is left to the platform default.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.util.FontHelper;

public class TutorialActivity extends Activity {

    private ViewFlipper vf;
    /**
     * Counted from 1; after the last page it can reach 5 when the tutorial hands off to
     * JobListActivity.
     */
    private int pageNumber = 1;
    View.OnTouchListener gestureListener;
    private GestureDetector gestureDetector;
    /**
     * Swipe thresholds: distances are in pixels along the MotionEvent coordinates, and velocity is
     * in pixels per second as onFling reports it.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        vf = (ViewFlipper)findViewById(R.id.tutMainDisplay);
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the flipper goes to the detector; its result tells the view
                // whether the touch was used.
                return gestureDetector.onTouchEvent(event);
            }
        };
        
        vf.setOnTouchListener(gestureListener);
        
         
        findViewById(R.id.tutYoutube2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video channel in whatever app handles ACTION_VIEW for the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/channel/EXAMPLE_CHANNEL"));
                startActivity(browserIntent);
            }
        });
        applyCustomFont();
    }

    public void nextPage(View v) {
        // Example: on page 3 the count becomes 4, the next child shows, the label reads "4 of 4",
        // and below the next text becomes "get started" and the links appear. On page 4 the count
        // becomes 5, which starts JobListActivity with FLAG_ACTIVITY_CLEAR_TOP, clearing any
        // activities above an existing JobListActivity in the task.
        pageNumber++;
        if(pageNumber > 4) {
            Intent i = new Intent(TutorialActivity.this, JobListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        } else {
            ((TextView)findViewById(R.id.tutPageTxt)).setText(String.valueOf(pageNumber) + " of 4");
            vf.showNext();
        }
        if(pageNumber == 4) {
            ((TextView)findViewById(R.id.tutNextTxt)).setText("get started");
            findViewById(R.id.tutYoutube1).setVisibility(View.VISIBLE);
            findViewById(R.id.tutYoutube2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tutYoutube1).setVisibility(View.GONE);
            findViewById(R.id.tutYoutube2).setVisibility(View.GONE);
        }
        
        // The previous arrow and its text are hidden only on the first page.
        if(pageNumber > 1) {
        	findViewById(R.id.tutPreviousArrow).setVisibility(View.VISIBLE);
        	findViewById(R.id.tutPreviousTxt).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.tutPreviousArrow).setVisibility(View.GONE);
        	findViewById(R.id.tutPreviousTxt).setVisibility(View.GONE);
        }
    }

    public void previousPage(View v) {
        // On the first page nothing moves; the rest still refreshes the links and the arrow.
        if(pageNumber != 1) {
            // Leaving page 4 puts the next text back to "next" before stepping back.
            if(pageNumber == 4) {
                ((TextView)findViewById(R.id.tutNextTxt)).setText("next");
            }
            vf.showPrevious();
            pageNumber--;
            ((TextView)findViewById(R.id.tutPageTxt)).setText(String.valueOf(pageNumber) + " of 4");
        }
        if(pageNumber == 4) {
            ((TextView)findViewById(R.id.tutNextTxt)).setText("get started");
            findViewById(R.id.tutYoutube1).setVisibility(View.VISIBLE);
            findViewById(R.id.tutYoutube2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tutYoutube1).setVisibility(View.GONE);
            findViewById(R.id.tutYoutube2).setVisibility(View.GONE);
        }
        
        if(pageNumber > 1) {
        	findViewById(R.id.tutPreviousArrow).setVisibility(View.VISIBLE);
        	findViewById(R.id.tutPreviousTxt).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.tutPreviousArrow).setVisibility(View.GONE);
        	findViewById(R.id.tutPreviousTxt).setVisibility(View.GONE);
        }
        
    }
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True when back is used as a page step; otherwise whatever the default handling returns.
        boolean consumed = true;
    	if(keyCode == KeyEvent.KEYCODE_BACK){
            if(pageNumber != 1) {
                // The same step as the previous arrow, with its refresh of the links and arrow.
                previousPage(null);
            } else {
                consumed = super.onKeyDown(keyCode, event);
            }
    	} else {
            consumed = super.onKeyDown(keyCode, event);
    	}
    	return consumed;
    } 
    
	private void applyCustomFont() {
		// Fonts come from the shared FontHelper instance for this context.
		FontHelper fh = FontHelper.getInstance(this);
		
		((TextView)findViewById(R.id.tutNextTxt)).setTypeface(fh.getRobotoMedium());
		((TextView)findViewById(R.id.tutGetStartedTxt)).setTypeface(fh.getRobotoBold());
		((TextView)findViewById(R.id.tutPageTxt)).setTypeface(fh.getRobotoMedium());
	}
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here claims the gesture; otherwise the detector would not go on to
            // report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
           float velocityY) {

          // Any exception thrown while reading the events is dropped, so that swipe leaves the
          // page unchanged.
          try {
             // Too much vertical travel rejects the swipe: from y 100 to y 400 is 300, above 250.
             if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;

             // Example: x from 500 to 300 is 200, above 120; with a speed over 200 that counts as
             // a swipe to the next page.
             if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                   && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Right to left
            	 nextPage(null);
             }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                   && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Left to right
            	 previousPage(null);
             }

          } catch (Exception e) {
             // nothing
          }

          // Always false, so the fling is never reported as consumed.
          return false;
       }
    }
}
