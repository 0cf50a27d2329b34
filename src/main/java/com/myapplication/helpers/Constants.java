package com.myapplication.helpers;

import com.myapplication.models.Category;

import java.util.ArrayList;

/**
 * The categories of the app, read from settings.xml once per process, and the state the screens
 * share.
 */
public class Constants {

    private static Constants instance;

    public static String categoriesUrl = "";
    public static String URL;
    public static int SELECTED_CATEGORY_POSITION = -1;
    public static boolean isListDisplayed = false;

    public ArrayList<Category> categories = new ArrayList<>();

    public static Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }
        return instance;
    }
}
