package com.brisanex.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.startup.AppInitializer;

import com.brisanex.audiorecorder.playback.PlaybackService;
import com.google.firebase.FirebaseApp;

import net.danlew.android.joda.JodaTimeInitializer;

import org.robolectric.Robolectric;

/**
 * The app under Robolectric, which creates no manifest content providers and binds no services:
 * this does what Firebase's and Joda's providers do on a device before Application.onCreate, and
 * lets a bind to the playback service reach a running instance of it.
 */
public class TestBrisaNexApp extends BrisaNexApp {

    /**
     * Held as Android's service manager holds a running service: the platform's media browser
     * binder keeps its service only weakly, so an unheld instance is lost at the next GC.
     */
    private PlaybackService mPlaybackService;

    @Override
    public void onCreate() {
        // Each FirebaseApp leaves threads behind, so one is kept for the whole JVM.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        AppInitializer.getInstance(this).initializeComponent(JodaTimeInitializer.class);
        super.onCreate();

        mPlaybackService = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, PlaybackService.class),
                mPlaybackService.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }
}
