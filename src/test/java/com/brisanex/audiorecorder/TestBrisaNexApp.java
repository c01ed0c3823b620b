package com.brisanex.audiorecorder;

import androidx.startup.AppInitializer;

import com.google.firebase.FirebaseApp;

import net.danlew.android.joda.JodaTimeInitializer;

/**
 * The app under Robolectric, which creates no manifest content providers: this does what
 * Firebase's and Joda's providers do on a device before Application.onCreate.
 */
public class TestBrisaNexApp extends BrisaNexApp {

    @Override
    public void onCreate() {
        // Each FirebaseApp leaves threads behind, so one is kept for the whole JVM.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        AppInitializer.getInstance(this).initializeComponent(JodaTimeInitializer.class);
        super.onCreate();
    }
}
