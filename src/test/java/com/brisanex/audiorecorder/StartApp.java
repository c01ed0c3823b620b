package com.brisanex.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisanex.audiorecorder.activities.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the program as a person would and prints what each screen shows (README: "Start it").
 * Not a test: Surefire runs it only when named, with -Dtest=StartApp. Robolectric creates the
 * application (BrisaNexApp) first, then the manifest's launcher activity is launched; on a first
 * start that hands on to onboarding, where "Sign in with Google" is answered with the account
 * Google's sign-in screen would return, which leads back to the home screen and its tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = show(launcher);

        if (activity instanceof OnboardingActivity) {
            activity.findViewById(R.id.google_btn).performClick();
            Intent signInScreen = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                    TestSupport.googleAccount("start-user", "Sam Start", "sam@example.org")));
            TestSupport.idleUntil("sign-in", () -> shadowOf(activity).peekNextStartedActivity() != null);
            show(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** Launches the intent's activity, following an activity that hands on at once, and prints it. */
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Activity activity = controller.get();
        if (activity.isFinishing()) {
            return show(shadowOf(activity).getNextStartedActivity());
        }
        controller.start().postCreate(null).resume().visible();
        // Lets the screen load what it loads in the background (the recordings come from Room).
        for (int i = 0; i < 60; i++) {
            TestSupport.idle(50);
            Thread.sleep(25);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("\n=== " + type.getSimpleName() + " ===" + texts + "\n");
        return activity;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only what is on screen: a pager's neighbouring pages are laid out beside it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
