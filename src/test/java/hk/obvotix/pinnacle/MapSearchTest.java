/*
 * Robolectric tests of the map search. The map opens from the More tab centred on the branch
 * coordinates at zoom 15, with the visible buildings as red markers. Each camera stop reloads the
 * markers and drops answers from older stops. A building's info window opens its property list.
 * The my-location button handles permission, location settings, a fix and a timeout. Markers are
 * read back as children of the map fragment's view, keyed by content description, with their
 * colour taken from a ColorDrawable background.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
    /**
     * Fully opaque ARGB colours: red marks buildings and magenta marks the current location.
     */
    static final int RED = 0xFFFF0000, MAGENTA = 0xFFFF00FF;
    static final LatLng TAI_PO = new LatLng(22.4504, 114.166), FANLING = new LatLng(22.4943, 114.1401);

    MapSearchActivity activity;
    MapSearchV2 map;

    @Before
    public void runTasksAtOnce() {
        // AsyncTask work runs at once on the calling thread unless a test swaps the executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the activity, lets its loads finish and keeps the MapSearchV2 fragment for the
     * helpers.
     */
    void open(Intent intent) {
        activity = Robolectric.buildActivity(MapSearchActivity.class, intent).setup().get();
        idle();
        map = (MapSearchV2) activity.fragment;
    }

    ViewGroup mapView() {
        return (ViewGroup) map.mapFragment.getView();
    }

    GoogleMap googleMap() {
        // Returns the map only if getMapAsync calls back before it returns; otherwise the result
        // is null.
        GoogleMap[] ready = new GoogleMap[1];
        map.mapFragment.getMapAsync(m -> ready[0] = m);
        return ready[0];
    }

    /** Title to colour of each marker on the map. */
    Map<String, Integer> markers() {
        // Sorted by title, and a repeated title keeps only the last marker's colour.
        Map<String, Integer> found = new TreeMap<>();
        for (int i = 0; i < mapView().getChildCount(); i++) {
            View child = mapView().getChildAt(i);
            if (child.getContentDescription() != null) {
                found.put(child.getContentDescription().toString(), ((ColorDrawable) child.getBackground()).getColor());
            }
        }
        return found;
    }

    static Map<String, Integer> red(String... titles) {
        Map<String, Integer> expected = new TreeMap<>();
        for (String title : titles) expected.put(title, RED);
        return expected;
    }

    /** Clicks the marker of that title and returns its info window. */
    View clickMarker(String title) {
        ArrayList<View> found = new ArrayList<>();
        mapView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
        // The info window is taken to be the newest child of the map view.
        return mapView().getChildAt(mapView().getChildCount() - 1);
    }

    void clickMyLocation() {
        map.mylocation.performClick();
        idle();
    }

    Location fix(LatLng at) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void moreOpensMapWhoseCameraStopsLoadTheVisibleBuildingsAndDropLateAnswers() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        idle();
        main.findViewById(R.id.btnmapsearch).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapSearchActivity.class.getName(), next.getComponent().getClassName());
        open(next);

        // CENTER at zoom 15: a 320-pixel-wide view spans 320 * 360 / (256 * 2^15) degrees of longitude
        LatLngBounds bounds = googleMap().getProjection().getVisibleRegion().latLngBounds;
        // At zoom 15 the world is 256 * 2^15 = 8,388,608 pixels round, so a 320-pixel view spans
        // about 0.01373 degrees.
        assertEquals(114.044781, (bounds.southwest.longitude + bounds.northeast.longitude) / 2, 1e-6);
        assertEquals(mapView().getWidth() * 360 / (256 * Math.pow(2, 15)),
                bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
        assertTrue(bounds.southwest.latitude < 22.447435 && 22.447435 < bounds.northeast.latitude);
        assertEquals(red("翠湖花園 1座", "翠湖花園 2座", "御峰", "朗軒", "欣朗苑 朗怡閣"), markers());

        // Two camera stops (a frame or more apart); the first answer arrives after the second started
        List<Runnable> started = new ArrayList<>();
        // Tasks now wait in the list, so the test chooses when each answer arrives.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        googleMap().moveCamera(CameraUpdateFactory.newLatLng(TAI_PO));
        idle();
        Thread.sleep(20);
        googleMap().moveCamera(CameraUpdateFactory.newLatLng(FANLING));
        idle();
        // There is one load per camera stop.
        assertEquals(2, started.size());
        // The older Tai Po answer arrives late and is dropped. The markers stay the first five,
        // not the Tai Po buildings the my-location test shows.
        started.get(0).run();
        idle();
        assertEquals(red("翠湖花園 1座", "翠湖花園 2座", "御峰", "朗軒", "欣朗苑 朗怡閣"), markers());
        // The current Fanling answer replaces them with a single building.
        started.get(1).run();
        idle();
        assertEquals(red("粉嶺新城中心"), markers());

        map.advancesearch.performClick();
        assertEquals(PropSearcherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "en")
    public void infoWindowOfABuildingOpensItsPropertyListInEnglish() {
        open(new Intent());
        View window = clickMarker("Jade Lake Garden Block 1");
        assertEquals("Jade Lake Garden Block 1", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals("樓盤數目: 11", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
        assertEquals(View.VISIBLE, window.findViewById(R.id.imageArrow).getVisibility());

        window.performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(PropList.class.getName(), list.getComponent().getClassName());
        assertEquals("Jade Lake Garden Block 1", list.getStringExtra("building"));
    }

    @Test
    public void myLocationWithAFixShowsItAndMovesTheCameraThere() {
        open(new Intent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clickMyLocation();
        // The loading view shows while the fix is awaited and hides once the fix arrives.
        assertEquals(View.VISIBLE, map.viewLoading.getVisibility());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(TAI_PO));
        idle();

        // A fix at Tai Po puts two buildings on the map, plus a magenta current-location marker.
        Map<String, Integer> expected = red("海濱雅苑", "寶湖苑 寶欣閣");
        expected.put("目前位置", MAGENTA);
        assertEquals(expected, markers());
        assertEquals(View.GONE, map.viewLoading.getVisibility());
        // Nine seconds past the fix raise no failure toast, unlike the eight-second wait without a
        // fix below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The current location's window has no arrow and leads nowhere
        View window = clickMarker("目前位置");
        assertEquals(View.GONE, window.findViewById(R.id.imageArrow).getVisibility());
        window.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableFeedShowsTheConnectionFailedDialog() throws Exception {
        // With plain HTTP sent to a dead proxy, the opening load fails, shows the connection
        // dialog and adds no markers.
        FeedServerListener.feedDown(() -> { open(new Intent()); return null; });
        assertEquals(activity.getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(markers().isEmpty());
    }

    @Test
    public void myLocationWithoutPermissionOrWithLocationOffOrNoFix() {
        open(new Intent());
        clickMyLocation();
        // the first tap asks for the permission; after a refusal the next tap offers the settings
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        map.onRequestPermissionsResult(MapSearchV2.REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("定位功能未能使用!", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        clickMyLocation();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:hk.obvotix.pinnacle", settings.getDataString());
        // Without the permission no location-settings request is made, and loading stays hidden.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(View.GONE, map.viewLoading.getVisibility());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the tap starts the location source settings and records an intent sender
        // request under the settings request code.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        clickMyLocation();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(MapSearchV2.REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE,
                shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Eight seconds without a fix give the GPS failure toast and hide the loading view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("GPS定位未能成功, 請再試!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, map.viewLoading.getVisibility());
        // A fix that arrives after that timeout leaves the first five markers in place.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix(TAI_PO));
        idle();
        assertEquals(red("翠湖花園 1座", "翠湖花園 2座", "御峰", "朗軒", "欣朗苑 朗怡閣"), markers());
    }
}
