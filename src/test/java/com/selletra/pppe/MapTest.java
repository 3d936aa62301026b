/*
 * Drives the app's map tab against the test cloud: it seeds an account with devices, a group and
 * two sites, signs in, then checks markers, icons, info windows, status counters and where tapping
 * a window leads. openMap clicks the tab, finds the map fragment inside the page fragment tagged
 * "page1", and waits for getMapAsync to hand over the map. mapPage reads the same tagged
 * fragment's view for the cover, counters and upgrade button. The second test shows that without
 * the Global Map module the map stays covered, its toolbar entries start nothing and the upgrade
 * button leads to purchase.
 */
package com.selletra.pppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.StatusLevel;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** The map tab: one marker per site, each opening its device or group; the "Global Map" module gates it. */
public class MapTest extends AppRunner {

    /** Opens the map tab and hands back the map its fragment shows. */
    static GoogleMap openMap(MainTabActivity tabs) {
        // The click shows the map page; the fragment tagged "page1" is then read as that page, and
        // its child fragment manager holds the SupportMapFragment with id map.
        tabs.findViewById(R.id.mapTab).performClick();
        SupportMapFragment fragment = (SupportMapFragment) tabs.getSupportFragmentManager().findFragmentByTag("page1")
                .getChildFragmentManager().findFragmentById(R.id.map);
        // A one-slot array lets the callback lambda store the map, since a lambda can only capture
        // effectively final locals; waitFor then polls until the slot is filled.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        waitFor("map", () -> map[0] != null);
        return map[0];
    }

    /** Waits until the app shows the device's status as the cloud has it. */
    static void statusOf(String sn, StatusLevel status) {
        // Both checks are needed: get returns null for a serial number the session has not loaded
        // yet, and reading its status would then throw.
        waitFor(sn + " " + status, () -> LicenseSession.getProductsByName().containsKey(sn)
                && LicenseSession.getProductsByName().get(sn).getStatus() == status);
    }

    /**
     * Root view of the map page fragment, where the cover, the counters and the upgrade button
     * live.
     */
    static View mapPage(MainTabActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentByTag("page1").getView();
    }

    @Test
    public void mapShowsOneMarkerPerSiteAndOpensItsDeviceOrGroup() throws Exception {
        String me = "m1@example.com";
        cloud.addAccount(me, "Secret123", "Max", "Pin", "Taiwan", false);
        // M1-B is the only device reported with 2 and is later awaited as critical, so the
        // counters expect one critical and no offline device.
        ups(me, "M1-A", "Alpha").report(0, "{}");
        ups(me, "M1-B", "Bravo").report(2, "{}");
        ups(me, "M1-C", "Charlie").report(0, "{}");
        // addGroup returns the group's id, which the Plant site uses in place of a serial number;
        // Head office points at M1-A directly with group 0.
        int rack = cloud.addGroup(me, "Rack", "M1-B", "M1-C");
        cloud.addSite(me, "Head office", "Taiwan", "M1-A", 0, 25.03, 121.56);
        cloud.addSite(me, "Plant", "Japan", null, rack, 35.68, 139.69);
        cloud.giveModules(me, "Global Map");
        MainTabActivity tabs = signIn(me, "Secret123");
        // Waiting for the critical status before the map opens keeps the icon check from seeing a
        // status that has not loaded yet.
        statusOf("M1-B", StatusLevel.critical);

        GoogleMap map = openMap(tabs);
        // Markers arrive asynchronously, one per site, so the count is awaited first; the title
        // check below expects them in the order the sites were added.
        waitFor("markers", () -> map.getMarkers().size() == 2);
        assertEquals(View.GONE, mapPage(tabs).findViewById(R.id.coverView).getVisibility());
        List<Marker> markers = map.getMarkers();
        assertEquals(List.of("Head office", "Plant"), markers.stream().map(Marker::getTitle).collect(Collectors.toList()));
        assertEquals(R.drawable.map_icon_normal, markers.get(0).getIcon().getResourceId());
        // A group shows its worst member.
        assertEquals(R.drawable.map_icon_critical, markers.get(1).getIcon().getResourceId());
        assertEquals("1", text(mapPage(tabs), R.id.criticalCount));
        assertEquals("0", text(mapPage(tabs), R.id.offlineCount));
        // The camera is expected on the first site's coordinates, 25.03 and 121.56.
        assertEquals("25.03,121.56", map.getCameraTarget().latitude + "," + map.getCameraTarget().longitude);

        // The Plant marker stands for the Rack group, so its window shows the group layout with
        // one normal member (Charlie) and one critical member (Bravo); the single-device window
        // hides that layout.
        View window = map.renderInfoWindow(markers.get(1));
        assertEquals("Plant", text(window, R.id.siteName));
        assertEquals("Japan", text(window, R.id.siteCountry));
        assertEquals(View.VISIBLE, window.findViewById(R.id.groupLayout).getVisibility());
        assertEquals("1", text(window, R.id.normalAmount));
        assertEquals("1", text(window, R.id.criticalAmount));
        assertEquals(View.GONE, map.renderInfoWindow(markers.get(0)).findViewById(R.id.groupLayout).getVisibility());

        // A group site's window opens the group screen titled with the group name and listing its
        // members; a device site's window opens that device's status screen titled with its serial
        // number.
        map.clickInfoWindow(markers.get(1));
        GroupDeviceActivity group = next(tabs, GroupDeviceActivity.class);
        assertEquals("Rack", ((Toolbar) group.findViewById(R.id.my_toolbar)).getTitle().toString());
        assertEquals(List.of("Bravo", "Charlie"), deviceNames(group.findViewById(R.id.deviceView)));

        map.clickInfoWindow(markers.get(0));
        StatusActivity status = next(tabs, StatusActivity.class);
        assertEquals("M1-A", ((Toolbar) status.findViewById(R.id.my_toolbar)).getTitle().toString());
    }

    @Test
    public void withoutTheGlobalMapModuleTheMapStaysCoveredAndOffersTheUpgrade() throws Exception {
        String me = "m2@example.com";
        cloud.addAccount(me, "Secret123", "Max", "Pin", "Taiwan", false);
        ups(me, "M2-A", "Alpha").report(0, "{}");
        cloud.addSite(me, "Head office", "Taiwan", "M2-A", 0, 25.03, 121.56);
        MainTabActivity tabs = signIn(me, "Secret123");
        // A null moduleTimer is taken as the sign that the account's modules have been read, so
        // the cover is checked against a settled module list.
        waitFor("modules read", () -> PowerPanelUtils.moduleTimer == null);

        GoogleMap map = openMap(tabs);
        View page = mapPage(tabs);
        assertEquals(View.VISIBLE, page.findViewById(R.id.coverView).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.upgradeButton).getVisibility());
        // The map's own entries do nothing behind the cover.
        GroupsTest.toolbarEntry(tabs, "edit");
        GroupsTest.toolbarEntry(tabs, "add");
        // Earlier started activities are skipped; only a site list or site editor screen would
        // show that an entry had an effect, so the drain must end with nothing found.
        Intent started = shadowOf(tabs).getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().endsWith("SiteListActivity")
                && !started.getComponent().getClassName().endsWith("AddAndEditSiteActivity"))
            started = shadowOf(tabs).getNextStartedActivity();
        assertNull(started);
        // No markers are placed while covered, even though the account has a site.
        assertTrue(map.getMarkers().isEmpty());

        page.findViewById(R.id.upgradeButton).performClick();
        next(tabs, PurchasePlanActivity.class);
    }
}
