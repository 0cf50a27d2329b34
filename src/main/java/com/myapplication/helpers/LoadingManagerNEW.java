package com.myapplication.helpers;

import android.app.Activity;
import android.app.Dialog;

import com.cms.CMSCallback;
import com.cms.CMSMain;
import com.myapplication.R;

/**
 * The full-screen loading screen shown while the ad SDK starts. On the first start in this
 * process, or on every start when loadingAfterRestart is set, it stays until the SDK has answered
 * for the start interstitial; otherwise it goes as soon as the SDK has started.
 */
public class LoadingManagerNEW {

    private static LoadingManagerNEW instance;

    private Dialog mDialog;
    private boolean mStarted;

    public static LoadingManagerNEW getInstance() {
        if (instance == null) {
            instance = new LoadingManagerNEW();
        }
        return instance;
    }

    public void onCreate(Activity activity) {
        show(activity);
    }

    public void cmsStarted(Activity activity, boolean loadingAfterRestart, String actionID) {
        if (!mStarted || loadingAfterRestart) {
            mStarted = true;
            CMSMain.showStartInterstitialForActionID(activity, actionID);
        } else {
            hide();
        }
    }

    public void startInterstitialAvaiableForActionID(Activity activity) {
        hide();
    }

    public void startInterstitialUnavaiableForActionID(Activity activity) {
        hide();
    }

    /** Shows the loading screen while the SDK withdraws consent and restarts. */
    public void withdrawConsent(Activity activity, CMSCallback callback) {
        show(activity);
        CMSMain.withdrawConsent(activity, callback);
    }

    private void show(Activity activity) {
        hide();
        mDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(R.layout.loading);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    private void hide() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
