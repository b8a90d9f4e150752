package com.ralvirex.cyprexx.util.weather;

/**
 * The weather of one ZIP code as YahooWeatherUtils reads it: today and a two-day forecast.
 * Temperatures are whole degrees Fahrenheit; codes are the Yahoo condition codes (0-47, 3200 when
 * not available); humidity is the number alone, as text.
 */
public class WeatherInfo {

    String locationCity;
    String atmosphereHumidity;
    int currentTempF;
    int currentCode;
    String currentConditionIconURL;
    String forecast1Date;
    int forecast1TempHighF;
    int forecast1TempLowF;
    int forecast1Code;
    String forecast1ConditionIconURL;
    String forecast2Date;
    int forecast2TempHighF;
    int forecast2TempLowF;
    int forecast2Code;
    String forecast2ConditionIconURL;

    public String getLocationCity() {
        return locationCity;
    }

    public String getAtmosphereHumidity() {
        return atmosphereHumidity;
    }

    public int getCurrentTempF() {
        return currentTempF;
    }

    public int getCurrentCode() {
        return currentCode;
    }

    public String getCurrentConditionIconURL() {
        return currentConditionIconURL;
    }

    public String getForecast1Date() {
        return forecast1Date;
    }

    public int getForecast1TempHighF() {
        return forecast1TempHighF;
    }

    public int getForecast1TempLowF() {
        return forecast1TempLowF;
    }

    public int getForecast1Code() {
        return forecast1Code;
    }

    public String getForecast1ConditionIconURL() {
        return forecast1ConditionIconURL;
    }

    public String getForecast2Date() {
        return forecast2Date;
    }

    public int getForecast2TempHighF() {
        return forecast2TempHighF;
    }

    public int getForecast2TempLowF() {
        return forecast2TempLowF;
    }

    public int getForecast2Code() {
        return forecast2Code;
    }

    public String getForecast2ConditionIconURL() {
        return forecast2ConditionIconURL;
    }
}
