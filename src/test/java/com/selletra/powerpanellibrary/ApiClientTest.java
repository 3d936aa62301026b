package com.selletra.powerpanellibrary;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.pppe.AppRunner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiClientTest extends AppRunner {

    @Test
    public void rejectedSessionSignsInAgainOrAlertsThatItIsLost() {
        Context context = RuntimeEnvironment.getApplication();
        cloud.addAccount("relogin@example.com", "Secret123", "Ray", "Low", "Taiwan", false);
        LicenseSession.setAccountId("relogin@example.com");
        LicenseSession.setRegionName("Secret123");
        LicenseSession.saveOtpCode("stale-token", context);
        new ApiClient(context).requestApi(11, Arrays.asList("", "stale-token"));
        waitFor("a new session", () -> !LicenseSession.getOtpCode().isEmpty() && !LicenseSession.getOtpCode().equals("stale-token"));
        assertTrue(cloud.signedIn("relogin@example.com"));

        List<Integer> alerts = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                alerts.add(intent.getIntExtra("alertType", -1));
            }
        }, new IntentFilter("alertMessage"));
        LicenseSession.setRegionName("Changed123");
        LicenseSession.saveOtpCode("stale-again", context);
        new ApiClient(context).requestApi(11, Arrays.asList("", "stale-again"));
        waitFor("the session-lost alert", () -> alerts.contains(2));
        assertTrue(LicenseSession.getOtpCode().isEmpty());
    }
}
