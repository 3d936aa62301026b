package com.selletra.powerpanellibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selletra.powerpanellibrary.model.UserProfile;

/**
 * Runs on a worker thread and sets a device's picture on the UI thread. Pictures are kept in
 * PowerPanelUtils.bitmapCache by device model (the profile's address); a model with no picture
 * there shows the given drawable.
 */
public class DeviceImageLoader implements Runnable {
    private final Activity activity;
    private final ImageView imageView;
    private final UserProfile profile;
    private final int drawableRes;

    public DeviceImageLoader(Context context, Activity activity, ImageView imageView, UserProfile profile, int drawableRes) {
        this.activity = activity;
        this.imageView = imageView;
        this.profile = profile;
        this.drawableRes = drawableRes;
    }

    @Override
    public void run() {
        final Bitmap bitmap = PowerPanelUtils.bitmapCache.get(profile.getAddress());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
                else
                    imageView.setImageResource(drawableRes);
            }
        });
    }
}
