// Stand-in for the ad client library (com.dexati.adclient), which no registry here serves.
// No ad network is reached and no ad is ever loaded, so isReady always answers false.
package com.dexati.adclient;

import android.app.Application;
import android.util.Log;

public class AdMobManager {

    private static Application sApplication;

    public static void initialize(Application application) {
        sApplication = application;
        Log.d("AdMobManager", "ads initialized for " + application.getPackageName());
    }

    public static boolean isReady(Application application) {
        return false;
    }

    public static void show() {
        Log.d("AdMobManager", "no ad loaded to show" + (sApplication == null ? " (not initialized)" : ""));
    }
}
