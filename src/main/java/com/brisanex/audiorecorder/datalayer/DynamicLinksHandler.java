/*
 * Builds a shareable Firebase Dynamic Link for a piece of content and delivers the result through
 * EventBus instead of returning it. generateDynamicLink first assembles a long link whose deep
 * link is the caller's inner URL tagged with a fresh share id. It then asks Firebase to shorten
 * that link, and whichever URL ends up usable is posted as an Event_ShareLinkAvailable carrying
 * the share type and the same share id. A performance trace starts on entry and stops on each path
 * that posts the event, so callers must listen for the event. The latest content id is kept on the
 * shared instance.
 */
package com.brisanex.audiorecorder.datalayer;

import android.net.Uri;
import android.util.Log;

import com.brisanex.audiorecorder.events.Event_ShareLinkAvailable;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class DynamicLinksHandler {
    /**
     * Created on the first getInstance call and reused afterwards; no locking guards the creation.
     */
    private static DynamicLinksHandler mInstance;

    /**
     * Holds the content id from the most recent generateDynamicLink call, or whatever setContentId
     * stored later; it stays empty until either runs.
     */
    private String mContentId = "";

    private static String DYNAMIC_LINKS_DOMAIN = "sharelinks.example";
    private static String mLogoUrl = "https://media.example/static/img/logo-opengraph-400.png";
    private static String mPackage = "com.brisanex.audiorecorder";

    private static String mIOSPackage = "com.brisanex.audiorecorder";
    private static String mAppStoreID = "YOUR_APP_STORE_ID";

    /**
     * Values for the campaign argument of generateDynamicLink; the chosen one becomes the Google
     * Analytics campaign of the link.
     */
    public static final String GOOGLE_PLAY_ANALYTICS_CAMPAIGN_RECORDING = "recording";
    public static final String GOOGLE_PLAY_ANALYTICS_CAMPAIGN_ALBUM = "album";
    public static final String GOOGLE_PLAY_ANALYTICS_CAMPAIGN_REFERRAL_CODE = "referral_code";
    public static final String GOOGLE_PLAY_ANALYTICS_CAMPAIGN_INSPIRATION_ALBUM = "inspiration_album";
    public static final String GOOGLE_PLAY_ANALYTICS_CAMPAIGN_INSPIRATION_RECORDING = "inspiration_recording";

    public static DynamicLinksHandler getInstance() {
        if (mInstance == null) {
            mInstance = new DynamicLinksHandler();
        }
        return mInstance;
    }

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        this.mContentId = contentId;
    }

    public void generateDynamicLink(final int shareType, String contentId, String urlDescription, final String urlTitle, String urlImage, String innerUrl, String campaign, int minAppVersion, boolean skipFallbackUrl) {
        Trace traceDynamicLink = FirebasePerformance.getInstance().newTrace("generate_dynamic_link");
        traceDynamicLink.start();

        this.mContentId = contentId;
        // A random UUID per call identifies this share. It is appended to the deep link and also
        // carried in the event, so the receiver can match the posted link to the share it started;
        // for example, an innerUrl of /rec/5 becomes /rec/5?sh_id=<uuid>.
        final String shId = UUID.randomUUID().toString();
        final String fullInnerUrl =  innerUrl + "?" + "sh_id=" + shId;
        // When skipFallbackUrl is true, both the Android and iOS builders receive a null fallback;
        // otherwise users without the app are sent to the same tagged inner URL.
        Uri fallbackUrl = skipFallbackUrl ? null : Uri.parse(fullInnerUrl);

        Log.d("DEBUG", "Dynamic Link recording title " + urlTitle);

        try {
            // Only the long-form link is built here, synchronously; no network request happens
            // until the shortening step below.
            DynamicLink dynamicLink =  FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(fullInnerUrl))
                    .setDynamicLinkDomain(DYNAMIC_LINKS_DOMAIN)
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder(mPackage)
                                    .setMinimumVersion(minAppVersion)
                                    .setFallbackUrl(fallbackUrl)
                                    .build())
                    .setIosParameters(
                            new DynamicLink.IosParameters.Builder(mIOSPackage)
                                    .setMinimumVersion("1.1.0")
                                    .setAppStoreId(mAppStoreID)
                                    .setFallbackUrl(fallbackUrl)
                                    .build())
                    .setGoogleAnalyticsParameters(
                            new DynamicLink.GoogleAnalyticsParameters.Builder()
                                    .setSource("app_android")
                                    .setMedium("referral")
                                    .setCampaign(campaign)
                                    .build())
                    .setSocialMetaTagParameters(
                            new DynamicLink.SocialMetaTagParameters.Builder()
                                    .setTitle(urlTitle)
                                    .setDescription(urlDescription)
                                    .setImageUrl(Uri.parse(mLogoUrl))
                                    .build())
                    .buildDynamicLink();

            // efr=1 is appended to the long link's query before shortening; Dynamic Links reads it
            // as forced redirection, which skips the preview page.
            String enableForcedRedirectionValue = "&efr=1";
            Uri longLink = Uri.parse(dynamicLink.getUri().toString() +  enableForcedRedirectionValue);
            // Shortening requests an UNGUESSABLE suffix and completes on a listener, so
            // generateDynamicLink returns before any event is posted.
            FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLongLink(longLink)
                    .buildShortDynamicLink(ShortDynamicLink.Suffix.UNGUESSABLE)
                    .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(Task<ShortDynamicLink> task) {
                            String shareUrl;
                            try {
                                // A successful task shares the short link. A failed task shares
                                // the long link instead, without the efr parameter, so this
                                // listener posts a URL in every case.
                                if (task.isSuccessful()) {
                                    Log.d("DEBUG", "Dynamic Link - Short link: " + task.getResult().getShortLink());
                                    Log.d("DEBUG", "Dynamic Link - Flowchart link: " + task.getResult().getPreviewLink());
                                    shareUrl = task.getResult().getShortLink().toString();
                                } else {
                                    shareUrl = dynamicLink.getUri().toString();
                                }
                            }
                            catch (Exception exc) {
                                FirebaseCrashlytics.getInstance().recordException(exc);
                                shareUrl = dynamicLink.getUri().toString();
                            }
                            // The trace stops only after the event is posted, so it measures the
                            // whole build-and-shorten round trip.
                            EventBus.getDefault().post(new Event_ShareLinkAvailable(shareType, shareUrl, shId));
                            traceDynamicLink.stop();
                        }
                    });
        }
        catch (Exception exc) {
            EventBus.getDefault().post(new Event_ShareLinkAvailable(shareType, fullInnerUrl, shId));
            FirebaseCrashlytics.getInstance().recordException(exc);
            traceDynamicLink.stop();
        }
    }
}
