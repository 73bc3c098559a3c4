/*
 * Shows a Google map that, whenever the camera comes to rest, downloads an XML list of the
 * buildings inside the visible bounds on a background task and redraws one red marker for each
 * building that has coordinates. The download fills four parallel string arrays and lastCount,
 * which are later read by onPostExecute on the main thread. A timestamp ID makes sure only the
 * newest task touches the markers. Tapping a building's info window opens a property list for that
 * building name. The location button builds a one-shot high-accuracy request, checks location
 * settings and permission, then places a magenta marker at the fix or gives up after eight
 * seconds.
 */
package hk.obvotix.pinnacle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MapSearchV2 extends Fragment implements
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, where a grant
     * restarts callCurrentLocation.
     */
    static final int REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE = 102;
    /**
     * Passed to startResolutionForResult against the hosting activity when the location settings
     * check needs the user to act.
     */
    static final int REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE = 101;
    /**
     * Starting camera, applied without animation in setUpMap: a fixed target at zoom 15, facing
     * north, with no tilt.
     */
    static final CameraPosition CENTER =
            new CameraPosition.Builder().target(new LatLng(22.447435, 114.044781))
                    .zoom(15).bearing(0).tilt(0).build();

    View rootView;
    SupportMapFragment mapFragment;
    Button mylocation;
    Button advancesearch;
    View viewLoading;

    private GoogleMap mMap;
    /**
     * Markers added by downloads, kept so clearMarkers can take them off the map before the next
     * redraw; the current-location marker is not added here.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<Marker>();
    /**
     * Parallel arrays indexed by the position of each item in the feed; once downloadXML finishes
     * a row, every entry is non-null, with "" for a tag that was absent or empty.
     */
    private String[] dCbsname;
    private String[] dCount;
    private String[] dLatitude;
    private String[] dLongitude;
    public Activity activity;
    /**
     * Visible bounds captured on each camera idle and sent as query parameters by downloadXML;
     * each span is the end value minus the start value.
     */
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    private double spanLat;
    private double spanLng;
    private InitTask initTask;
    /**
     * Timestamp of the most recently started InitTask, written in onPreExecute and compared in
     * onPostExecute, both on the main thread.
     */
    private long activeTaskID = 0;
    /**
     * Number of items in the last parsed feed; downloadXML resets it to 0 first, so a download
     * that fails before parsing leaves nothing to draw.
     */
    int lastCount = 0;

    /**
     * Kept apart from mMarkers so building reloads leave it in place; onInfoWindowClick and the
     * info window renderer both compare markers against it.
     */
    Marker mCurrLocationMarker;
    FusedLocationProviderClient mFusedLocationClient;
    LocationRequest locationRequest;
    LocationCallback locationCallback;
    Location currentLocation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached host activity, used later as the Context for the URL language, dialogs, intents
        // and location clients.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the view already built keeps the map, buttons and markers when the fragment's
        // view is asked for again, so inflation happens once per fragment instance.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.mapsearchv2, container, false);

        mylocation = (Button) rootView.findViewById(R.id.mylocation);
        advancesearch = (Button) rootView.findViewById(R.id.advancesearch);
        viewLoading = rootView.findViewById(R.id.layoutLoading);

        mylocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMyLocation();
            }
        });

        advancesearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceSearch();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, because the map is a child fragment declared inside this
        // fragment's layout.
        setUpMapIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap must be set before setUpMap, because setUpMap and every listener it installs
        // dereference it.
        if (googleMap != null) {
            mMap = googleMap;
            setUpMap();
        }
    }

    /**
     * On the first call mMap is null, so the map is requested asynchronously and onMapReady does
     * the setup later; the second branch runs only when a map is already held and applies the
     * setup again.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
        if (mMap != null) {
            setUpMap();
        }
    }

    public void setUpMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMarkerClickListener(this);

        changeCamera(CameraUpdateFactory.newCameraPosition(CENTER), false);

        // Reload the buildings in the visible region whenever the camera stops moving
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {

                // Southwest holds the lower latitude and longitude and northeast the higher, e.g.
                // southwest (22.44, 114.04) and northeast (22.45, 114.06) give spanLat 0.01 and
                // spanLng 0.02.
                LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;

                startLat = bounds.southwest.latitude;
                startLng = bounds.southwest.longitude;
                endLat = bounds.northeast.latitude;
                endLng = bounds.northeast.longitude;

                spanLat = endLat - startLat;
                spanLng = endLng - startLng;

                // A new task starts on each idle event; earlier tasks keep running, but their
                // results are dropped by the ID check in onPostExecute.
                initTask = new InitTask();
                initTask.execute(activity);
            }
        });
    }

    /**
     * Runs downloadXML on a background thread, returns "XMLERROR" or "COMPLETE", and redraws the
     * building markers from the shared arrays on the main thread.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        private long taskID;

        @Override
        protected String doInBackground(Context... params) {

            if (!downloadXML()) {
                return "XMLERROR";
            }

            return "COMPLETE";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stamped on the main thread before the background work starts, so activeTaskID always
            // names the task started last.
            taskID = System.currentTimeMillis();

            activeTaskID = taskID;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only the most recently started task may update the markers
            if (taskID != activeTaskID) {
                return;
            }

            // The dialog does not stop the redraw: old markers are still cleared below, and
            // whatever lastCount the download left decides what is drawn.
            if (result.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }

            clearMarkers();

            if (lastCount > 0) {
                try {

                    // A missing coordinate is stored as "", and that building gets no marker.
                    for (int i = 0; i < lastCount; i++) {
                        if (dLatitude[i].length() == 0 || dLongitude[i].length() == 0) continue;
                        // Text that is not a number throws NumberFormatException, which the catch
                        // below takes; markers added before that point stay on the map.
                        double latitude = Double.parseDouble(dLatitude[i]);
                        double longitude = Double.parseDouble(dLongitude[i]);
                        // The title carries the building name that onInfoWindowClick later passes
                        // on; the snippet shows the item's count after a fixed label.
                        final Marker mapmaker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(latitude, longitude))
                                .title(dCbsname[i])
                                .snippet("樓盤數目: " + dCount[i])
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        );

                        mMarkers.add(mapmaker);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes each tracked marker from the map; markers are only taken off the map here, not out
     * of the list.
     */
    protected void clearMarkers() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The current-location marker has no building behind it, so a tap on its window does
        // nothing.
        if (!marker.equals(mCurrLocationMarker)) {
            String strCbsName = marker.getTitle();
            Intent myIntent = new Intent(activity, PropList.class);
            Bundle b = new Bundle();
            // The title of the tapped marker is handed to PropList under the key "building".
            b.putString("building", strCbsName);
            myIntent.putExtras(b);
            startActivity(myIntent);
        }
    }

    /**
     * With animate true the camera glides to the target with no completion callback; with false it
     * jumps there at once.
     */
    private void changeCamera(CameraUpdate update, boolean animate) {
        if (animate) {
            mMap.animateCamera(update, null);
        } else {
            mMap.moveCamera(update);
        }
    }

    /**
     * Because getInfoWindow returns a full view, the map uses it for the whole window and never
     * calls getInfoContents.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once when the adapter is built and refilled by render for each marker that
         * opens a window.
         */
        private final View mWindow = getLayoutInflater().inflate(R.layout.map_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {
            String title = marker.getTitle();
            TextView tvtitle = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                tvtitle.setText(title);
            } else {
                tvtitle.setText("");
            }

            String snippet = marker.getSnippet();
            TextView tvsnippet = (TextView) view.findViewById(R.id.snippet);
            // The snippet row is hidden when the snippet is null or empty, as on the
            // current-location marker, which is given only a title.
            if (snippet != null && snippet.length() > 0) {
                tvsnippet.setText(snippet);
                tvsnippet.setVisibility(View.VISIBLE);
            } else {
                tvsnippet.setText("");
                tvsnippet.setVisibility(View.GONE);
            }

            // No arrow on the current location marker, since it leads nowhere
            ImageView ivarrow = (ImageView) view.findViewById(R.id.imageArrow);
            if (marker.equals(mCurrLocationMarker)) {
                ivarrow.setVisibility(View.GONE);
            } else {
                ivarrow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the script by locale, requests the feed for the current bounds, parses it as DOM and
     * copies four child tags of each item into the shared arrays. It returns true only when
     * parsing finishes; any exception is caught and printed, and false is returned.
     */
    public boolean downloadXML() {
        lastCount = 0;

        String scriptName = "map_search.php";
        // Locale.equals compares language, country and variant, so only a locale exactly equal to
        // Locale.ENGLISH selects the English script.
        boolean english = Language.getLocale(activity).equals(Locale.ENGLISH);

        boolean success = false;
        try {

            if (english) {
                scriptName = "map_search_en.php";
            }

            // The bounds are appended with Double's default string form, e.g. 22.447435, and the
            // agent code comes from the app's string resources.
            URL url = new URL("http://data.example/agent/rss/" + scriptName + "?lang="
                    + Language.getLang(activity) + "&os=android" + "&agtcode="
                    + getResources().getString(R.string.app_agtcode) + "&lat1="
                    + startLat + "&lat2=" + endLat + "&long1=" + startLng + "&long2="
                    + endLng + "&latspan=" + spanLat + "&longspan=" + spanLng);

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // Never resolve external entities from the downloaded feed
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // openStream does the network read on the calling thread, which is why this runs
            // inside the task's doInBackground.
            Document document = builder.parse(new InputSource(url.openStream()));

            document.getDocumentElement().normalize();
            // getElementsByTagName returns every "item" element at any depth, in document order.
            NodeList nodeListmap = document.getElementsByTagName("item");

            int nodeCount = nodeListmap.getLength();
            lastCount = nodeCount;

            dCbsname = null;
            dCount = null;
            dLatitude = null;
            dLongitude = null;

            // Fresh arrays sized to the item count, so row i always matches the i-th item element.
            dCbsname = new String[nodeCount];
            dCount = new String[nodeCount];
            dLatitude = new String[nodeCount];
            dLongitude = new String[nodeCount];

            for (int i = 0; i < nodeCount; i++) {
                Node node = nodeListmap.item(i);
                NodeList children = node.getChildNodes();

                // Tags are matched case-insensitively; if a tag appears twice in one item, the
                // later value overwrites the earlier one.
                for (int x = 0; x < children.getLength(); x++) {
                    Node childNode = children.item(x);
                    // Children with no first child, such as empty elements, are skipped, so an
                    // empty tag ends up as "".
                    if (childNode.getFirstChild() == null) continue;
                    String name = childNode.getNodeName();

                    if (name.equalsIgnoreCase("cbsname")) {
                        dCbsname[i] = childNode.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("count")) {
                        dCount[i] = childNode.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("latitude")) {
                        dLatitude[i] = childNode.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("longitude")) {
                        dLongitude[i] = childNode.getFirstChild().getNodeValue().trim();
                    }
                }

                // Turning null into "" lets onPostExecute call length() and set titles without
                // null checks.
                if (dCbsname[i] == null) {
                    dCbsname[i] = "";
                }
                if (dCount[i] == null) {
                    dCount[i] = "";
                }
                if (dLatitude[i] == null) {
                    dLatitude[i] = "";
                }
                if (dLongitude[i] == null) {
                    dLongitude[i] = "";
                }
            }

            success = true;

        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
        }

        return success;
    }

    /**
     * Returning true consumes the click, so the map skips its default handling, which would move
     * the camera to the marker; the info window is opened here by hand instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * The first step creates the client and request that the other two use; the settings check is
     * asynchronous, so callCurrentLocation starts without waiting for its result.
     */
    public void showMyLocation() {
        checkForLocationRequest();
        checkForLocationSettings();
        callCurrentLocation();
    }

    public void checkForLocationRequest() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        locationRequest = LocationRequest.create();
        // A single high-accuracy fix is asked for; after the first update, setNumUpdates(1) ends
        // the request.
        locationRequest.setInterval(1000);
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void checkForLocationSettings() {
        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            builder.addLocationRequest(locationRequest);
            SettingsClient client = LocationServices.getSettingsClient(activity);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            // Both listeners are bound to the activity, so Play services removes them when the
            // activity stops.
            task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                }
            });
            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    ApiException apiException = (ApiException) e;
                    // Only RESOLUTION_REQUIRED is acted on; every other status code falls through
                    // and the failure is ignored.
                    switch (apiException.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Ask the user to turn on the location settings
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                resolvable.startResolutionForResult(activity, REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException sendEx) {
                                sendEx.printStackTrace();
                            }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callCurrentLocation() {
        try {
            // Runtime permission exists from API 23 on; on earlier versions the permission is
            // granted at install and this check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Without a rationale to show, which includes before the first ask, the permission
                // is requested. After a refusal, the user is offered the app settings page instead.
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The answer arrives in onRequestPermissionsResult, which calls this method
                    // again when the permission is granted.
                    setRequestPermissions(REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE);
                    return;
                } else {
                    // OK leads to the app's system settings page; Cancel only closes the dialog.
                    showMessageOKCancel("本程式程式需使用 [GPS定位] 功能,現在設定權限允許使用?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startAppSettingsConfigActivity();
                                }
                            });
                    return;
                }
            }

            // Gives up on the location fix after a timeout
            final Handler handler = new Handler();
            // After the timeout it shows a failure toast, hides the loading view and stops
            // listening, so a late fix is never drawn.
            final Runnable locationTimeoutTask = new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getActivity(), "GPS定位未能成功, 請再試!", Toast.LENGTH_LONG).show();
                    viewLoading.setVisibility(View.GONE);
                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                }
            };

            // The loading view stays up until either the location callback or the timeout hides
            // it.
            viewLoading.setVisibility(View.VISIBLE);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    currentLocation = locationResult.getLastLocation();
                    // The previous current-location marker is removed first, so at most one exists
                    // on the map.
                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker.remove();
                    }

                    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.title(MapSearchV2.this.getString(R.string.Current_Location));
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
                    mCurrLocationMarker = mMap.addMarker(markerOptions);
                    // Only the target changes; the current zoom level is kept.
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    viewLoading.setVisibility(View.GONE);
                    // Cancelling the pending timeout stops the failure toast from appearing after
                    // a fix has already been shown.
                    handler.removeCallbacks(locationTimeoutTask);
                }
            };

            // Looper.myLooper() delivers the callback on this same thread, so the marker and view
            // updates run there.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                    Looper.myLooper());
            // 1000 * 8 = 8000 ms before the timeout runnable fires.
            handler.postDelayed(locationTimeoutTask, (1000 * 8));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling the fragment's requestPermissions sends the result to this fragment's
     * onRequestPermissionsResult instead of only to the activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setRequestPermissions(int requestCode) {
        requestPermissions(new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the current-location code is handled; an empty grantResults, as when the request is
        // interrupted, counts as a denial.
        switch (requestCode) {
            case (REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE):
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callCurrentLocation();
                } else {
                    Toast.makeText(getActivity(), "定位功能未能使用!", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    public void advanceSearch() {
        startActivity(new Intent(activity, PropSearcherActivity.class));
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Opens the system details page for this app's own package, in a new task that keeps no
     * history and stays out of the recents list.
     */
    private void startAppSettingsConfigActivity() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivity(intent);
    }
}
