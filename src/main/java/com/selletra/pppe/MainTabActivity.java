package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;

import java.util.List;
import java.util.Locale;

/**
 * Main screen after sign-in: a tab bar over five pages (0 dashboard, 1 map, 2 events, 3 settings,
 * 4 account). The visible page index is kept in LicenseSession.setCurrentPage, which the pages
 * test in setUserVisibleHint before they load anything.
 */
public class MainTabActivity extends AppCompatActivity {
    private final Fragment[] pages = new Fragment[5];
    private TextView[] tabs;
    private Toolbar toolbar;
    private int currentPage = 0;
    private BroadcastReceiver alertReceiver;

    /**
     * "toPage" local broadcasts (int extra "toPage") switch the visible page.
     */
    private BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            selectPage(intent.getIntExtra("toPage", 0));
        }
    };

    /**
     * Records the page in the session first, since each page acts on its visibility hint only when
     * getCurrentPage() matches its own index.
     */
    void selectPage(int page) {
        LicenseSession.setCurrentPage(page);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i == page)
                transaction.show(pages[i]);
            else
                transaction.hide(pages[i]);
        }
        transaction.commitNowAllowingStateLoss();
        for (int i = 0; i < pages.length; i++) {
            pages[i].setUserVisibleHint(i == page);
            tabs[i].setTextColor(i == page ? getResources().getColor(R.color.pppeRed) : Color.parseColor("#999999"));
        }
        toolbar.setTitle(tabs[page].getText());
    }

    /**
     * The location used to centre the map when no site has a marker: the account's country, which
     * fetchUserInfo keeps in the session, geocoded. Null while it is unknown or the geocoder finds
     * nothing.
     */
    LatLng geocodeLocation() {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocationName(LicenseSession.getAccessToken(), 1);
            if (addresses != null && !addresses.isEmpty())
                return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (Exception e) {
            e.getStackTrace();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        tabs = new TextView[]{findViewById(R.id.dashboardTab), findViewById(R.id.mapTab),
                findViewById(R.id.eventTab), findViewById(R.id.settingTab), findViewById(R.id.accountTab)};
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPage(page);
                }
            });
        }

        // Pages kept by the fragment manager across a recreation are reused. New pages start with
        // a false hint, as a pager's offscreen pages do, until selectPage shows one.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            pages[i] = manager.findFragmentByTag("page" + i);
            if (pages[i] == null) {
                switch (i) {
                    case 0: pages[i] = DashboardFragment.newInstance(); break;
                    case 1: pages[i] = GlobalMapFragment.newInstance(); break;
                    case 2: pages[i] = EventFragment.newInstance(); break;
                    case 3: pages[i] = SettingFragment.newInstance(); break;
                    default: pages[i] = AccountFragment.newInstance(); break;
                }
                pages[i].setUserVisibleHint(false);
                transaction.add(R.id.tabContent, pages[i], "page" + i);
            }
        }
        transaction.commitNow();

        // SelectPlanActivity opens this screen on a given page.
        currentPage = getIntent().getIntExtra("toPage", 0);

        LocalBroadcastManager.getInstance(this).registerReceiver(pageReceiver, new IntentFilter("toPage"));
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);

        // Opened from a purchase notification: go on to the purchase screen.
        if (getIntent().getBooleanExtra("needPurchase", false)) {
            Intent intent = new Intent();
            intent.setClass(this, PurchasePlanActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The pages' views exist only once onStart has run, so the first page is shown here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Signed in: the session's periodic refreshes are enabled here (resetSession turns them off
        // again) and started at once, since this foreground period began before the sign-in. They
        // start after onStart, so the alert receiver is there for what the first checks send.
        PowerPanelUtils.sharedDeviceEnabled = PowerPanelUtils.deviceInfoEnabled = PowerPanelUtils.levelPollEnabled = true;
        PowerPanelUtils.moduleCheckEnabled = PowerPanelUtils.expiryAlertEnabled = PowerPanelUtils.accountPollEnabled = true;
        PowerPanelUtils.startSharedDeviceTimer(getApplicationContext());
        PowerPanelUtils.startDeviceInfoTimer(getApplicationContext());
        PowerPanelUtils.startLevelTimer(getApplicationContext());
        PowerPanelUtils.startModuleTimer(getApplicationContext());
        PowerPanelUtils.startExpiryAlertTimer(getApplicationContext());
        PowerPanelUtils.startAccountTimer(getApplicationContext());
        // The account's e-mail and country (code 61); geocodeLocation reads the country.
        PowerPanelUtils.fetchUserInfo(getApplicationContext());

        selectPage(currentPage);
    }

    /**
     * Back from another screen, such as the site form going back after an add or returning with
     * CLEAR_TOP and SINGLE_TOP after an edit or delete: the current page is hidden and shown
     * afresh, so it reloads what the other screen changed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        pages[LicenseSession.getCurrentPage()].setUserVisibleHint(false);
        selectPage(LicenseSession.getCurrentPage());
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pageReceiver);
    }
}
