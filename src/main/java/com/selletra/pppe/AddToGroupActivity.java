/*
 * Shows the session's product models in a list sorted by name, and offers an add row. The add row
 * starts AddGroupActivity with a new model holding the default product's access level. Progress
 * and results arrive as "selectGroup" broadcasts with action codes 0, 1 and 2, which move the
 * screen between busy, done and failed states. isBusy blocks the add row while a request runs.
 * isPaused keeps a finished request from closing the screen, or from passing true to the alert,
 * while the screen is not resumed. The list is rebuilt on each onStart, so returning from another
 * screen shows the current models.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AddToGroupActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RelativeLayout addLayout;
    private RecyclerView listView;
    private ProgressBar progressBar;

    private BroadcastReceiver alertReceiver;
    private BroadcastReceiver groupReceiver;

    /**
     * True between onPause and onResume. While it is set, a success skips onBackPressed and a
     * failure passes false to showAlert.
     */
    private boolean isPaused = false;
    /**
     * Set by action 0 and cleared by actions 1 and 2. While it is set, the add row ignores taps.
     */
    private boolean isBusy = false;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to -1, so a broadcast without an action falls through the switch
            // and changes nothing.
            int action = intent.getExtras().getInt("action", -1);
            int dcode = intent.getExtras().getInt("dcode", -1);

            switch (action) {
                // Action 0 means a request has started; the spinner shows until action 1 or 2
                // arrives.
                case 0:
                    isBusy = true;
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    isBusy = false;
                    progressBar.setVisibility(View.INVISIBLE);

                    // Only a non-negative dcode is recorded, so a success without dcode still ends
                    // the busy state but adds no region id.
                    if (dcode >= 0)
                        LicenseSession.getRegionIds().add(dcode);

                    // While paused, the screen stays open after a success, though the region id is
                    // still recorded.
                    if(!isPaused)
                        onBackPressed();
                    break;
                // Action 2 is a failure: it ends the busy state and shows the edit_group_msg
                // alert.
                case 2:
                    isBusy = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    PowerPanelUtils.showAlert(AddToGroupActivity.this, AddToGroupActivity.this,
                            getResources().getString(R.string.edit_group_msg), !isPaused);
                    break;
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    protected void populateList() {
        // values() is a Collection, so it is copied into a list that can be sorted.
        ArrayList<ProductModel> models = new ArrayList<>(LicenseSession.getProductModels().values());

        Collections.sort(models, new Comparator<ProductModel>() {
            @Override
            public int compare(final ProductModel e1, final ProductModel e2) {
                // String.compareTo orders by character code, so uppercase initials sort before
                // lowercase ones; for example, "Zone" comes before "alpha".
                return e1.getName().compareTo(e2.getName());
            }
        });

        // A fresh adapter and layout manager are set on each call, and populateList runs on every
        // onStart.
        GroupListAdapter adapter = new GroupListAdapter(models, this);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_group);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.add_to_group));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backClickListener);

        addLayout = findViewById(R.id.addLayout);
        addLayout.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) addLayout.getBackground().mutate()).setColor(Color.WHITE);

        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy) {
                    // A new ProductModel replaces the session's current one. Its only device id is
                    // the default product's access level, and the started screen receives
                    // fromAddToGroup set to true.
                    LicenseSession.setProductModel(new ProductModel());
                    LicenseSession.getProductModel().getDeviceIds().add(LicenseSession.getDefaultProduct().getAccessLevel());

                    Intent i = new Intent();
                    i.putExtra("fromAddToGroup", true);
                    i.setClass(v.getContext(), AddGroupActivity.class);
                    startActivity(i);
                }
            }
        });

        listView = findViewById(R.id.listView);
        listView.setBackgroundResource(R.drawable.corner_radius_10);
        ((GradientDrawable) listView.getBackground().mutate()).setColor(Color.WHITE);

        ListDividerDecoration divider = new ListDividerDecoration(this);
        divider.setLeftMargin(15.0f);
        divider.setRightMargin(15.0f);
        listView.addItemDecoration(divider);

        progressBar = findViewById(R.id.progressBar);

        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
        // groupReceiver is the same object as actionReceiver; this reference is the one registered
        // here and unregistered in onDestroy.
        groupReceiver = actionReceiver;
        // Registered once: it stays while the screen is paused, so a result that comes back
        // meanwhile is still recorded, and goes in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(groupReceiver, new IntentFilter("selectGroup"));
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // Here the alert receiver follows pause and resume, rather than start and stop as on the
        // other alert screens.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        populateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;

        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the "selectGroup" registration made in onCreate, so group results stop arriving
        // only when the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupReceiver);
    }

}
