package com.dalvevio.PicMessages.dialogs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.util.List;

final class PlayStoreUtils {

    /**
     * Returns a Uri pointing to the Play Store page for the package.
     */
    static Uri playStoreUri(String packageName) {
        // A null package yields a null Uri rather than a link ending in "null".
        if (packageName == null) {
            return null;
        }
        return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }

    /**
     * Returns whether an app with the given package name is installed.
     */
    static boolean isAppInstalled(Context context, String packageName) {
        // Scans every installed application, so the cost grows with the number of installed apps.
        // A null packageName never matches.
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
