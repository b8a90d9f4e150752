/*
 * Shows three fragments as swipeable pages in a pager, with a row of dot images under it that
 * marks which page is showing. onCreate builds the fragments and the adapter and sets totalPages,
 * which onStart then uses to build one dot per page. onStart runs on every return to the
 * foreground, so it clears the dot row, rebuilds it, and attaches a page-change listener that
 * repaints the dots by matching each child index to the selected page.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.fragment.CalcFragment;
import com.ralvirex.cyprexx.reophoto.fragment.CalendarFragment;
import com.ralvirex.cyprexx.reophoto.fragment.WeatherFragment;

public class WidgetActivity extends TMActivity {

    private ViewGroup vg;
    private ViewPager vp;
    private int totalPages;
    private int currentPage = 0;

    private GestureDetector gestureDetector;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    View.OnTouchListener gestureListener;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_frame);
        // The array is final so the anonymous adapter can capture it; getItem returns these same
        // instances for positions 0 to 2.
        final Fragment[] pages = {new WeatherFragment(), new CalcFragment(), new CalendarFragment()};
        // totalPages must be set here, before onStart, because both getCount and the dot loop read
        // it.
        totalPages = pages.length;
        ((ViewPager) findViewById(R.id.wf_pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) { return pages[position]; }

            @Override
            public int getCount() { return totalPages; }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        //initialize viewpager
        vg = (ViewGroup) findViewById(R.id.scroll_dots);
        // Clearing first keeps repeated starts from stacking dots; without it a second onStart
        // would show six dots instead of three.
        vg.removeAllViews();
        vp = (ViewPager) findViewById(R.id.wf_pager);

        //build the scroll dots on the widget screen
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, and the one params object is shared by every dot.
        lp.setMargins(10, 20, 10, 20);
        for(int i = 0; i < totalPages; i++) {
            // With currentPage at its initial 0, the first dot gets the selected image and the
            // others the default one.
            if(currentPage == i) {
                ImageView selDot = new ImageView(this);
                selDot.setImageResource(R.drawable.scroll_dot_select);
                selDot.setLayoutParams(lp);
                vg.addView(selDot);
            } else {
                ImageView defDot = new ImageView(this);
                defDot.setImageResource(R.drawable.scroll_dot_default);
                defDot.setLayoutParams(lp);
                vg.addView(defDot);
            }
        }

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Dots were added in page order, so child index equals page index; selecting
                // position 2 highlights the third dot and resets the other two.
                for(int i = 0; i < vg.getChildCount(); i++) {
                    ImageView iv = (ImageView) vg.getChildAt(i);
                    if(iv != null) {
                        if(position == i) {
                            iv.setImageResource(R.drawable.scroll_dot_select);
                        } else {
                            iv.setImageResource(R.drawable.scroll_dot_default);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }


    @Override
    public void loadAnimation() {

    }
}
