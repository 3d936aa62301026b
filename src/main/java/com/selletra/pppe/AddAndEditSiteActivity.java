/*
 * Runs one screen for creating or editing a site. A site has a name, a country, a location and a
 * target that is either a device or a group, and the location is given either as latitude and
 * longitude or as an address that is geocoded. onCreate takes the site from LicenseSession, where
 * none means add mode, builds the device and group choices with loadLists and then prefills the
 * widgets with fillForm, which depends on those lists. Popup menus write each choice into the
 * shared siteInfo object. Tapping done runs validateInput, which may geocode on a worker thread,
 * then validateRest, which copies the form into siteInfo and calls submitSite. The network
 * requests run on background threads and post their outcome back through runOnUiThread.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.ProductModel;
import com.selletra.powerpanellibrary.model.SubscriptionProduct;
import com.selletra.powerpanellibrary.model.TargetType;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * All form state lives in fields, and siteInfo is the one object that the popups, the validation
 * steps and the background requests read and write.
 */
public class AddAndEditSiteActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout nameLayout;
    private EditText nameInput;
    private RelativeLayout countryLayout;
    private TextView countryText;
    private LinearLayout locationLayout;
    private RelativeLayout locationClick;
    private TextView locationText;
    private LinearLayout addressLayout;
    private EditText addressInput;
    private LinearLayout latAndLonLayout;
    private EditText latInput;
    private EditText lonInput;
    private LinearLayout typeLayout;
    private RelativeLayout typeClick;
    private TextView typeText;
    private RelativeLayout selectLayout;
    private TextView selectText;
    private ProgressBar progressBar;
    private TextView deleteButton;

    /**
     * The site being edited, or a fresh object in add mode. It is non-null once onCreate has run,
     * and every popup handler and request reads it without a null check.
     */
    private SubscriptionProduct siteInfo;
    /**
     * Target ids already taken by other sites. loadLists fills these two lists and uses them only
     * to filter devices and groups.
     */
    private List<Integer> deviceIds = new ArrayList<>();
    private List<Integer> groupIds = new ArrayList<>();
    /**
     * Selectable targets, sorted by loadLists. A target popup item's order is its index in one of
     * these lists, so the lists must not change between building a popup and handling its click.
     */
    private List<UserProfile> devices = new ArrayList<>();
    private List<ProductModel> groups = new ArrayList<>();
    /**
     * Set by fillForm when the site already has a country, or by the country popup. validateRest
     * rejects the form while it is false.
     */
    private boolean countrySelected = false;
    /**
     * Starts true and is cleared in onCreate when the session holds no site. It chooses request 63
     * or 62, what happens after a successful save, and whether the delete button is shown.
     */
    private boolean editMode = true;

    private BroadcastReceiver alertReceiver;
    /**
     * Attached to the toolbar's navigation icon, so cancel behaves like the system back action.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            onBackPressed();
        }
    };

    /**
     * Sends siteInfo as eight positional string parameters: site id (or the word null when
     * adding), name, country, target type ordinal, target id, quoted address or null, latitude and
     * longitude. It must run only after validateRest has copied the form into siteInfo. The
     * progress bar stays visible until the response has been parsed.
     */
    private void submitSite (){
        progressBar.setVisibility(View.VISIBLE);
        final AddAndEditSiteActivity c = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient apiClient = new ApiClient(getApplicationContext());
                List<String> param = new ArrayList<>();
                param.add(editMode ? Integer.toString(siteInfo.getSiteId()) : "null");
                param.add(siteInfo.getName());
                param.add(siteInfo.getCountry());
                param.add(Integer.toString(siteInfo.getTargetType().ordinal()));
                param.add(Integer.toString(siteInfo.getTargetId()));
                // Only the address is quoted. An address of 5 Oak Road is sent as "5 Oak Road"
                // with its quotes. In latitude and longitude mode validateRest has set the address
                // to null, so the bare word null is sent.
                param.add(siteInfo.getAddress() != null ? "\""+siteInfo.getAddress()+"\"" : "null");
                param.add(Double.toString(siteInfo.getLatitude()));
                param.add(Double.toString(siteInfo.getLongitude()));
                // request 63 updates an existing site, 62 adds a new one
                final String responseStatus = apiClient.requestApi(editMode ? 63 : 62, param);
                // Stays false when the response is not valid JSON, lacks a result key or holds
                // JSON null there. Each of these cases is handled as a failed save.
                boolean result = false;
                try{
                    JSONObject responseObject = new JSONObject(responseStatus);
                    result = responseObject.isNull("result") ? false : responseObject.getBoolean("result");
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Hides the spinner on the UI thread before either outcome is handled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                if(result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After an edit this returns to the existing MainTabActivity.
                            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above it, and
                            // FLAG_ACTIVITY_SINGLE_TOP reuses that instance instead of creating
                            // another. After an add it simply goes back.
                            if(editMode){
                                Intent intent = new Intent(c, MainTabActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                            else {
                                onBackPressed();
                            }
                        }
                    });
                }
                else {
                    // The failure text is chosen by mode: edit_site_fail or add_site_fail.
                    PowerPanelUtils.showAlert(c, c, getResources().getString(editMode ? R.string.edit_site_fail : R.string.add_site_fail), true);
                }
            }
        }).start();
    }
    /**
     * Returns true only when the Geocoder finds at least one match, asking for at most one. That
     * match's latitude and longitude are stored through setLatitude and setLongitude. An
     * IOException leaves the result false, so the address is reported as invalid.
     */
    private boolean geocodeAddress(String address){
        // Called only from the worker thread that validateInput starts, because
        // getFromLocationName runs a blocking lookup.
        boolean status = false;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocationName(address, 1);
            // An empty result list leaves siteInfo's coordinates as they were and returns false.
            if(addresses.size() > 0) {
                status = true;
                siteInfo.setLatitude(addresses.get(0).getLatitude());
                siteInfo.setLongitude(addresses.get(0).getLongitude());
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return status;
    }
    /**
     * Accepts whatever Double.parseDouble accepts. For example 45.2 and -3 pass, while an empty
     * field or 12,5 throws NumberFormatException and yields false.
     */
    private boolean isNumber(String text){
        try {
            Double.parseDouble(text);
            return true;
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }
    /**
     * First stage of validation, started by the done menu item. It checks only the location for
     * the visible mode, then passes a verdict and a message to validateRest. In address mode that
     * hand-off happens later, in the geocoding thread's UI callback.
     */
    private void validateInput(){
        PowerPanelUtils.hideKeyboard(this);
        boolean valid = true;
        String message = "";
        // The location mode is decided by which layout is visible. Here latitude and longitude are
        // checked to be numbers; they are parsed when saved below.
        if(latAndLonLayout.getVisibility() == View.VISIBLE) {
            if (!isNumber(latInput.getText().toString()) || !isNumber(lonInput.getText().toString())) {
                valid = false;
                message = getResources().getString(R.string.lat_lon_msg);
            }
        }
        else if(addressLayout.getVisibility() == View.VISIBLE) {
            if (addressInput.getText().toString().trim().isEmpty()) {
                valid = false;
                message = getResources().getString(R.string.input_address_msg);
            }
            else {
                // The trimmed address is captured in a final local because the worker thread reads
                // it after this method has returned.
                final String address = addressInput.getText().toString().trim();
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean found = geocodeAddress(address);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                validateRest(found, found ? "" : getResources().getString(R.string.address_invalid_msg));
                            }
                        });
                    }
                }).start();
                // Returns without calling validateRest here; the UI-thread callback above calls it
                // once geocoding ends. Either path therefore calls validateRest exactly once per
                // tap.
                return;
            }
        }
        validateRest(valid, message);
    }
    /**
     * Second stage: checks the name, then the country, then the target, and any failure here
     * replaces the message passed in. For example, an unparseable latitude together with a blank
     * name shows site_name_msg. The latitude message appears only once the name, country and
     * target all pass. On success the form is copied into siteInfo and submitSite is called.
     */
    private void validateRest(boolean valid, String message){
        if(nameInput.getText().toString().trim().isEmpty()) {
            valid = false;
            message = getResources().getString(R.string.site_name_msg);
        }
        else if(!countrySelected) {
            valid = false;
            message = getResources().getString(R.string.select_country_msg);
        }
        else if(siteInfo.getTargetId() == null) {
            switch (siteInfo.getTargetType()) {
                case device:
                    valid = false;
                    message = getResources().getString(R.string.select_device_msg);
                    break;
                case group:
                    valid = false;
                    message = getResources().getString(R.string.select_group_msg);
                    break;
                default:
                    valid = false;
                    break;
            }
        }
        if(!valid) {
            PowerPanelUtils.showAlert(this, this, message, true);
        }
        else {
            siteInfo.setName(nameInput.getText().toString().trim());
            siteInfo.setCountry(countryText.getText().toString());
            // In address mode the coordinates already in siteInfo come from geocodeAddress. In
            // latitude and longitude mode the address is cleared, and the typed numbers, already
            // checked by isNumber, are parsed here.
            if(addressLayout.getVisibility() == View.VISIBLE){
                siteInfo.setAddress(addressInput.getText().toString().trim());
            }
            else {
                siteInfo.setAddress(null);
                siteInfo.setLatitude(Double.parseDouble(latInput.getText().toString()));
                siteInfo.setLongitude(Double.parseDouble(lonInput.getText().toString()));
            }
            submitSite();

        }
    }
    /**
     * Asks the server to delete the current site, using request 64 with the site id as its only
     * parameter. The delete button that calls this is shown only in edit mode.
     */
    private void deleteSite (){
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient apiClient = new ApiClient(getApplicationContext());
                List<String> param = new ArrayList<>();
                param.add(editMode ? Integer.toString(siteInfo.getSiteId()) : "null");
                // request 64 deletes the site
                final String responseStatus = apiClient.requestApi(64, param);
                boolean result = false;
                try{
                    JSONObject responseObject = new JSONObject(responseStatus);
                    result = responseObject.isNull("result") ? false : responseObject.getBoolean("result");
                } catch (Exception e) {
                    e.getStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // On success the matching entry is removed from the session's subscription list,
                // so code reading LicenseSession no longer finds it. The break right after remove
                // ends the loop before it iterates over the changed list.
                if(result) {
                    for (SubscriptionProduct sub : LicenseSession.getSubscriptionProducts()){
                        if(siteInfo != null && siteInfo.getSiteId().equals(sub.getSiteId())){
                            LicenseSession.getSubscriptionProducts().remove(sub);
                            break;
                        }
                    }
                }
                else {
                    PowerPanelUtils.showAlert(AddAndEditSiteActivity.this, AddAndEditSiteActivity.this, getResources().getString(R.string.delete_site_fail), true);
                }
                // Returns to MainTabActivity only on success, after the session list has been
                // updated.
                if(result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(AddAndEditSiteActivity.this, MainTabActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Builds the choices for the target popup. The first loop collects target ids held by other
     * sites, but leaves out the current site's own target so it stays selectable when editing.
     * Devices that report isSubscribed, or whose key is in deviceIds, are skipped, as are groups
     * whose key is in groupIds. It appends to the fields, so it runs once and before fillForm.
     */
    private void loadLists(){
        for (SubscriptionProduct sub : LicenseSession.getSubscriptionProducts()){
            // A site without a target reserves nothing.
            if(sub.getTargetId() == null){
                continue;
            }
            switch (sub.getTargetType()){
                case device:
                    boolean include = false;
                    // Example: editing a site that targets device 7 while another site targets
                    // device 9 gives deviceIds [9]. Device 7 can then still be picked, but device
                    // 9 cannot.
                    if(siteInfo != null && siteInfo.getTargetId() != null && siteInfo.getTargetType() != null && siteInfo.getTargetType() == TargetType.device){
                        if(sub.getTargetId().equals(siteInfo.getTargetId())){
                            include = true;
                        }
                    }
                    if(!include) {
                        deviceIds.add(sub.getTargetId());
                    }
                    break;
                case group:
                    include = false;
                    if(siteInfo != null && siteInfo.getTargetId() != null && siteInfo.getTargetType() != null && siteInfo.getTargetType() == TargetType.group){
                        if(sub.getTargetId().equals(siteInfo.getTargetId())){
                            include = true;
                        }
                    }
                    if(!include) {
                        groupIds.add(sub.getTargetId());
                    }
                    break;
            }
        }
        // A device is excluded when its map key equals a target id already in use by another site.
        for (Map.Entry<Integer, UserProfile> dev : LicenseSession.getProductsById().entrySet()){
            if(dev.getValue().isSubscribed()) {
                continue;
            }
            if(!deviceIds.contains(dev.getKey())) {
                devices.add(dev.getValue());
            }
        }
        for (Map.Entry<Integer, ProductModel> group : LicenseSession.getProductModels().entrySet()){
            if(!groupIds.contains(group.getKey())) {
                groups.add(group.getValue());
            }
        }
        // Sorting by email and by name sets the order of the popup items. The click handler maps
        // an item's order straight back to an index in these lists.
        Collections.sort(devices, new Comparator<UserProfile>() {
            @Override
            public int compare(UserProfile first, UserProfile second) {
                return first.getEmail().compareTo(second.getEmail());
            }
        });
        Collections.sort(groups, new Comparator<ProductModel>() {
            @Override
            public int compare(ProductModel first, ProductModel second) {
                return first.getName().compareTo(second.getName());
            }
        });
    }
    /**
     * Copies an existing siteInfo into the widgets, and leaves widgets at their layout values when
     * a field is null. It needs devices and groups from loadLists to find the label for the
     * current target.
     */
    private void fillForm(){
        if(siteInfo != null) {
            if(siteInfo.getName() != null) {
                nameInput.setText(siteInfo.getName());
            }
            if(siteInfo.getCountry() != null) {
                countryText.setText(siteInfo.getCountry());
                countryText.setTextColor(Color.BLACK);
                countrySelected = true;
            }
            // A stored address switches the form to address mode. Otherwise the location mode is
            // left as the layout defines it.
            if (siteInfo.getAddress() != null) {
                locationText.setText(getResources().getString(R.string.address_site));
                addressLayout.setVisibility(View.VISIBLE);
                latAndLonLayout.setVisibility(View.GONE);
                addressInput.setText(siteInfo.getAddress());
            }
            // Coordinates are filled in even when the address is shown, so switching to latitude
            // and longitude mode shows the stored values.
            if (siteInfo.getLatitude() != null && siteInfo.getLongitude() != null) {
                latInput.setText(Double.toString(siteInfo.getLatitude()));
                lonInput.setText(Double.toString(siteInfo.getLongitude()));
            }
            if(siteInfo.getTargetType() != null) {
                switch (siteInfo.getTargetType()) {
                    case device:
                        typeText.setText(getResources().getString(R.string.device_device));
                        if (siteInfo.getTargetId() != null) {
                            // Devices are matched on getAccessLevel, the same value the target
                            // popup stores as the target id. If the target is not in devices, the
                            // select text is left unchanged.
                            for (UserProfile dev : devices) {
                                if (dev.getAccessLevel() == siteInfo.getTargetId()) {
                                    selectText.setText(dev.getEmail());
                                    selectText.setTextColor(Color.BLACK);
                                }
                            }
                        }
                        break;
                    case group:
                        typeText.setText(getResources().getString(R.string.group_alert));
                        if (siteInfo.getTargetId() != null) {
                            for (ProductModel group : groups) {
                                if (group.getGroupId() == siteInfo.getTargetId()) {
                                    selectText.setText(group.getName());
                                    selectText.setTextColor(Color.BLACK);
                                }
                            }
                        }
                        break;
                }
            }
            else {
                // A site with no target type gets setTargetType(TargetType.device) so the type switches
                // elsewhere have a value.
                siteInfo.setTargetType(TargetType.device);
            }
        }
    }
    /**
     * menuType 1 is country, 2 is location mode, 3 is target type and 4 is target. Every item has
     * id 0, so the click handler tells items apart by item.getOrder(), countries by their title.
     */
    public void showPopupMenu(View v, final int menuType) {
        PopupMenu popup = new PopupMenu(v.getContext(), v , Gravity.RIGHT);
        switch (menuType){
            case 1:
                for(int i = 0; i < PowerPanelUtils.remoteNames.size(); i++){
                    popup.getMenu().add(Menu.NONE, 0, i, PowerPanelUtils.remoteNames.get(i));
                 }
                // A stored country that is not in remoteNames is appended last, so the current
                // value still appears as a choice.
                if(siteInfo != null && siteInfo.getCountry() != null && !PowerPanelUtils.remoteNames.contains(siteInfo.getCountry())) {
                    popup.getMenu().add(Menu.NONE, 0, PowerPanelUtils.remoteNames.size(), siteInfo.getCountry());
                 }
                break;
            case 2:
                popup.getMenu().add(Menu.NONE, 0, 0, getResources().getString(R.string.lat_lon));
                popup.getMenu().add(Menu.NONE, 0, 1, getResources().getString(R.string.address_site));
                break;
            case 3:
                popup.getMenu().add(Menu.NONE, 0, 0, getResources().getString(R.string.device_device));
                popup.getMenu().add(Menu.NONE, 0, 1, getResources().getString(R.string.group_alert));
                break;
            case 4:
                // Only device and group targets add items; any other target type leaves the menu
                // empty.
                if(siteInfo.getTargetType() != null) {
                    switch (siteInfo.getTargetType()) {
                        case device:
                            for(int i = 0; i < devices.size(); i++){
                                popup.getMenu().add(Menu.NONE, 0, i, devices.get(i).getEmail());
                            }
                            break;
                        case group:
                            for(int i = 0; i < groups.size(); i++){
                                popup.getMenu().add(Menu.NONE, 0, i, groups.get(i).getName());
                            }
                            break;
                    }
                }
                break;
        }
        // Runs on the UI thread and, for the given menuType, updates both the widgets and
        // siteInfo.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (menuType) {
                    case 1:
                        countryText.setText(item.getTitle());
                        countryText.setTextColor(Color.BLACK);
                        countrySelected = true;
                        // Stored at once, though validateRest later sets the country again from
                        // countryText, which holds the same title.
                        siteInfo.setCountry(item.getTitle().toString());
                        break;
                    case 2:
                        // Order 0 is latitude and longitude and order 1 is address. The two
                        // layouts are toggled opposite each other so exactly one is visible, and
                        // validateInput relies on that to pick which check to run.
                        latAndLonLayout.setVisibility(item.getOrder() == 0 ? View.VISIBLE : View.GONE);
                        addressLayout.setVisibility(item.getOrder() == 0 ? View.GONE : View.VISIBLE);
                        locationText.setText(getResources().getString(item.getOrder() == 0 ? R.string.lat_lon : R.string.address_site));
                        break;
                    case 3:
                        // Choosing the type already in effect, judged by its ordinal against the
                        // item order, changes nothing, so the current target is kept.
                        if(siteInfo.getTargetType().ordinal() == item.getOrder()){
                            break;
                        }
                        switch (item.getOrder()) {
                            case 0:
                                typeText.setText(getResources().getString(R.string.device_device));
                                selectText.setTextColor(Color.parseColor("#cccccc"));
                                selectText.setText(getResources().getString(R.string.select_device));
                                // Changing the type passes null to setTargetId and resets the
                                // select text to its placeholder, so a target of the new type has
                                // to be chosen.
                                siteInfo.setTargetId(null);
                                siteInfo.setTargetType(TargetType.device);
                                break;
                            case 1:
                                typeText.setText(getResources().getString(R.string.group_alert));
                                selectText.setTextColor(Color.parseColor("#cccccc"));
                                selectText.setText(getResources().getString(R.string.select_group));
                                siteInfo.setTargetId(null);
                                siteInfo.setTargetType(TargetType.group);
                                break;
                        }
                        break;
                    case 4:
                        switch (siteInfo.getTargetType()) {
                            case device:
                                selectText.setTextColor(Color.BLACK);
                                // item.getOrder() is the index assigned when case 4 built the
                                // menu. For example, tapping the third email gives order 2 and
                                // selects devices.get(2).
                                selectText.setText(devices.get(item.getOrder()).getEmail());
                                siteInfo.setTargetId(devices.get(item.getOrder()).getAccessLevel());
                                break;
                            case group:
                                selectText.setTextColor(Color.BLACK);
                                selectText.setText(groups.get(item.getOrder()).getName());
                                siteInfo.setTargetId(groups.get(item.getOrder()).getGroupId());
                                break;
                        }
                        break;
                }
                return true;
            }
        });
        // Inflates empty_menu into the same menu after the items above were added, then shows the
        // popup.
        popup.inflate(R.menu.empty_menu);
        popup.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_and_edit_site);
        siteInfo = LicenseSession.getSubscriptionProduct();
        toolbar = findViewById(R.id.my_toolbar);
        // The title is chosen before siteInfo is replaced below, because that null check is what
        // marks add mode.
        toolbar.setTitle(getResources().getString(siteInfo == null ? R.string.add_site : R.string.edit_site));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_cancel);
        toolbar.setNavigationOnClickListener(backListener);
        // Add mode: a fresh SubscriptionProduct lets every later step use siteInfo without null
        // checks. Clearing editMode selects request 62 and back navigation after a save.
        if(siteInfo == null) {
            siteInfo = new SubscriptionProduct();
            editMode = false;
        }
        nameLayout = findViewById(R.id.nameLayout);
        this.nameLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast requires corner_radius_10 to inflate as a GradientDrawable, and setColor then
        // fills the rounded shape with white. The same steps repeat for each card below.
        GradientDrawable nameDrawable = (GradientDrawable)this.nameLayout.getBackground();
        nameDrawable.setColor(Color.WHITE);
        nameInput = findViewById(R.id.nameInput);
        countryLayout = findViewById(R.id.countryLayout);
        this.countryLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable countryDrawable = (GradientDrawable)this.countryLayout.getBackground();
        countryDrawable.setColor(Color.WHITE);
        this.countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, 1);
            }
        });
        countryText = findViewById(R.id.countryText);
        locationLayout = findViewById(R.id.locationLayout);
        this.locationLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable locationDrawable = (GradientDrawable)this.locationLayout.getBackground();
        locationDrawable.setColor(Color.WHITE);
        locationClick = findViewById(R.id.locationClick);
        this.locationClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, 2);
            }
        });
        locationText = findViewById(R.id.locationText);
        addressLayout = findViewById(R.id.addressLayout);
        addressInput = findViewById(R.id.addressInput);
        latAndLonLayout = findViewById(R.id.latAndLonLayout);
        latInput = findViewById(R.id.latInput);
        lonInput = findViewById(R.id.lonInput);
        typeLayout = findViewById(R.id.typeLayout);
        this.typeLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable typeDrawable = (GradientDrawable)this.typeLayout.getBackground();
        typeDrawable.setColor(Color.WHITE);
        typeClick = findViewById(R.id.typeClick);
        this.typeClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, 3);
            }
        });
        typeText = findViewById(R.id.typeText);
        selectLayout = findViewById(R.id.selectLayout);
        this.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, 4);
            }
        });
        selectText = findViewById(R.id.selectText);
        progressBar = findViewById(R.id.progressBar);
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable buttonDrawable = (GradientDrawable)deleteButton.getBackground();
        buttonDrawable.setColor(getResources().getColor(R.color.pppeRed));
        // Delete appears only in edit mode, when siteInfo came from the session.
        deleteButton.setVisibility(!editMode ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSite ();
            }
        });
        // loadLists must come before fillForm, which searches devices and groups for the current
        // target's label.
        loadLists();
        fillForm();
        // Created here, registered in onStart and unregistered in onStop for the "alertMessage"
        // action.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The done item is the only caller of validateInput, so every save starts here.
        MenuItem done = menu.add("done");
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        done.setIcon(R.drawable.btn_titlebar_done);
        done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                validateInput();
                return true;
            }
        });
        return true;
    }
    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }
    @Override
    public void onStart(){
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("alertMessage"));
    }
}
