/*
 * Shows a searchable list of the UserProfile entries held in LicenseSession.getProductsByName(),
 * sorted by email. onCreate wires the views, focuses the search field and forces the soft keyboard
 * open, then loadItems fills allItems and displays it. On every edit, the TextWatcher filters
 * allItems by email and hands the result to showResults, which builds a new adapter. An alert
 * receiver for "alertMessage" local broadcasts is registered in onStart and unregistered in
 * onStop.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanellibrary.ListDividerDecoration;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchActivity extends AppCompatActivity {
    /**
     * Sorted master list built by loadItems; the watcher only reads it and builds its filtered
     * results in a separate list.
     */
    private List<UserProfile> allItems = new ArrayList<>();
    private RecyclerView searchList;
    private EditText searchText;
    private LinearLayout searchLayout;
    private InputMethodManager inputMethodManager;
    private BroadcastReceiver alertReceiver;

    //Toolbar back button listener
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Closes the keyboard that onCreate forced open before the screen finishes.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            finish();
        }
    };

    //Add search key text listener
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }
        @Override
        public void afterTextChanged(Editable editable) {
            //Filter list by search text
            List<UserProfile> searchItems = new ArrayList<>();
            // With an empty query the master list itself is shown, not a copy, so clearing the
            // field restores the full sorted order.
            if (editable.toString().isEmpty())
                searchItems = allItems;
            else {
                for (UserProfile item: allItems) {
                    // Both sides are lowercased, so this is a case-insensitive substring test:
                    // typing "Ex" keeps an email such as "text@host". Filtering starts from
                    // allItems on every edit, not from the previous result.
                    if (item.getEmail().toLowerCase().contains(editable.toString().toLowerCase()))
                        searchItems.add(item);
                }
            }

            showResults(searchItems);
        }
    };

    //Load all device name
    private void loadItems() {
        // Copying the map's values into a new list means the sort below never reorders anything
        // inside LicenseSession.
        allItems = new ArrayList<>(LicenseSession.getProductsByName().values());

        //Sort list by name
        Collections.sort(allItems, new Comparator<UserProfile>() {
            public int compare(UserProfile item1, UserProfile item2) {
                // String.compareTo is case-sensitive, so emails starting with an uppercase letter
                // sort before lowercase ones.
                return (item1.getEmail().compareTo(item2.getEmail()));
            }
        });

        showResults(allItems);
    }

    //Show device list
    protected void showResults(List<UserProfile> items) {
        // A new adapter and layout manager are attached on every call, so each keystroke rebuilds
        // the whole list view.
        SearchAdapter adapter = new SearchAdapter(items, this, this);

        searchList.setAdapter(adapter);
        searchList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        searchLayout = findViewById(R.id.searchLayout);
        searchLayout.setBackgroundResource(R.drawable.corner_radius_10);
        // The cast works only because the background was just set to the corner_radius_10
        // resource; the tint is then applied to that shape.
        GradientDrawable drawable = (GradientDrawable)searchLayout.getBackground();
        drawable.setColor(Color.parseColor("#484c5a"));

        searchList = findViewById(R.id.searchView);
        ListDividerDecoration dividerItemDecoration = new ListDividerDecoration(this);
        searchList.addItemDecoration(dividerItemDecoration);

        searchText = findViewById(R.id.searchText);
        searchText.setFocusableInTouchMode(true);
        // The field takes focus at once so that the keyboard opened below types into it.
        searchText.requestFocus();
        searchText.addTextChangedListener(searchWatcher);

        inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        // Must run after searchList is found, because showResults uses it.
        loadItems();
        // Created once here; onStart and onStop register and unregister this same instance.
        alertReceiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver,
                new IntentFilter("alertMessage"));
    }
}
