/*
 * Lists the subscription products held in LicenseSession under a toolbar with a back arrow.
 * onCreate styles the RecyclerView with a white rounded background and an inset divider, then
 * calls loadSites, which attaches a SiteListAdapter over a copy of the products.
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
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.SubscriptionProduct;

import java.util.ArrayList;
import java.util.List;

public class SiteListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Copies the session's products into a new ArrayList, so the adapter gets its own list. The
     * collection from getSubscriptionProducts must be non-null. Later changes to the session do
     * not appear until loadSites runs again.
     */
    protected void loadSites() {
        List<SubscriptionProduct> licenseProducts = new ArrayList<>();
        for (SubscriptionProduct product : LicenseSession.getSubscriptionProducts()) {
            licenseProducts.add(product);
        }
        SiteListAdapter adapter = new SiteListAdapter(licenseProducts, SiteListActivity.this, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_list);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.edit_site));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        recyclerView = findViewById(R.id.listView);
        // The rounded shape is set and then cast to GradientDrawable to fill it white. The cast
        // needs that resource to be a shape drawable.
        recyclerView.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable recyclerViewGradient = (GradientDrawable) recyclerView.getBackground();
        recyclerViewGradient.setColor(Color.parseColor("#ffffffff"));
        ListDividerDecoration divider = new ListDividerDecoration(SiteListActivity.this);
        // The divider is inset equally on both sides, as passed to ListDividerDecoration.
        divider.setLeftMargin(14.0F);
        divider.setRightMargin(14.0F);
        recyclerView.addItemDecoration(divider);

        // Called only from onCreate, so the list is built once per instance and is not refreshed
        // when the user returns to it.
        loadSites();
    }
}
