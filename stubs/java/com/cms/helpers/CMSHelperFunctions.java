// Stand-in for the ad SDK's helper class (the real "CMS" SDK is the maker's own). The one helper the
// app calls does its real work: it tells whether the Play Store installed the app.
package com.cms.helpers;

import android.content.Context;

public class CMSHelperFunctions {

    public static boolean checkFromGooglePlay(Context context) {
        return "com.android.vending".equals(
                context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
