/*
 * Tests map sites against the cloud. Accounts, UPS reports, groups and sites are seeded at the
 * cloud, the user signs in, and mapTab opens the map. The toolbar's edit and add entries then lead
 * to the site list and the add-and-edit form. choose and done drive that form, and site reads back
 * the account's single stored site so tests can compare its JSON fields. The geocoding service is
 * given known places so country and address lookups resolve to fixed coordinates.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.StatusLevel;
import com.selletra.standin.GeocodingService;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** Map sites: the site list, and adding, editing and deleting a site with the form's checks. */
public class SitesTest extends AppRunner {

    /** Taps a row of the site form and picks the popup entry with that title. */
    static void choose(AddAndEditSiteActivity form, int row, String entry) {
        form.findViewById(row).performClick();
        pickItem(entry);
    }

    static void done(AddAndEditSiteActivity form) {
        // The form's save is the toolbar entry titled done, found the same way as the group
        // screens' entries.
        GroupsTest.toolbarEntry(form, "done");
    }

    /** The map tab, open (the account has the module) and with its own toolbar entries in place. */
    static GoogleMap mapTab(MainTabActivity tabs) {
        GoogleMap map = MapTest.openMap(tabs);
        // Tests tap edit or add straight after this, so the wait covers both the toolbar entry and
        // the cover view going away.
        waitFor("map open", () -> GroupsTest.entry(tabs, "edit") != null
                && MapTest.mapPage(tabs).findViewById(R.id.coverView).getVisibility() == View.GONE);
        return map;
    }

    /** The account's one site at the cloud, or null. */
    static JSONObject site(String email) {
        try {
            // Null for zero sites or for more than one, so it doubles as a waitFor condition for
            // the first save; the list is fetched twice, once to count it and once to read it.
            return cloud.sites(email).length() == 1 ? cloud.sites(email).getJSONObject(0) : null;
        } catch (org.json.JSONException e) {
            // The JSON error is rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void siteListShowsEachSiteAndOpensItsFormWithItsOwnTargetAndCountry() throws Exception {
        String me = "s1@example.com";
        cloud.addAccount(me, "Secret123", "Sia", "Map", "Taiwan", false);
        // S1-A and S1-B each report once; statusOf below marks S1-A critical, which is what the
        // first row's icon shows.
        ups(me, "S1-A", "Alpha").report(2, "{}");
        ups(me, "S1-B", "Bravo").report(0, "{}");
        int rack = cloud.addGroup(me, "Rack", "S1-B");
        // Head office targets device S1-A with group 0. Plant has no device, targets the Rack
        // group and has a country outside the service's list.
        cloud.addSite(me, "Head office", "Taiwan", "S1-A", 0, 25.03, 121.56);
        cloud.addSite(me, "Plant", "Atlantis", null, rack, 35.68, 139.69);
        cloud.giveModules(me, "Global Map");
        MainTabActivity tabs = signIn(me, "Secret123");
        MapTest.statusOf("S1-A", StatusLevel.critical);
        GoogleMap map = mapTab(tabs);
        // Both seeded sites must be on the map before the list is opened.
        waitFor("sites", () -> map.getMarkers().size() == 2);

        GroupsTest.toolbarEntry(tabs, "edit");
        SiteListActivity list = next(tabs, SiteListActivity.class);
        RecyclerView rows = list.findViewById(R.id.listView);
        // Rows come in the order the sites were added.
        assertEquals(List.of("Head office", "Plant"), rows(rows, R.id.siteName));
        assertEquals(List.of("Taiwan", "Atlantis"), rows(rows, R.id.siteCountry));
        // Head office follows S1-A's critical status, while Plant, whose group holds only S1-B,
        // shows normal.
        assertEquals(R.drawable.map_icon_critical, shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.map_icon_normal, shadowOf(((ImageView) rows.getChildAt(1).findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());

        // Plant, row 1, opens the form in edit mode filled from the stored site.
        rows.getChildAt(1).findViewById(R.id.listLayout).performClick();
        AddAndEditSiteActivity form = next(list, AddAndEditSiteActivity.class);
        assertEquals(form.getString(R.string.edit_site), ((Toolbar) form.findViewById(R.id.my_toolbar)).getTitle().toString());
        assertEquals("Plant", ((EditText) form.findViewById(R.id.nameInput)).getText().toString());
        // A group target shows the group label as its type and the group's name as the selection.
        assertEquals(form.getString(R.string.group_alert), text(form, R.id.typeText));
        assertEquals("Rack", text(form, R.id.selectText));
        assertEquals("35.68", ((EditText) form.findViewById(R.id.latInput)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.deleteButton).getVisibility());
        // The site's own country, which the service's list lacks, comes after that list and can be picked again.
        choose(form.findViewById(R.id.countryLayout), PowerPanelUtils.remoteNames.size());
        assertEquals("Atlantis", text(form, R.id.countryText));
        choose(form, R.id.countryLayout, "Japan");
        assertEquals("Japan", text(form, R.id.countryText));
    }

    @Test
    public void aSiteIsAddedByAddressFromTheMapThenEditedAndDeleted() throws Exception {
        String me = "s2@example.com";
        cloud.addAccount(me, "Secret123", "Sia", "Map", "Taiwan", false);
        int alpha = ups(me, "S2-A", "Alpha").report(0, "{}").dcode;
        int rack = cloud.addGroup(me, "Rack", "S2-A");
        cloud.giveModules(me, "Global Map");
        // The geocoder knows both places: the country, for centring the map, and the address the
        // form will resolve.
        GeocodingService.addPlace("Taiwan", 23.7, 121.0);
        GeocodingService.addPlace("1 Main St, Taipei", 25.04, 121.53);
        MainTabActivity tabs = signIn(me, "Secret123");
        // The test waits until getAccessToken gives the account's country, Taiwan, so the account
        // info is in before the map opens.
        waitFor("account info", () -> "Taiwan".equals(LicenseSession.getAccessToken()));

        // With no site yet the map centres on the account's country.
        GoogleMap map = mapTab(tabs);
        // 23.7, 121.0 is Taiwan's geocoded place, since the account has no site yet.
        waitFor("centred", () -> map.getCameraTarget() != null && map.getCameraTarget().latitude == 23.7 && map.getCameraTarget().longitude == 121.0);
        GroupsTest.toolbarEntry(tabs, "add");
        AddAndEditSiteActivity form = next(tabs, AddAndEditSiteActivity.class);
        // A new site has nothing to delete, so its form hides the button.
        assertEquals(View.GONE, form.findViewById(R.id.deleteButton).getVisibility());
        type(form, R.id.nameInput, "Head office");
        choose(form, R.id.countryLayout, "Taiwan");
        // Address mode: the form geocodes the typed address instead of taking coordinates.
        choose(form, R.id.locationClick, form.getString(R.string.address_site));
        type(form, R.id.addressInput, "1 Main St, Taipei");
        choose(form, R.id.selectLayout, "Alpha");
        done(form);
        waitFor("added", () -> site(me) != null);
        JSONObject added = site(me);
        assertEquals("Head office", added.getString("Name"));
        assertEquals("Taiwan", added.getString("Country"));
        // Type 0 with OwnerId equal to Alpha's dcode is a device target. The address geocoded to
        // 25.04, 121.53, which become Lat and Lon.
        assertEquals(0, added.getInt("Type"));
        assertEquals(alpha, added.getInt("OwnerId"));
        assertEquals("1 Main St, Taipei", added.getString("Address"));
        assertEquals(25.04, added.getDouble("Lat"), 1e-9);
        assertEquals(121.53, added.getDouble("Lon"), 1e-9);
        // Android brings the tab screen back; with no tab picked, the map shows the new site.
        waitFor("back", form::isFinishing);
        backTo(tabs);
        waitFor("marker", () -> map.getMarkers().size() == 1);

        // Edit: coordinates typed in, the group as target.
        GroupsTest.toolbarEntry(tabs, "edit");
        SiteListActivity list = next(tabs, SiteListActivity.class);
        // The row is found by its site name rather than by position.
        GroupsTest.tap(list.findViewById(R.id.listView), R.id.siteName, "Head office");
        AddAndEditSiteActivity edit = next(list, AddAndEditSiteActivity.class);
        assertEquals("1 Main St, Taipei", ((EditText) edit.findViewById(R.id.addressInput)).getText().toString());
        type(edit, R.id.nameInput, "Head office 2");
        // Switching to coordinates mode and typing them leaves the saved site with an empty
        // Address.
        choose(edit, R.id.locationClick, edit.getString(R.string.lat_lon));
        type(edit, R.id.latInput, "-33.9");
        type(edit, R.id.lonInput, "18.4");
        choose(edit, R.id.typeClick, edit.getString(R.string.group_alert));
        choose(edit, R.id.selectLayout, "Rack");
        done(edit);
        next(edit, MainTabActivity.class);
        JSONObject edited = site(me);
        assertEquals("Head office 2", edited.getString("Name"));
        // A group target is stored as Type 1 with the group's id as OwnerId.
        assertEquals(1, edited.getInt("Type"));
        assertEquals(rack, edited.getInt("OwnerId"));
        assertEquals("", edited.getString("Address"));
        assertEquals(-33.9, edited.getDouble("Lat"), 1e-9);

        GroupsTest.toolbarEntry(tabs, "edit");
        SiteListActivity again = next(tabs, SiteListActivity.class);
        GroupsTest.tap(again.findViewById(R.id.listView), R.id.siteName, "Head office 2");
        AddAndEditSiteActivity delete = next(again, AddAndEditSiteActivity.class);
        // Deleting removes the site from the cloud and leaves the session's subscription product
        // list empty.
        delete.findViewById(R.id.deleteButton).performClick();
        next(delete, MainTabActivity.class);
        assertEquals(0, cloud.sites(me).length());
        assertEquals(0, LicenseSession.getSubscriptionProducts().size());
    }

    @Test
    public void siteFormChecksNameCountryTargetAndLocationEachWithItsMessage() throws Exception {
        String me = "s3@example.com";
        cloud.addAccount(me, "Secret123", "Sia", "Map", "Taiwan", false);
        ups(me, "S3-A", "Alpha").report(0, "{}");
        // This group has no device; it exists only so a group target can be picked.
        cloud.addGroup(me, "Rack");
        cloud.giveModules(me, "Global Map");
        MainTabActivity tabs = signIn(me, "Secret123");
        mapTab(tabs);
        GroupsTest.toolbarEntry(tabs, "add");
        AddAndEditSiteActivity form = next(tabs, AddAndEditSiteActivity.class);

        // The first failing check in order name, country, target, location gives the message.
        done(form);
        answerDialog(form.getString(R.string.site_name_msg));
        type(form, R.id.nameInput, "Depot");
        done(form);
        answerDialog(form.getString(R.string.select_country_msg));
        choose(form, R.id.countryLayout, "Germany");
        done(form);
        answerDialog(form.getString(R.string.select_device_msg));
        choose(form, R.id.typeClick, form.getString(R.string.group_alert));
        done(form);
        answerDialog(form.getString(R.string.select_group_msg));
        choose(form, R.id.selectLayout, "Rack");
        // Latitude alone fails the location check.
        type(form, R.id.latInput, "52.5");
        done(form);
        answerDialog(form.getString(R.string.lat_lon_msg));
        // A lone minus is still not a longitude, so the same message appears.
        type(form, R.id.lonInput, "-");
        done(form);
        answerDialog(form.getString(R.string.lat_lon_msg));
        // Address mode with an empty address has its own message.
        choose(form, R.id.locationClick, form.getString(R.string.address_site));
        done(form);
        answerDialog(form.getString(R.string.input_address_msg));
        type(form, R.id.addressInput, "Nowhere Lane 0");
        // An address the geocoder doesn't know gets the invalid-address message.
        done(form);
        answerDialog(form.getString(R.string.address_invalid_msg));
        // No failed check let a save reach the cloud.
        assertEquals(0, cloud.sites(me).length());
    }
}
