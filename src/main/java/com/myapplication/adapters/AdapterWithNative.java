/*
 * Maps each object in the shared data list to one of three row types, then builds and binds a row
 * for it. getItemViewType picks the type from the item's class and the pro flag.
 * onCreateViewHolder makes the row view for that type. onBindViewHolder passes ordinary rows to
 * the subclass's bind and ad rows to the SDK. The list is kept by reference, so changes the caller
 * makes to it show up at the next layout.
 */
package com.myapplication.adapters;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.myapplication.R;

import java.util.ArrayList;

/**
 * A list whose items are the subclass's rows, native-ad slots (NativeAdItem) and slots whose ad was
 * removed (EmptyItem, an empty row). Ad rows are styled from NativeAdSettings and filled by the ad
 * SDK; a pro app shows none.
 */
public abstract class AdapterWithNative extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only TYPE_ITEM reaches the subclass's createViewHolder, so a subclass always sees viewType 0
     * there.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_NATIVE = 1;
    private static final int TYPE_EMPTY = 2;

    protected Activity mActivity;
    protected ArrayList<Object> mData;
    /**
     * Every NativeAdHolder reads these settings when it is built; a fresh NativeAdSettings leaves
     * all colors at 0 and turns off both corners and stroke.
     */
    private final NativeAdSettings mSettings;
    private final boolean mIsPro;

    public AdapterWithNative(Activity activity, ArrayList<Object> data, NativeAdSettings nativeAdSettings, boolean isPro) {
        mActivity = activity;
        mData = data;
        mSettings = nativeAdSettings;
        mIsPro = isPro;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    public abstract void bind(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        // In a pro app an ad slot keeps its place in the list but shows as an empty row, so
        // positions and the item count match the free app.
        if (item instanceof NativeAdItem) {
            return mIsPro ? TYPE_EMPTY : TYPE_NATIVE;
        }
        return item instanceof EmptyItem ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_NATIVE) {
            return new NativeAdHolder(inflater.inflate(R.layout.native_ad_item, parent, false));
        }
        if (viewType == TYPE_EMPTY) {
            // A bare View with no content that is never bound; it serves both emptied slots and
            // pro ad slots.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }
        return createViewHolder(inflater, parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The check is by holder class: in a pro app ad slots get plain holders, so no ad is ever
        // requested for them.
        if (holder instanceof NativeAdHolder) {
            NativeAdHolder ad = (NativeAdHolder) holder;
            // The SDK fills the title and call-to-action views for the native action ID from
            // R.string.cms_native; nothing here sets their text.
            CMSMain.populateNativeAd(mActivity, mActivity.getString(R.string.cms_native), ad.title, ad.cta);
        } else if (getItemViewType(position) == TYPE_ITEM) {
            bind(holder, position);
        }
    }

    private class NativeAdHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView cta;

        NativeAdHolder(View view) {
            super(view);
            title = view.findViewById(R.id.nativeAdTitle);
            cta = view.findViewById(R.id.nativeAdCta);

            // Styling is applied once, when the holder is created, so settings changed later do
            // not reach rows that already exist.
            view.setBackgroundColor(mSettings.bgdColor);
            title.setTextColor(mSettings.titleColor);
            cta.setTextColor(mSettings.ctaTextColor);
            GradientDrawable ctaBackground = new GradientDrawable();
            ctaBackground.setColor(mSettings.ctaBgdColor);
            // Sizes are in dp: at density 2.0 the corners get 8 × 2 = 16 px and the stroke 2 × 2 =
            // 4 px; at density 2.625 the stroke of 5.25 rounds to 5 px.
            float density = view.getResources().getDisplayMetrics().density;
            if (mSettings.radius) {
                ctaBackground.setCornerRadius(8 * density);
            }
            if (mSettings.stroke) {
                ctaBackground.setStroke(Math.round(2 * density), mSettings.ctaStrokeColor);
            }
            cta.setBackground(ctaBackground);
        }
    }

    /** A native-ad slot. */
    public static class NativeAdItem {
    }

    /** A slot whose native ad was removed: shown as an empty row. */
    public static class EmptyItem {
    }

    /** How native-ad rows look. */
    public static class NativeAdSettings {
        private int bgdColor;
        private int titleColor;
        private int ctaTextColor;
        private int ctaBgdColor;
        private boolean radius;
        private boolean stroke;
        private int ctaStrokeColor;

        public void setBgdColor(int bgdColor) {
            this.bgdColor = bgdColor;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public void setCtaTextColor(int ctaTextColor) {
            this.ctaTextColor = ctaTextColor;
        }

        public void setCtaBgdColor(int ctaBgdColor) {
            this.ctaBgdColor = ctaBgdColor;
        }

        public void setRadius(boolean radius) {
            this.radius = radius;
        }

        public void setStroke(boolean stroke) {
            this.stroke = stroke;
        }

        public void setCtaStrokeColor(int ctaStrokeColor) {
            this.ctaStrokeColor = ctaStrokeColor;
        }
    }
}
