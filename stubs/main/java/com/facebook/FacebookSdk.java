/*
 * Stand-in for the Facebook SDK's set-up (facebook-core). There is no Facebook app id or server
 * to set up here, and the stand-in classes need no set-up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
