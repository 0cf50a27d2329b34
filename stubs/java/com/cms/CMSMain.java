// Stand-in for the ad SDK's entry point (the real "CMS" SDK is the maker's own, and ad services are
// not rebuilt here). It has no ad inventory: no interstitial is ever shown, the start interstitial
// is always reported unavailable, and a native ad is a plain placeholder. Consent and the start-up
// callbacks behave as the app expects from the SDK.
package com.cms;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class CMSMain {

    private static CMSCallback callback;
    private static boolean consent = true;

    /** Starts the SDK for an activity: posts cmsStarted, then optionsReady. */
    public static void onCreate(Activity activity, final CMSCallback cmsCallback) {
        callback = cmsCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                cmsCallback.cmsStarted();
                cmsCallback.optionsReady();
            }
        });
    }

    /** No start interstitial is available, which the SDK reports through the callback. */
    public static void showStartInterstitialForActionID(Activity activity, final String actionID) {
        final CMSCallback cmsCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                cmsCallback.startInterstitialUnavaiableForActionID(actionID);
            }
        });
    }

    /** Returns whether an interstitial was shown: never, without inventory. */
    public static boolean showInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static boolean shouldRemoveNativeAd() {
        return false;
    }

    public static boolean shouldShowWithdraw() {
        return consent;
    }

    /** Drops the user's consent and restarts the SDK as onCreate does. */
    public static void withdrawConsent(Activity activity, CMSCallback cmsCallback) {
        consent = false;
        onCreate(activity, cmsCallback);
    }

    /** Fills a native ad's views with a placeholder ad; a tap on its call to action is reported. */
    public static void populateNativeAd(Activity activity, final String actionID, TextView title, TextView cta) {
        title.setText("Sponsored");
        cta.setText("Open");
        final CMSCallback cmsCallback = callback;
        cta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                cmsCallback.nativeDidClick(actionID);
            }
        });
    }
}
