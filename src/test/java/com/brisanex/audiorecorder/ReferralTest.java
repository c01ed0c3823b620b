/*
 * Follows a referral end to end. The referrer signs in, and the test waits for the invite link,
 * opens the refer page through MainActivity's deeplink extra and copies the link. It then signs
 * out, opens the copied link through DeeplinkActivity and signs a second user in. The result is
 * checked in both users' FirestoreServer documents and in the success dialog MainActivity shows on
 * resume.
 */
package com.brisanex.audiorecorder;

import static com.brisanex.audiorecorder.TestSupport.idle;
import static com.brisanex.audiorecorder.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.activities.DeeplinkActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.activities.ReferralActivity;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.google.firebase.firestore.FirestoreServer;
import com.google.firebase.functions.FunctionsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** Refer a friend: the user's invite link, and a friend signing in through it. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    @Test
    public void referralScreenGivesTheUsersLinkAndAFriendSigningInThroughItIsReferred() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHandler.getInstance().setIsOnboardingDisplayed(app, true);
        TestSupport.signIn("referrer", "Rita", "rita@example.org");
        // The static link starts empty and is filled after sign-in, so the test polls for it.
        idleUntil("the referral code", () -> !UserInfoHandler.OWN_REFERRAL_LINK.isEmpty());
        // The code is read from the server document, so the link check below ties the copied link
        // to what the server stored.
        String code = (String) FirestoreServer.read("users/referrer").get("referral_code");

        // The refer page, as a link or notice opens it from MainActivity; the link is copied.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(Constants.DEEPLINK_SELECTED_TAB, Constants.DEEPLINK_REFER_PAGE)).setup().get();
        // MainActivity hands the refer-page extra on to ReferralActivity during setup; the test
        // builds that screen from the recorded intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReferralActivity.class.getName(), next.getComponent().getClassName());
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class, next).setup().get();
        referral.findViewById(R.id.copy_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        idleUntil("the copied link", clipboard::hasPrimaryClip);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Only the prefix, host plus /invite/ plus the code, is checked, so anything appended
        // after the code still passes; the link itself is the failure message.
        assertTrue(link, link.startsWith(FunctionsServer.getLinkHost() + "/invite/" + code));
        referral.finish();
        // Signing out makes the next sign-in a different user.
        main.signOut();
        idle(200);

        // A friend opens the link and signs in.
        DeeplinkActivity deeplink = Robolectric.buildActivity(DeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The hand-over happens asynchronously, so the test only peeks at the intent until it
        // exists and then takes it.
        idleUntil("the hand-over to MainActivity", () -> shadowOf(deeplink).peekNextStartedActivity() != null);
        ActivityController<MainActivity> friendsMain = Robolectric.buildActivity(MainActivity.class,
                shadowOf(deeplink).getNextStartedActivity()).setup();
        // The friend signs in after MainActivity is built from the deeplink hand-over, so the
        // referral carried by that intent applies to this sign-in.
        TestSupport.signIn("friend", "Finn", "finn@example.org");
        idle(300);

        Map<String, Object> friend = FirestoreServer.read("users/friend");
        assertEquals(code, friend.get("referred_by"));
        // Map values are compared with equals, so the int constant is cast to long to match the
        // stored Long; the friend and the referrer both get the same bonus.
        assertEquals((long) FunctionsServer.REFERRAL_BONUS_MINUTES, friend.get("bonus_syncable_minutes"));
        assertEquals((long) FunctionsServer.REFERRAL_BONUS_MINUTES, FirestoreServer.read("users/referrer").get("bonus_syncable_minutes"));

        // Pausing and resuming makes MainActivity show the result dialog, found under the "dialog"
        // tag in the support fragment manager.
        friendsMain.pause().resume();
        idle(200);
        DialogFragment result = (DialogFragment) friendsMain.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(app.getString(R.string.referral_result_dialog_success_title),
                ((TextView) result.getView().findViewById(R.id.title)).getText().toString());
    }
}
