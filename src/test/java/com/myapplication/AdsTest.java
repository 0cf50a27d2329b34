/*
 * Checks MainActivity's ad behaviour under Robolectric: the loading screen around SDK start, the
 * consent-withdraw and privacy links, native-ad rows and their slots, and hidden takeover ads.
 * Each test starts from the fresh process state AppHost sets up. It then launches the app or opens
 * a category and drives the SDK callbacks directly or through the main looper.
 */
package com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.myapplication.adapters.AdapterWithNative;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.LoadingManagerNEW;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGradientDrawable;

import java.time.Duration;

public class AdsTest extends AppHost {

    @Test
    public void loadingScreenShowsAtStartAndGoesOnceTheSdkHasAnswered() throws Exception {
        // launch returns only after the categories have loaded. By then the SDK has answered for
        // the start interstitial, and the first dialog shown, the loading screen, is gone.
        launch();
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(loading).hasBeenDismissed());
        assertFalse(loading.isShowing());
    }

    @Test
    public void laterStartsKeepTheLoadingScreenOnlyWithLoadingAfterRestart() throws Exception {
        MainActivity activity = launch();
        String start = activity.getString(R.string.cms_app_start);
        // The first launch already set the started flag, so a new start without
        // loadingAfterRestart hides the new loading screen at once.
        LoadingManagerNEW.getInstance().onCreate(activity);
        LoadingManagerNEW.getInstance().cmsStarted(activity, false, start);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LoadingManagerNEW.getInstance().onCreate(activity);
        // With loadingAfterRestart the start interstitial is requested again, and the screen stays
        // until the answer is processed on the main looper.
        LoadingManagerNEW.getInstance().cmsStarted(activity, true, start);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withdrawLinkWithdrawsConsentBehindTheLoadingScreen() throws Exception {
        MainActivity activity = launch();
        TextView withdraw = activity.findViewById(R.id.withdrawT);
        assertEquals(View.VISIBLE, withdraw.getVisibility());
        assertTrue((withdraw.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        // The link shows the loading screen before the SDK withdraws consent. Once the looper has
        // run, the link is hidden and the screen is gone.
        withdraw.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        idle();
        assertEquals(View.GONE, withdraw.getVisibility());
        assertFalse(loading.isShowing());
    }

    @Test
    public void nativeRowIsStyledAndFilledAndATapEmptiesEverySlot() throws Exception {
        MainActivity activity = openCategory(0);
        RecyclerView list = activity.findViewById(R.id.listLayout);
        // Category 0 has two ringtones ahead of the slot, so the ad row is at position 2.
        View ad = row(list, 2);
        TextView title = ad.findViewById(R.id.nativeAdTitle);
        TextView cta = ad.findViewById(R.id.nativeAdCta);
        assertEquals(ContextCompat.getColor(activity, R.color.nativeAdBgdColor), ((ColorDrawable) ad.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(activity, R.color.nativeAdTitleColor), title.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.nativeAdCtaTextColor), cta.getCurrentTextColor());
        GradientDrawable ctaBackground = (GradientDrawable) cta.getBackground();
        ShadowGradientDrawable shadow = shadowOf(ctaBackground);
        assertEquals(ContextCompat.getColor(activity, R.color.nativeAdCtaBgdColor), shadow.getLastSetColor());
        assertEquals(ContextCompat.getColor(activity, R.color.nativeAdCtaStrokeColor), shadow.getStrokeColor());
        // A positive corner radius shows that the radius setting was on.
        assertTrue(ctaBackground.getCornerRadius() > 0);
        assertFalse(title.getText().toString().isEmpty());

        Object ringtone = activity.mData.get(3);
        // Tapping the call to action turns the slot into an EmptyItem in place: the ringtone after
        // it keeps position 3 and the count stays 5.
        cta.performClick();
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.EmptyItem);
        assertSame(ringtone, activity.mData.get(3));
        assertEquals(5, list.getAdapter().getItemCount());

        // A newly available native ad fills the emptied slot again within 300 ms of looper time.
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.NativeAdItem);
        assertNotNull(row(list, 2).findViewById(R.id.nativeAdTitle));

        MyListAdapter pro = new MyListAdapter(activity, activity.mData, new AdapterWithNative.NativeAdSettings(), true);
        // A pro adapter maps the ad slot at position 2 to the empty type, whose plain view has no
        // title view.
        assertNull(pro.onCreateViewHolder(list, pro.getItemViewType(2)).itemView.findViewById(R.id.nativeAdTitle));
    }

    @Test
    public void adsGoBackOnlyIntoEmptiedSlotsAndStayOnStop() throws Exception {
        MainActivity activity = openCategory(0);
        Object ad = activity.mData.get(2);
        // Slot 2 was never emptied, so an available ad leaves the same NativeAdItem object there,
        // and stopping the activity keeps it.
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(ad, activity.mData.get(2));

        activity.onStop();
        assertSame(ad, activity.mData.get(2));
    }

    @Test
    public void hiddenTakeoverAdsFinishOnExitAndSlideBackOnBack() throws Exception {
        MainActivity activity = openCategory(0);
        // A hidden back-button takeover slides the grid back to x 0 and closes the list without
        // finishing. A hidden app-exit takeover finishes the activity.
        activity.takeoverADhiddenForActionID(activity.getString(R.string.cms_back_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Constants.isListDisplayed);
        assertEquals(0f, activity.findViewById(R.id.gridLayout).getX(), 0);
        assertFalse(activity.isFinishing());

        activity.takeoverADhiddenForActionID(activity.getString(R.string.cms_app_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyLinkOpensThePolicyInABrowser() throws Exception {
        MainActivity activity = launch();
        TextView privacy = activity.findViewById(R.id.privacyPolicyTextView);
        assertTrue((privacy.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        // The privacy link is underlined and opens R.string.privacyURL with ACTION_VIEW.
        privacy.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.privacyURL), browser.getDataString());
    }
}
