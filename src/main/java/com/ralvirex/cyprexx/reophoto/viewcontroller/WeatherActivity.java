/*
 * Shows current conditions and a two-day forecast for the current job's zip code. onStart closes
 * the screen when no job is current; otherwise it starts GrabWeatherTask. That task starts the
 * loading animation, then in the background checks the network, builds the icon table and queries
 * the weather service. Back on the main thread it fills the text and image views, or shows a
 * toast, and stops the animation. getWeatherIcon turns the condition codes in WeatherInfo into
 * drawables through weatherIcons.
 */
package com.ralvirex.cyprexx.reophoto.viewcontroller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.util.Util;
import com.ralvirex.cyprexx.util.weather.WeatherInfo;
import com.ralvirex.cyprexx.util.weather.YahooWeatherUtils;

public class WeatherActivity extends TMActivity {

    /**
     * Built by setWeatherIcons inside the background task and null until then, which onPostExecute
     * checks before setting images.
     */
    int [] weatherIcons;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);		
		setContentView(R.layout.weather);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		if(getApp().getCurrentJob() == null) {
			finish();
		} else {
			// A new task runs on every start, so coming back to the screen fetches the weather
			// again.
			new GrabWeatherTask().execute();
		}
	}
	
	
	
	private class GrabWeatherTask extends AsyncTask<Void, Void, WeatherInfo> {

		
		@Override
		protected void onPreExecute() {
			startLoadAnim();
		}
		
		@Override
		protected WeatherInfo doInBackground(Void... v) {
			// Without a network connection nothing is queried and null is returned, which leads to
			// the toast.
			if(Util.isNetworkAvailable(WeatherActivity.this)) {
			    // Counts failed attempts; after five OutOfMemoryErrors the loop ends and null is
			    // returned. Only that error is caught here.
			    int i = 0;
				setWeatherIcons();
				// retry a few times if the query runs out of memory
				while(i < 5) {
					try{
						YahooWeatherUtils yahooWeatherUtils = YahooWeatherUtils.getInstance();
						return yahooWeatherUtils.queryYahooWeather(getApp(), getApp().getCurrentJob().getZip());					
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
                        i++;
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(WeatherInfo weather) {
			// Null covers both the no-network case and the case where every attempt ran out of
			// memory.
			if(weather != null) {
				((TextView) findViewById(R.id.wthrHmdtyNum)).setText(weather.getAtmosphereHumidity());
				((TextView) findViewById(R.id.wthrTodayTmp)).setText(String.valueOf(weather.getCurrentTempF()));
				((TextView) findViewById(R.id.wthrCity)).setText(weather.getLocationCity());
	
				((TextView) findViewById(R.id.wthrFrcst1date)).setText(weather.getForecast1Date());
				((TextView) findViewById(R.id.wthrFrcst1HiTmp)).setText(String.valueOf(weather.getForecast1TempHighF()));
				((TextView) findViewById(R.id.wthrFrcst1LoTmp)).setText(String.valueOf(weather.getForecast1TempLowF()));
	
				((TextView) findViewById(R.id.wthrFrcst2date)).setText(weather.getForecast2Date());
				((TextView) findViewById(R.id.wthrFrcst2HiTmp)).setText(String.valueOf(weather.getForecast2TempHighF()));
				((TextView) findViewById(R.id.wthrFrcst2LoTmp)).setText(String.valueOf(weather.getForecast2TempLowF()));
	
				// The table is built before any query, so it is present whenever weather data came
				// back.
				if(weatherIcons != null) {
					((ImageView)findViewById(R.id.wthrTdyImg)).setImageResource(getWeatherIcon(weather.getCurrentCode()));
					
					((ImageView)findViewById(R.id.wthrFrcst1Img)).setImageResource(getWeatherIcon(weather.getForecast1Code()));
		
					((ImageView)findViewById(R.id.wthrFrcst2Img)).setImageResource(getWeatherIcon(weather.getForecast2Code()));
				}
			} else {
				Toast.makeText(WeatherActivity.this,
						"problem connecting to the network", Toast.LENGTH_LONG)
						.show();
			}
			// Stops the animation in both branches, so it never keeps running after a failure.
			stopLoadAnim();
		}
		
	}

	/**
	 * Overrides TMActivity's loadAnimation with an empty body, so nothing runs when it is called
	 * on this screen.
	 */
	@Override
	public void loadAnimation() {
	}
	
    // unknown codes fall back to the "not available" icon at index 48
    private int getWeatherIcon(int code) {
    	// Example: code 32 returns weatherIcons[32], the sunny icon; codes -1 or 60 are outside 0
    	// to 47 and take slot 48.
    	if (code <= 47 && code >= 0) {
    		return weatherIcons[code];
    	}
    	return weatherIcons[48];
    }
    
    private void setWeatherIcons() {
    	// 49 slots: 0 to 47 hold one drawable per code and 48 holds the fallback. Some codes share
    	// a drawable, such as 11 and 12, 38 and 39, and 41 and 43. The table is rebuilt on every
    	// background run.
    	weatherIcons = new int[49];
    	weatherIcons[0] = R.drawable.w_tornado_ic;
    	weatherIcons[1] = R.drawable.w_tropical_storm_ic;
    	weatherIcons[2] = R.drawable.w_hurricane_ic;
    	weatherIcons[3] = R.drawable.w_severe_thunderstorm_ic;
    	weatherIcons[4] = R.drawable.w_thunderstorm_ic;
    	weatherIcons[5] = R.drawable.w_rain_snow_ic;
    	weatherIcons[6] = R.drawable.w_rain_sleet_ic;
    	weatherIcons[7] = R.drawable.w_snow_sleet_ic;
    	weatherIcons[8] = R.drawable.w_freezing_drizzle_ic;
    	weatherIcons[9] = R.drawable.w_drizzle_ic;
    	weatherIcons[10] = R.drawable.w_freezing_rain_ic;
    	weatherIcons[11] = R.drawable.w_showers_ic;
    	weatherIcons[12] = R.drawable.w_showers_ic;
    	weatherIcons[13] = R.drawable.w_snow_flurries_ic;
    	weatherIcons[14] = R.drawable.w_light_snow_flurries_ic;
    	weatherIcons[15] = R.drawable.w_blowing_snow_ic;
    	weatherIcons[16] = R.drawable.w_snow_ic;
    	weatherIcons[17] = R.drawable.w_hail_ic;
    	weatherIcons[18] = R.drawable.w_sleat_ic;
    	weatherIcons[19] = R.drawable.w_dust_ic;
    	weatherIcons[20] = R.drawable.w_fog_ic;
    	weatherIcons[21] = R.drawable.w_haze_ic;
    	weatherIcons[22] = R.drawable.w_smoky_ic;
    	weatherIcons[23] = R.drawable.w_blustery_ic;
    	weatherIcons[24] = R.drawable.w_windy_ic;
    	weatherIcons[25] = R.drawable.w_cold_ic;
    	weatherIcons[26] = R.drawable.w_cloudy_ic;
    	weatherIcons[27] = R.drawable.w_most_cloudy_night_ic;
    	weatherIcons[28] = R.drawable.w_most_cloudy_day_ic;
    	weatherIcons[29] = R.drawable.w_part_cloudy_night_ic;
    	weatherIcons[30] = R.drawable.w_part_cloudy_day_ic;
    	weatherIcons[31] = R.drawable.w_clear_night_ic;
    	weatherIcons[32] = R.drawable.w_sunny_ic;
    	weatherIcons[33] = R.drawable.w_fair_night_ic;
    	weatherIcons[34] = R.drawable.w_fair_day_ic;
    	weatherIcons[35] = R.drawable.w_rain_hell_ic;
    	weatherIcons[36] = R.drawable.w_hot_ic;
    	weatherIcons[37] = R.drawable.w_isolated_thunderstorms_ic;
    	weatherIcons[38] = R.drawable.w_scattered_thunderstorms_ic;
    	weatherIcons[39] = R.drawable.w_scattered_thunderstorms_ic;
    	weatherIcons[40] = R.drawable.w_scattered_showers_ic;
    	weatherIcons[41] = R.drawable.w_heavy_snow_ic;
    	weatherIcons[42] = R.drawable.w_scattered_snow_ic;
    	weatherIcons[43] = R.drawable.w_heavy_snow_ic;
    	weatherIcons[44] = R.drawable.w_part_cloudy_day_ic;
    	weatherIcons[45] = R.drawable.w_thundershowers_ic;
    	weatherIcons[46] = R.drawable.w_snow_showers_ic;
    	weatherIcons[47] = R.drawable.w_isolated_thunderstorm_ic;
    	weatherIcons[48] = R.drawable.w_not_avail_ic;
    }
    
}
