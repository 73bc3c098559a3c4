/*
 * Robolectric tests of the main screen. The hot list grid shows eight feed entries with loaded
 * photos, and its buttons start their screens. The contact button asks for the phone permission
 * before placing the call.
 */
package hk.obvotix.pinnacle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private MainActivity main;

    @Before
    public void start() {
        PropDetailTest.syncTasks();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup lets the hot list load before each test.
        PropDetailTest.idle();
    }

    @Test
    public void hotListFillsGridAndButtonsOpenTheirScreens() {
        GridView grid = main.findViewById(R.id.hotListGridView);
        assertEquals(8, grid.getAdapter().getCount());
        // The row's photo loads after getView, so the looper runs before the photo is compared
        // with the placeholder.
        View first = grid.getAdapter().getView(0, null, grid);
        PropDetailTest.idle();
        assertEquals("翠湖花園 1座", ((TextView) first.findViewById(R.id.textBuilding)).getText().toString());
        assertEquals("售 $628萬", ((TextView) first.findViewById(R.id.textPrice)).getText().toString());
        ImageView photo = first.findViewById(R.id.imagePhoto);
        assertNotEquals(R.drawable.placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());

        // Tapping the first cell starts the detail screen for its ref, and the two buttons start
        // Listing and PropList.
        grid.performItemClick(first, 0, 0);
        assertEquals("P1001", shadowOf(main).getNextStartedActivity().getStringExtra("ref"));
        main.findViewById(R.id.btnlisting).performClick();
        assertEquals(Listing.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.moreproperty).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(PropList.class.getName(), list.getComponent().getClassName());
        assertEquals("", list.getStringExtra("building"));
    }

    /** Answers as the system's permission screen does. */
    private void answerPermission(int result) {
        // Robolectric records the permission request as an activity started for a result. The
        // answer goes back as that result, carrying the requested names and one result code.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        assertEquals(Manifest.permission.CALL_PHONE, request.getStringArrayExtra(names)[0]);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(names, request.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void contactAsksForCallPermissionThenCallsOrRefuses() {
        View contact = main.findViewById(R.id.btncontact);
        contact.performClick();
        // A refusal ends with the Not_Use_Function toast.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.Not_Use_Function), ShadowToast.getTextOfLatestToast());

        contact.performClick();
        // The app is granted the permission before the granted answer arrives, so both agree when
        // the call starts.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:21234567", call.getDataString());
    }
}
