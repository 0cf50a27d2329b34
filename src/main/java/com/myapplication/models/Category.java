/*
 * Holds a category's key, lowercased for resource and JSON lookups, its shown name, and its
 * ringtone list, which GetCategoriesTask replaces.
 */
package com.myapplication.models;

import java.util.ArrayList;

public class Category {

    public String nameCategory;
    public String displayNameCategory;
    public ArrayList<Ringtone> ringtones = new ArrayList<>();

    public Category(String nameCategory, String displayNameCategory) {
        this.nameCategory = nameCategory;
        this.displayNameCategory = displayNameCategory;
    }
}
