package com.ralvirex.cyprexx.util.weather;

import android.content.Context;

import com.ralvirex.cyprexx.reophoto.task.TMService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the weather service for a ZIP code's current weather and two-day forecast. The query is
 * synchronous, so callers run it off the main thread.
 */
public class YahooWeatherUtils {

    /**
     * The weather service; the answer is a JSON object with city, humidity, temp, code, icon and a
     * forecast array of {date, high, low, code, icon}.
     */
    private static final String WEATHER_URL = "https://weather.example/forecast?zip=";

    private static YahooWeatherUtils instance;

    public static synchronized YahooWeatherUtils getInstance() {
        if (instance == null) {
            instance = new YahooWeatherUtils();
        }
        return instance;
    }

    /**
     * Returns null when the service cannot be reached, has no weather for the zip (an error
     * status fails getInputStream) or its answer cannot be read.
     */
    public WeatherInfo queryYahooWeather(Context context, String zip) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(WEATHER_URL
                    + URLEncoder.encode(zip, "UTF-8")).openConnection();
            try {
                return parse(new JSONObject(TMService.convertStreamToString(connection.getInputStream())));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private WeatherInfo parse(JSONObject json) throws JSONException {
        WeatherInfo info = new WeatherInfo();
        info.locationCity = json.getString("city");
        info.atmosphereHumidity = json.getString("humidity");
        info.currentTempF = json.getInt("temp");
        info.currentCode = json.getInt("code");
        info.currentConditionIconURL = json.getString("icon");
        JSONArray forecast = json.getJSONArray("forecast");
        JSONObject day1 = forecast.getJSONObject(0);
        info.forecast1Date = day1.getString("date");
        info.forecast1TempHighF = day1.getInt("high");
        info.forecast1TempLowF = day1.getInt("low");
        info.forecast1Code = day1.getInt("code");
        info.forecast1ConditionIconURL = day1.getString("icon");
        JSONObject day2 = forecast.getJSONObject(1);
        info.forecast2Date = day2.getString("date");
        info.forecast2TempHighF = day2.getInt("high");
        info.forecast2TempLowF = day2.getInt("low");
        info.forecast2Code = day2.getInt("code");
        info.forecast2ConditionIconURL = day2.getString("icon");
        return info;
    }
}
