package com.myapplication.models;

import android.content.Context;

import java.io.File;

/**
 * One sound of a category. A web sound's path is its URL; a bundled sound (fromApp) lives in
 * assets/songs/<nameInAsset>.mp3 and its path is where ToSDCardMover copies it.
 */
public class Ringtone {

    public String name;
    public String path;
    public boolean fromApp;
    public String nameInAsset;

    public Ringtone(String name, String url) {
        this.name = name;
        this.path = url;
    }

    public Ringtone(Context context, String nameInAsset) {
        this.name = nameInAsset;
        this.nameInAsset = nameInAsset;
        this.fromApp = true;
        this.path = new File(context.getExternalFilesDir(null), nameInAsset + ".mp3").getAbsolutePath();
    }
}
