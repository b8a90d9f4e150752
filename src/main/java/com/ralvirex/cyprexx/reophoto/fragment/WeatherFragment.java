/*
 * Shows the current weather and a two-day forecast for the current job's zip code. onStart closes
 * the screen when no job is set and otherwise starts a background task. The task captures the
 * application object and starts the host's loading animation, then queries the weather service and
 * downloads three condition icons into its own fields on a worker thread. onPostExecute then
 * copies text and icons into the inflated layout, or shows a toast on failure, and stops the
 * animation.
 */
package com.ralvirex.cyprexx.reophoto.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.util.Util;
import com.ralvirex.cyprexx.util.weather.WeatherInfo;
import com.ralvirex.cyprexx.util.weather.YahooWeatherUtils;

public class WeatherFragment extends ReoFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.weather, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a current job there is no zip code to query, so the host screen is closed
        // instead.
        if (getApp().getCurrentJob() == null) {
            getActivity().finish();
        } else {
            // An AsyncTask instance runs only once, so each start creates a new task and fetches
            // again.
            new GrabWeatherTask().execute();
        }

    }

    public void loadAnimation() {

    }


    private class GrabWeatherTask extends AsyncTask<Void, Void, WeatherInfo> {

        /**
         * Icon bitmaps written in doInBackground and read in onPostExecute after it returns; each
         * is checked for null before use.
         */
        Bitmap tdy, frcst1, frcst2;

        /**
         * Taken while the fragment is attached, since the fetch may outlive the screen.
         */
        TMApplication app;

        @Override
        protected void onPreExecute() {
            app = getApp();
            // The animation started here is stopped in onPostExecute whenever an activity is still
            // attached.
            getWidgetActivity().startLoadAnim();
        }

        @Override
        protected WeatherInfo doInBackground(Void... params) {
            // With no network this falls through to return null, which onPostExecute reports with
            // a toast.
            if (Util.isNetworkAvailable(app)) {

                // retry when decoding the icons runs out of memory
                for (int i = 0; i < 5; i++) {

                    try {
                        YahooWeatherUtils yahooWeatherUtils = YahooWeatherUtils.getInstance();
                        WeatherInfo wInfo = yahooWeatherUtils.queryYahooWeather(app, app
                                .getCurrentJob().getZip());

                        if (wInfo != null) {
                            // Icons are downloaded only when a report came back; a null report is
                            // returned as it is.
                            tdy = Util.getBitmapFromURL(wInfo.getCurrentConditionIconURL());
                            frcst1 = Util.getBitmapFromURL(wInfo.getForecast1ConditionIconURL());
                            frcst2 = Util.getBitmapFromURL(wInfo.getForecast2ConditionIconURL());
                        }

                        // The first attempt that throws no OutOfMemoryError returns here, and a
                        // retry repeats the whole query. After five such errors the loop ends and
                        // null is returned. Other exceptions are not caught here.
                        return wInfo;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(WeatherInfo wInfo) {
            // The page or the screen went away during the fetch: there is nothing to show, and
            // only a screen still there has a spinner to stop.
            if (getView() == null) {
                if (getActivity() != null) getWidgetActivity().stopLoadAnim();
                return;
            }
            // Text fields are filled first, and the temperature values go through String.valueOf
            // before setText.
            if (wInfo != null) {
                ((TextView) getView().findViewById(R.id.wthrHmdtyNum))
                        .setText(wInfo.getAtmosphereHumidity());
                ((TextView) getView().findViewById(R.id.wthrTodayTmp))
                        .setText(String.valueOf(wInfo.getCurrentTempF()));
                ((TextView) getView().findViewById(R.id.wthrCity))
                        .setText(wInfo.getLocationCity());
                ((TextView) getView().findViewById(R.id.wthrFrcst1date))
                        .setText(wInfo.getForecast1Date());
                ((TextView) getView().findViewById(R.id.wthrFrcst1HiTmp))
                        .setText(String.valueOf(wInfo.getForecast1TempHighF()));
                ((TextView) getView().findViewById(R.id.wthrFrcst1LoTmp))
                        .setText(String.valueOf(wInfo.getForecast1TempLowF()));
                ((TextView) getView().findViewById(R.id.wthrFrcst2date))
                        .setText(wInfo.getForecast2Date());
                ((TextView) getView().findViewById(R.id.wthrFrcst2HiTmp))
                        .setText(String.valueOf(wInfo.getForecast2TempHighF()));
                ((TextView) getView().findViewById(R.id.wthrFrcst2LoTmp))
                        .setText(String.valueOf(wInfo.getForecast2TempLowF()));
                // An icon that did not load leaves the layout's image view as it was.
                if (tdy != null) {
                    ((ImageView) getView().findViewById(R.id.wthrTdyImg)).
                            setImageBitmap(tdy);
                }
                if (frcst1 != null) {
                    ((ImageView) getView().findViewById(R.id.wthrFrcst1Img)).
                            setImageBitmap(frcst1);
                }
                if (frcst2 != null) {
                    ((ImageView) getView().findViewById(R.id.wthrFrcst2Img)).
                            setImageBitmap(frcst2);
                }
            } else {
                // A null result comes from no network, a null report, or five out-of-memory
                // failures in a row.
                Toast.makeText(getActivity(), "problem connecting to the network", Toast.LENGTH_LONG).show();
            }
            // This is reached only while the view exists, so the activity is still attached.
            getWidgetActivity().stopLoadAnim();
        }
    }

}
