/*
 * Shows the fixed list of strings in PowerPanelUtils.wifiSecurityTypes inside a rounded white
 * RecyclerView with inset dividers. onCreate sets up the toolbar, background and divider
 * decoration. onStart then fills the list every time the screen becomes visible.
 */
package com.selletra.pppe;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;

import java.util.Arrays;
import java.util.List;

public class SecurityActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView securityList;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onBackPressed();
        }
    };

    //Populate Security List
    protected void populateList() {
        // Arrays.asList gives a fixed-size list backed by the shared array, so the adapter sees
        // the array's current contents.
        List<String> items = Arrays.asList(PowerPanelUtils.wifiSecurityTypes);

        SecurityListAdapter adapter = new SecurityListAdapter(items, this);

        securityList.setAdapter(adapter);
        securityList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_security);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.security_connect));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        securityList = findViewById(R.id.securityView);
        securityList.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable drawable = (GradientDrawable)securityList.getBackground();
        drawable.setColor(Color.WHITE);

        ListDividerDecoration dividerItemDecoration = new ListDividerDecoration(this);
        // Indents each divider by 12 so that it does not span the full width of the rounded list.
        dividerItemDecoration.setInset(12.0f);
        securityList.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, after onCreate has found securityList, so returning to the screen
        // attaches a fresh adapter.
        populateList();
    }
}
