package com.myapplication;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.cms.CMSCallback;
import com.cms.CMSMain;
import com.myapplication.helpers.Constants;
import com.myapplication.models.Category;

import java.util.ArrayList;

/**
 * Base activity: reads the categories from settings.xml, starts the ad SDK and receives its
 * callbacks. Subclasses override the callbacks they need and onFirstInit.
 */
public class MasterActivity extends Activity implements CMSCallback {

    /** The banner container. */
    protected ViewGroup adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With multiCategory every item of "categories" is a category; otherwise "categoryName"
        // is the only one, and an empty name gives none.
        ArrayList<Category> categories = Constants.getInstance().categories;
        if (categories.isEmpty()) {
            if (getResources().getBoolean(R.bool.multiCategory)) {
                for (String name : getResources().getStringArray(R.array.categories)) {
                    categories.add(new Category(name, name));
                }
            } else if (!getString(R.string.categoryName).isEmpty()) {
                categories.add(new Category(getString(R.string.categoryName), getString(R.string.categoryName)));
            }
        }
        CMSMain.onCreate(this, this);
    }

    /** Runs once the subclass's onCreate has finished. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onFirstInit();
    }

    protected void onFirstInit() {
    }

    @Override
    public void cmsStarted() {
    }

    @Override
    public void optionsReady() {
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
    }

    @Override
    public void nativeDidClick(String actionID) {
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
    }
}
