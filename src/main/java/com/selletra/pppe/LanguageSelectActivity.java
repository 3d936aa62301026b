/*
 * Shows the language list in a rounded white RecyclerView card, with a back button in the toolbar.
 * LanguageListAdapter supplies the rows and is attached once in onCreate by loadLanguages; this
 * class only sets up the view. While started, the activity listens for "alertMessage" local
 * broadcasts through a PowerPanelUtils.AlertReceiver.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;

public class LanguageSelectActivity extends AppCompatActivity {

    private RecyclerView languageList;
    private Toolbar toolbar;

    private BroadcastReceiver languageReceiver;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LanguageSelectActivity.this.onBackPressed();
        }
    };

    /**
     * Attaches a new adapter and layout manager; it needs languageList from onCreate, so it must
     * run after the findViewById call there.
     */
    protected void loadLanguages() {
        LanguageListAdapter eventAdapter = new LanguageListAdapter(this);
        languageList.setAdapter(eventAdapter);

        languageList.setLayoutManager(new LinearLayoutManager(LanguageSelectActivity.this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.language_settings));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        languageList = findViewById(R.id.languageView);
        ListDividerDecoration itemDecoration = new ListDividerDecoration(this);
        // The equal left and right margins inset the dividers from both sides of the card.
        itemDecoration.setLeftMargin(20.0f);
        itemDecoration.setRightMargin(20.0f);
        languageList.addItemDecoration(itemDecoration);

        // The cast requires corner_radius_10 to be a shape drawable; setColor then fills it white.
        languageList.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable roundRect = (GradientDrawable) languageList.getBackground();
        roundRect.setColor(Color.WHITE);

        loadLanguages();

        // Registered in onStart for "alertMessage" local broadcasts and unregistered in onStop.
        languageReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so alerts are handled only
        // while the activity is started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(languageReceiver, new IntentFilter("alertMessage"));
    }
}
