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

import java.util.ArrayList;
import java.util.List;

/**
 * Occupation picker for sign-up. Lists the labels of PowerPanelUtils.planLabelIds; the chosen row
 * becomes SignUp1Activity.occupationIndex (see OptionListAdapter).
 */
public class OccupationActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private RecyclerView occupationList;

    private BroadcastReceiver alertReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_occupation);

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.occupation_sign));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(onBackClick);

        occupationList = (RecyclerView) findViewById(R.id.occupationView);
        ListDividerDecoration decoration = new ListDividerDecoration(this);
        decoration.setLeftMargin(20f);
        decoration.setRightMargin(20f);
        occupationList.addItemDecoration(decoration);
        occupationList.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable background = (GradientDrawable) occupationList.getBackground();
        background.setColor(Color.WHITE);

        List<String> occupations = new ArrayList<>();
        for (int labelId : PowerPanelUtils.planLabelIds) {
            occupations.add(getResources().getString(labelId));
        }
        occupationList.setAdapter(new OptionListAdapter(occupations, this, this));
        occupationList.setLayoutManager(new LinearLayoutManager(this));

        alertReceiver = new PowerPanelUtils.AlertReceiver(this, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }

    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
}
