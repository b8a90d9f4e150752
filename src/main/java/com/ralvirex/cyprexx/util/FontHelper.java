/*
 * Loads seven Roboto typefaces from the app's assets once and serves the shared objects through
 * plain getters. getInstance creates the single instance lazily, so the context given on the first
 * call is the one used for loading and any later context is ignored.
 */
package com.ralvirex.cyprexx.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
    private static FontHelper instance;
    Context context;

    Typeface robotoLight;
    Typeface robotoMedium;
    Typeface robotoRegular;
    Typeface robotoMediumItalic;
    Typeface robotoLightItalic;
    Typeface robotoBold;
    Typeface robotoItalic;

    /**
     * Each face is read from the fonts folder under assets; if a file is missing, createFromAsset
     * throws, so the first getInstance call fails with it.
     */
    private FontHelper(Context context){
        this.context = context;

        robotoLight = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Light.ttf");
        robotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        robotoMediumItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf");
        robotoLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
        robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        robotoItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
    }

    public static FontHelper getInstance(Context context) {
        // Only the first call builds the instance; every later call returns that same object.
        if (instance == null) {
            instance = new FontHelper(context);
        }
        return instance;
    }

    public Typeface getRobotoLight() {
        return robotoLight;
    }

    public Typeface getRobotoMedium()
    {
        return robotoMedium;
    }

    public Typeface getRobotoRegular()
    {
        return robotoRegular;
    }

    public Typeface getRobotoMediumItalic()
    {
        return robotoMediumItalic;
    }

    public Typeface getRobotoLightItalic()
    {
        return robotoLightItalic;
    }

    public Typeface getRobotoBold()
    {
        return robotoBold;
    }

    public Typeface getRobotoItalic()
    {
        return robotoItalic;
    }
}
