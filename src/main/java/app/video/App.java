/*
 * Stores the application Context in a static field when onCreate runs, then initialises
 * Preferences. getContext returns null until onCreate has run.
 */
package app.video;

import android.app.Application;
import android.content.Context;

import app.video.util.Preferences;

/**
 * The application (named in the manifest): gives Preferences its Context and keeps the app
 * context that MusicRepository.scanFile uses.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Preferences.init(this);
    }

    public static Context getContext() {
        return context;
    }
}
