/*
 * Resolves the app's display name in two steps: getAppId reads the label's resource id, and
 * getAppName turns that id into text, or reads the manifest label when the id is 0.
 */
package com.mivorio.dev452380.app449667;

import android.content.Context;

final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the app's label (0 when the manifest gives a plain string).
     */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the label id getAppId gave, else from the manifest's label.
     */
    static String getAppName(Context context, int appId) {
        // Only a positive id is looked up as a string resource.
        if (appId > 0) {
            return context.getString(appId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
