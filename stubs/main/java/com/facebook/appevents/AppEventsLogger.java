/*
 * Stand-in for the Facebook SDK's app-events logger (facebook-core), which reports app use to
 * Facebook's analytics. There are no analytics here, so nothing is reported.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }
}
