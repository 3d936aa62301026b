/*
 * Shows the details of the license held in LicenseSession: a toolbar title, three header texts
 * (price, order ID, date) and a RecyclerView of label/value rows. onCreate derives a plan label
 * from the license kind and uses it as the toolbar title. It then passes that label to
 * showOrderDetails, which reads the same session details, fills the header texts, builds the row
 * list and hands it to showDetailList. Nothing is fetched here: every value comes from the static
 * session state, so that state must be set before the activity is created. An alert receiver is
 * created in onCreate, registered in onStart and unregistered in onStop.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.DetailItem;
import com.selletra.powerpanellibrary.model.LicenseDetails;
import com.selletra.powerpanellibrary.model.LicenseKind;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.PlanDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * OrderDetailActivity: use to display Order detail
 */

public class OrderDetailActivity extends AppCompatActivity {

    private Toolbar                     toolbar;
    private TextView                    priceText, orderIdText, dateText;
    private LinearLayout                detailLayout;
    private RecyclerView                listView;
    /**
     * Built once in onCreate, and onStart and onStop register and unregister this same instance,
     * so it is assigned before the first onStart.
     */
    private BroadcastReceiver           alertReceiver;

    /**
     * Attached to the toolbar's navigation icon, so tapping it closes the screen the same way as
     * the system back action.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Show order detail
     */
    private void showOrderDetails(String planId) {

        // The details are read without a null check, so the session must hold license details
        // here. Each block below checks its own field and adds at most one row, in this order:
        // price, order type, order ID, license number, term, date.
        LicenseDetails details = LicenseSession.getLicenseDetails();
        List<DetailItem> rows = new ArrayList<>();
        // priceName feeds the header and includes the currency, while priceString feeds the price
        // row and leaves the currency out.
        String priceName = "", priceString = "";

        // Price
        if (details.getCurrency() != null) {
            priceName = details.getCurrency() + " ";
        }
        if (details.getPlanName() != null) {
            // Plan name and formatted price are joined with no separator. For currency "EUR", a
            // null plan name and a price of 10, the header gets "EUR " followed by the formatted
            // 10, and the row gets only the formatted 10.
            priceName += details.getPlanName();
            priceString += details.getPlanName();
        }
        if (details.getPrice() != null) {
            priceName += PowerPanelUtils.decimalFormat.format(details.getPrice());
            priceString += PowerPanelUtils.decimalFormat.format(details.getPrice());
        }
        // The header text is set even when every part is null, in which case it becomes empty.
        priceText.setText(priceName);
        // A currency alone adds no row, because only the plan name and the price go into
        // priceString.
        if (!priceString.isEmpty()) {
            DetailItem item = new DetailItem(getResources().getString(R.string.price_price), priceString, true);
            rows.add(item);
        }

        // Order type
        if (details.getKind() != null && !planId.isEmpty()) {
            DetailItem item;
            switch (details.getKind()) {
                case license:
                    item = new DetailItem(getResources().getString(R.string.license_license), planId, true);
                    rows.add(item);
                    break;

                case userPackage:
                    item = new DetailItem(getResources().getString(R.string.package_package), planId, true);
                    rows.add(item);
                    break;

                case plan:
                    item = new DetailItem(getResources().getString(R.string.plan_plan), planId, true);
                    rows.add(item);
                    break;
            }
        }

        // Order ID
        if (details.getLicenseKey() != null) {
            // The license key is shown both as the order ID header and as an order ID row.
            orderIdText.setText(details.getLicenseKey());
            DetailItem item = new DetailItem(getResources().getString(R.string.order_id), details.getLicenseKey(), true);
            rows.add(item);
        }

        // License number
        if (details.getKind() != null && details.getKind() == LicenseKind.license) {
            if (details.getProductName() != null) {
                DetailItem item = new DetailItem(getResources().getString(R.string.license_no), details.getProductName(), true);
                rows.add(item);
            }
        }

        // Purchased term
        if (details.getBillingPeriod() != null) {
            // Years come from the billing period's ordinal and days are that number times 365. An
            // ordinal of 2 gives "2", the year string, then " (730" followed by the days string
            // and ")".
            String periodString = details.getBillingPeriod().ordinal() +
                    " " + getResources().getString(R.string.year_extend) +
                    " (" + (details.getBillingPeriod().ordinal() * 365) +
                    getResources().getString(R.string.days_order) + ")";
            DetailItem item = new DetailItem(getResources().getString(R.string.period_extend), periodString, true);
            rows.add(item);
        }

        // Purchase date
        if (details.getExpiryTime() != null) {
            // Date treats the expiry time as epoch milliseconds, and the formatted result fills
            // both the date header and the purchase date row.
            String dateString = PowerPanelUtils.dateFormat.format(new Date(details.getExpiryTime()));
            dateText.setText(dateString);
            DetailItem item = new DetailItem(getResources().getString(R.string.purchase_date), dateString, true);
            rows.add(item);
        }

        // Rows reach the list only here, after all checks, so an order with every field null shows
        // an empty list.
        showDetailList(rows);
    }

    /**
     * Show order detail list
     */
    protected void showDetailList(List<DetailItem> list) {

        // A new adapter is created on every call, replacing any earlier list.
        OrderDetailAdapter adapter = new OrderDetailAdapter(list);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        // Setup toolbar
        toolbar = findViewById(R.id.my_toolbar);
        // The kind is read once for the null check, because switching on a null enum throws a
        // NullPointerException. For a null kind, planId stays empty.
        LicenseKind kind = LicenseSession.getLicenseDetails().getKind();
        String planId = "";

        if (kind != null) {
            switch (LicenseSession.getLicenseDetails().getKind()) {
                case license:
                    if (LicenseSession.getLicenseDetails().getServiceLevel() != null) {
                        // For a license the title is the level string plus the service level's
                        // ordinal; for example, ordinal 3 gives the level string followed by " 3".
                        planId = getResources().getString(R.string.level_level) + " " + LicenseSession.getLicenseDetails().getServiceLevel().ordinal();
                    }
                    break;

                case userPackage:
                    planId = PowerPanelUtils.getPlanName(LicenseSession.getLicenseDetails().getPackageType(), this);
                    // Falls through: a matching plan description replaces the package name

                case plan:
                    // The seats value is the key into the plan details map. If it is null, is not
                    // a key, or the description is null, planId keeps its earlier value: the
                    // package name for userPackage, or empty for plan.
                    if (LicenseSession.getLicenseDetails().getSeats() != null && LicenseSession.getPlanDetailsById().containsKey(LicenseSession.getLicenseDetails().getSeats())) {
                        PlanDetails plan = LicenseSession.getPlanDetailsById().get(LicenseSession.getLicenseDetails().getSeats());
                        if (plan.getDescription() != null) {
                            planId = plan.getDescription();
                        }
                    }
                    break;
            }
        }
        // The same planId is later passed to showOrderDetails, so the title and the order type row
        // show the same text.
        toolbar.setTitle(planId);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        //  Set objects
        priceText = findViewById(R.id.priceText);
        orderIdText  = findViewById(R.id.orderId);
        dateText  = findViewById(R.id.dateText);
        detailLayout = findViewById(R.id.detailLayout);
        // The cast works only if this drawable resource yields a GradientDrawable, whose fill is
        // then set to white.
        detailLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable layoutDrawable = (GradientDrawable)detailLayout.getBackground();
        layoutDrawable.setColor(Color.WHITE);
        listView = findViewById(R.id.listView);

        // Show order details
        showOrderDetails(planId);

        //  Set receivers
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        //  Remove broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        // Alerts are received only between onStart and onStop, and this registration is paired
        // with the unregister call in onStop.
        super.onStart();

        //  Add broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
