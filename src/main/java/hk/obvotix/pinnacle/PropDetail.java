/*
 * Shows the detail page for one property listing. onChangeLocale inflates the layout, reads ref,
 * cestate and reloadtime from the intent and starts InitTask. InitTask's background step,
 * downloadXML, parses an XML feed into dDetail, dTnphoto, dLargephoto and dTranItem, and its
 * onPostExecute formats those arrays into views, contact dialog data and a transaction list. A
 * menu gated by an admin login, which is kept in numbered SharedPreferences slots, MD5-signed,
 * timed out after 30 minutes and confirmed by InitAuthTask, lets the user send a camera or gallery
 * photo to an upload screen; afterwards the page restarts itself so the feed is fetched uncached.
 * Share, WhatsApp, street view, mortgage and call actions all read the parsed fields, so they rely
 * on InitTask having finished successfully.
 */
package hk.obvotix.pinnacle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PropDetail extends ABActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so every code
     * (100 to 600) must stay distinct from the others.
     */
    private static final int LOGIN_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int PHOTOGALLERY_ACTIVITY_REQUEST_CODE = 300;
    private static final int UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE = 400;
    private static final int UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE = 500;

    /**
     * Sent as the imageFrom extra to the upload screen; uploadImage also uses this value to pick
     * the request code, which decides which picker onActivityResult reopens when the upload is
     * cancelled.
     */
    private static final int UPLOAD_FROM_CAMERA = 1;
    private static final int UPLOAD_FROM_PHOTOGALLERY = 2;

    private static final int ENQUIRY_ACTIVITY_REQUEST_CODE = 600;

    /**
     * Results of getLoginStatus that showMenu switches on: OK shows the logged-in menu, OK_TIMEOUT
     * re-runs the server check, and FAIL shows the login menu.
     */
    private static final int LOGIN_OK = 1;
    private static final int LOGIN_OK_TIMEOUT = 2;
    private static final int LOGIN_FAIL = 3;

    /**
     * Appended after sysid, password and auth time before hashing, in both saveAdminLogin and
     * getLoginStatus. Because both sides use it, changing it makes every stored signature
     * mismatch, so every saved login then reads as LOGIN_FAIL.
     */
    private static final String AUTHCODE = "YOUR_AUTH_CODE";
    /**
     * Key prefixes for the numbered login slots in default SharedPreferences. Slot n stores its
     * four values under prefix + n, for example adminloginsysid_record0 and adminloginsid_record0
     * for slot 0.
     */
    private static final String adminLoginSysid_Prefix = "adminloginsysid_record";
    private static final String adminLoginPassword_Prefix = "adminloginpassword_record";
    private static final String adminLoginLastAuthTime_Prefix = "adminloginlastauthtime_record";
    private static final String adminLoginSid_Prefix = "adminloginsid_record";

    /**
     * 1000 * 60 * 30 = 1,800,000 ms after the last successful server check. Within that window a
     * valid stored login gives LOGIN_OK; after it, getLoginStatus gives LOGIN_OK_TIMEOUT.
     */
    private static final int AUTH_EFFECT_TIME = 1000 * 60 * 30; // 30分鐘

    /**
     * Permission request codes matched in onRequestPermissionsResult; they must not clash with the
     * activity request codes above only if both pass through the same callback, which they do not
     * here.
     */
    static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;
    static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 102;

    private Activity activity;
    /**
     * Static, and set in InitTask.doInBackground before any adapter exists;
     * tranListAdapter.getView inflates rows with it.
     */
    private static LayoutInflater inflater = null;
    /**
     * Listing ref from the intent. It goes into the feed URL and into both share links.
     */
    private String pRef;
    /**
     * Passed to savePropHis as the history record once the feed has loaded.
     */
    private String pCestate;
    /**
     * Parsed listing fields, indexed by the kName_ constants below. downloadXML turns every null
     * entry into an empty string, so later code calls length() and equals() on them without null
     * checks.
     */
    private String[] dDetail;
    /**
     * Row kName_Contact, column n holds the dialog label for the n-th non-empty contact; row
     * kName_Tel, column n holds that contact's number. The column count is contactInfoCount.
     */
    private String[][] dContactInfo;

    /**
     * Must equal the number of kName_ indices (0 to 40), because dDetail is sized from it and the
     * null-to-empty loop walks up to it.
     */
    final int detailFieldCount = 41;
    final int kName_Ref = 0;
    final int kName_Stockno = 1;
    final int kName_Update = 2;
    final int kName_Usage = 3;
    final int kName_District = 4;
    final int kName_Street = 5;
    final int kName_Cstreet = 6;
    final int kName_Building = 7;
    final int kName_Cbuilding = 8;
    final int kName_Floor = 9;
    final int kName_Block_no = 10;
    final int kName_Gross = 11;
    final int kName_Price = 12;
    final int kName_Unitpriceg = 13;
    final int kName_Rent = 14;
    final int kName_Unitrentg = 15;
    final int kName_Op = 16;
    final int kName_Le = 17;
    final int kName_Contact1 = 18;
    final int kName_Contact2 = 19;
    final int kName_Contact3 = 20;
    final int kName_Tel1 = 21;
    final int kName_Tel2 = 22;
    final int kName_Tel3 = 23;
    final int kName_Facing = 24;
    final int kName_Layout = 25;
    final int kName_Decoration = 26;
    final int kName_Remark = 27;
    final int kName_Staticmap = 28;
    final int kName_Latitude = 29;
    final int kName_Longitude = 30;
    final int kName_Webser = 31;
    final int kName_Sysid = 32;
    final int kName_Cbranch = 33;
    final int kName_Saleable = 34;
    final int kName_Unitprices = 35;
    final int kName_Unitrents = 36;
    final int kName_Floorplan = 37;
    final int kName_Whatsapptel = 38;
    final int kName_Hosprice = 39;
    final int kName_Greenform = 40;

    /**
     * Row indices into dContactInfo, which has contactInfoFieldCount rows.
     */
    final int kName_Contact = 0;
    final int kName_Tel = 1;
    final int contactInfoFieldCount = 2;

    /**
     * Thumbnail URLs in feed order, sized from the count of tnphoto elements anywhere in the
     * document. Element 0 is used for the header image and the background bitmap.
     */
    private String[] dTnphoto;

    /**
     * Large photo URLs. The header row passes the whole array to the photo viewer.
     */
    private String[] dLargephoto;

    /**
     * Columns per dTranItem row; the kName_Tran_ constants index them.
     */
    final int tranItemFieldCount = 8;
    final int kName_Tran_ref = 0;
    final int kName_Tran_input = 1;
    final int kName_Tran_address = 2;
    final int kName_Tran_floor = 3;
    final int kName_Tran_blockno = 4;
    final int kName_Tran_price = 5;
    final int kName_Tran_gross = 6;
    final int kName_Tran_year = 7;

    /**
     * One row per tran_item element. onPostExecute rewrites the floor, block number, gross and
     * price cells into display strings in place before the list adapter reads them.
     */
    private String[][] dTranItem;

    /**
     * reloadtime extra of this launch; it stays 0 when the intent has no such extra.
     */
    long pReloadTime = 0;
    /**
     * Static, so it is shared by every instance: the newest reloadtime seen so far. A launch whose
     * reloadtime is newer sets needsReloadActivity, which makes downloadXML send nocache=1 and
     * onPostExecute push the new thumbnail to PropListImage.
     */
    private static long pLastReloadTime = 0;
    int tranItemCount;
    /**
     * Incremented once for each contact1 to contact3 tag parsed; onPostExecute sizes dContactInfo
     * with it and showAlertDialogContact branches on it.
     */
    int contactInfoCount = 0;
    ListView tranlistview;
    InitTask initTask;
    InitAuthTask initAuthTask;
    ImageDownloader imageDownloader = new ImageDownloader();
    /**
     * Number of item elements in the last download; 0 shows the no-record layout instead of the
     * main one.
     */
    int lastCount = 0;
    /**
     * No decimals with thousands grouping, e.g. 1234.6 gives "1,235"; amountFormat adds a dollar
     * sign, e.g. 1234567 gives "$1,234,567".
     */
    DecimalFormat areaFormat = new DecimalFormat("#,##0");
    DecimalFormat amountFormat = new DecimalFormat("$#,##0");
    private boolean needsReloadActivity = false;
    /**
     * Fetched on the background thread from dTnphoto[0]; it stays null when there are no
     * thumbnails or the fetch returns nothing.
     */
    private Bitmap bitmapThumbnail = null;
    /**
     * Set by login() and cleared after each server check. It decides whether a failed check shows
     * a retry dialog (true) or reopens the login screen directly (false, as after a timeout
     * re-check).
     */
    private boolean showAuthDialog = false;

    /**
     * In-memory copy of the login slot for this listing's sysid. adminLogin_Sysid comes from the
     * feed; LastAuthTime 0 means nothing is loaded yet or the user logged out.
     */
    private String adminLogin_Sysid = "";
    private String adminLogin_Password = "";
    private long adminLogin_LastAuthTime = 0;
    private String adminLogin_Sid = "";

    // number waiting for the CALL_PHONE permission to be granted
    private String pendingCallNumber = "";

    /**
     * Only calls super; the screen is set up in onChangeLocale.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the whole screen: sets the layout, reads the intent extras and starts a new
     * InitTask, so each call downloads the feed again.
     */
    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        setContentView(R.layout.propdetail);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        tranlistview = (ListView) findViewById(R.id.tranListView);

        // Without extras, pRef, pCestate and pReloadTime keep their current values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pRef = extras.getString("ref");
            pCestate = extras.getString("cestate");
            pReloadTime = extras.getLong("reloadtime");
        }
        // Comparing with the static last time makes the uncached fetch happen once per reload.
        // E.g. reloadtime 5000 after a last value of 4000 sets the flag and stores 5000; a later
        // rebuild with the same intent, still 5000, does not set it.
        if (pReloadTime > pLastReloadTime) {
            pLastReloadTime = pReloadTime;
            needsReloadActivity = true;
        }

        // Kept for the inner task classes and the dialog builders, which need this activity as
        // their Context.
        activity = this;

        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        initTask = new InitTask();
        initTask.execute(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Click handler; it reads ref and webser from dDetail, so it relies on InitTask having filled
     * dDetail.
     */
    public void enquiryOnClick(View v) {
        Intent intent = new Intent(this, PropEnquiry.class);
        Bundle b = new Bundle();
        b.putString("ref", dDetail[kName_Ref]);
        b.putString("webser", dDetail[kName_Webser]);
        intent.putExtras(b);
        startActivityForResult(intent, ENQUIRY_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The hardware menu key opens the same menu as the on-screen button and consumes the event;
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return (true);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void menuOnClick(View v) {
        showMenu();
    }

    /**
     * Routes on the stored login state. In the timeout case no menu appears yet: InitAuthTask
     * shows the logged-in menu after a successful re-check, or the login path after a failed one.
     */
    private void showMenu() {

        switch (getLoginStatus(adminLogin_Sysid)) {
            case LOGIN_OK:
                showAlertDialogLoginOK();
                break;
            case LOGIN_OK_TIMEOUT:
                startAuth();
                break;
            case LOGIN_FAIL:
                showAlertDialogLoginFail();
                break;
        }
    }

    /**
     * Returns a LOGIN_ constant. The empty check uses the field adminLogin_Sysid, while the slot
     * match uses the parameter; showMenu passes that same field. The slot is read from prefs only
     * while LastAuthTime is 0; after that the in-memory values are checked again on each call.
     */
    private int getLoginStatus(String sysid) {

        int i;
        int index;
        String storedSysid;
        long now;

        // An empty sysid (the feed had no sysid tag, or InitTask has not finished) can never be
        // logged in.
        if (adminLogin_Sysid.length() == 0)
            return LOGIN_FAIL;

        // 0 means nothing is cached in memory: a fresh activity, or a reset done by
        // removeAdminLogin.
        if (adminLogin_LastAuthTime == 0) {
            // load password from sharedpreference

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            // Walks slots 0, 1, 2 and so on until one holds this sysid or has an empty sysid key.
            // saveAdminLogin writes only to the matching slot or to the first empty one, and
            // removeAdminLogin keeps the sysid key, so the first empty key ends the list. E.g.
            // with slots "A", "B" and then empty, searching "B" stops at i = 1 with index 1, and
            // searching "C" stops at i = 2 with index -1.
            i = -1;
            do {
                i++;
                storedSysid = settings.getString(adminLoginSysid_Prefix + i, "");
                index = storedSysid.equals(sysid) ? i : -1;
                if ((index != -1) || (storedSysid.length() <= 0))
                    break;
            } while (true);

            // When no slot matches, the fields stay as they were and LastAuthTime stays 0, which
            // ends in LOGIN_FAIL below.
            if (index != -1) {
                adminLogin_Password = settings.getString(adminLoginPassword_Prefix + i, "");
                adminLogin_LastAuthTime = settings.getLong(adminLoginLastAuthTime_Prefix + i, 0);
                adminLogin_Sid = settings.getString(adminLoginSid_Prefix + i, "");
            }
        }

        // A record counts only if its stored sid equals the MD5 recomputed from the sysid,
        // password, auth time and AUTHCODE. A changed field, or a slot blanked by
        // removeAdminLogin, breaks the match.
        if (adminLogin_LastAuthTime != 0) {
            String sid = Utils.md5(adminLogin_Sysid + adminLogin_Password + String.valueOf(adminLogin_LastAuthTime) + AUTHCODE);
            if (adminLogin_Sid.equals(sid)) {
                now = System.currentTimeMillis();
                // E.g. a record checked at time t is LOGIN_OK at t + 1,000,000 and
                // LOGIN_OK_TIMEOUT at t + 1,900,000, because the limit is 1,800,000 ms.
                if (now - adminLogin_LastAuthTime > AUTH_EFFECT_TIME)
                    return LOGIN_OK_TIMEOUT;
                else
                    return LOGIN_OK;
            } else {
                return LOGIN_FAIL;
            }
        }
        return LOGIN_FAIL;
    }

    /**
     * Menu for users who are not logged in. The indices in the switch must follow the order of the
     * item array: 0 is login, 1 is share and 2 is cancel.
     */
    private void showAlertDialogLoginFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Language.MyLocalizedString(this, R.string.Please_select_item));
        builder.setItems(new CharSequence[]{Language.MyLocalizedString(this, R.string.Administrator_Login__HY_Upload_Photo), Language.MyLocalizedString(this, R.string.Share_Property), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        login();
                        break;
                    case 1:
                        shareProperty();
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Decides whether the Take Photo item is offered in the logged-in menu.
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        else
            return false;
    }

    /**
     * Two item arrays are needed because leaving out the camera item shifts every index: with a
     * camera Logout is item 2, without one it is item 1, and each switch follows its own array.
     */
    private void showAlertDialogLoginOK() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.MyLocalizedString(this, R.string.Please_select_item));

        if (checkCameraHardware(this)) {
            builder.setItems(new CharSequence[]{Language.MyLocalizedString(this, R.string.Take_Photo), Language.MyLocalizedString(this, R.string.Choose_Existing), Language.MyLocalizedString(this, R.string.Logout), Language.MyLocalizedString(this, R.string.Share_Property), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            openCamera();
                            break;
                        case 1:
                            openPhotoGallery();
                            break;
                        case 2:
                            logout();
                            break;
                        case 3:
                            shareProperty();
                            break;
                        case 4:
                            dialog.dismiss();
                            break;
                    }
                }
            });
        } else {
            builder.setItems(new CharSequence[]{Language.MyLocalizedString(this, R.string.Choose_Existing), Language.MyLocalizedString(this, R.string.Logout), Language.MyLocalizedString(this, R.string.Share_Property), Language.MyLocalizedString(this, R.string.Cancel)}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            openPhotoGallery();
                            break;
                        case 1:
                            logout();
                            break;
                        case 2:
                            shareProperty();
                            break;
                        case 3:
                            dialog.dismiss();
                            break;
                    }
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets showAuthDialog before opening AdminLogin, so a failed server check after this login
     * shows the retry dialog. The listing's cbranch is passed along, and the password comes back
     * under LOGIN_ACTIVITY_REQUEST_CODE.
     */
    private void login() {
        showAuthDialog = true;

        Intent intent = new Intent(this, AdminLogin.class);
        Bundle b = new Bundle();
        b.putString("cbranch", dDetail[kName_Cbranch]);
        intent.putExtras(b);
        startActivityForResult(intent, LOGIN_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Clears the stored login first and then confirms with a one-button dialog.
     */
    private void logout() {
        removeAdminLogin();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Language.MyLocalizedString(this, R.string.You_have_been_successfully_logged_out));
        builder.setPositiveButton(Language.MyLocalizedString(this, R.string.OK), null);
        builder.create().show();
    }

    /**
     * Resets the in-memory password, time and sid first, even when sysid is empty, so
     * getLoginStatus will read prefs again. It then blanks the matching slot's password, time and
     * sid but keeps its sysid key, so the slot stays in the contiguous list and the next save
     * reuses it.
     */
    private void removeAdminLogin() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        String storedSysid;
        int i;
        int index;

        adminLogin_Password = "";
        adminLogin_LastAuthTime = 0;
        adminLogin_Sid = "";

        if (adminLogin_Sysid.length() == 0)
            return;

        // remove old admin login record from sharedpreference
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Same slot scan as in getLoginStatus: it stops at the matching sysid or at the first
        // empty key.
        i = -1;
        do {
            i++;
            storedSysid = settings.getString(adminLoginSysid_Prefix + i, "");
            index = storedSysid.equals(adminLogin_Sysid) ? i : -1;
            if ((index != -1) || (storedSysid.length() <= 0))
                break;
        } while (true);

        if (index != -1) {
            editor = settings.edit();
            editor.putString(adminLoginPassword_Prefix + index, "");
            editor.putLong(adminLoginLastAuthTime_Prefix + index, 0);
            editor.putString(adminLoginSid_Prefix + index, "");
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a following getLoginStatus already sees the blank slot.
            editor.apply();
        }
    }

    /**
     * The capture is written to getTempFile, which may be on external storage, so
     * WRITE_EXTERNAL_STORAGE is checked first. When the permission is missing and no rationale is
     * due, it is requested, and onRequestPermissionsResult calls openCamera again if it is
     * granted. When a rationale is due, a dialog offers to open the app's settings page instead.
     */
    private void openCamera() {

        File tempFile;
        Intent intent;

        int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            } else {
                showMessageOKCancel("本程式程需使用 [儲存] 功能,現在設定權限允許使用?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettingsConfigActivity();
                    }
                });
            }
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // get full size photo instead of thumbnail
            tempFile = getTempFile(this);
            // EXTRA_OUTPUT takes a content URI from FileProvider; the authority string must match
            // the provider declared for the app, or getUriForFile throws.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "hk.obvotix.c21yutin.fileprovider", tempFile));
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * The chosen image's URI arrives as data.getData() under PHOTOGALLERY_ACTIVITY_REQUEST_CODE.
     */
    private void openPhotoGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PHOTOGALLERY_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Returns the same path on every call: temp.jpg in the app images directory on external
     * storage when it is mounted, or in the cache directory otherwise. Both the camera launch and
     * the upload after capture call it, so they resolve to the same file. mkdir creates only the
     * last directory level; a failure is only logged and the File is still returned.
     */
    private File getTempFile(Context context){
        final File path;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_images_dir));
        } else {
            path = context.getCacheDir();
        }

        if (!path.exists()) {
            if (!path.mkdir()) {
                Log.d("test", "Can't Creat Floder!");
            }
        }

        return new File(path, "temp.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After login the returned password is stored in memory and checked by the server; the
        // sysid is already set from the feed.
        if (requestCode == LOGIN_ACTIVITY_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    adminLogin_Password = extras.getString("password");
                    startAuth();
                }
            }
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Finishes any activity this one started with that request code before the upload
                // screen opens.
                finishActivity(requestCode);

                {
                    // The camera wrote to getTempFile, so the same path is built again here to
                    // locate the capture.
                    uploadImage(Uri.fromFile(getTempFile(this)), UPLOAD_FROM_CAMERA);
                }
            }
        } else if (requestCode == PHOTOGALLERY_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                Uri selectedImage = data.getData();

                uploadImage(selectedImage, UPLOAD_FROM_PHOTOGALLERY);

            }
        } else if (requestCode == UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE) {
            // A finished upload restarts this page with a new reload time, which forces an
            // uncached feed. A cancelled upload reopens the same source so the user can pick
            // another image.
            if (resultCode == RESULT_OK) {
                reloadActivity();
            } else if (resultCode == RESULT_CANCELED) {
                openCamera();
            }
        } else if (requestCode == UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                reloadActivity();
            } else if (resultCode == RESULT_CANCELED) {
                openPhotoGallery();
            }
        }
    }

    /**
     * Reuses the current intent, so ref and cestate stay, and adds the current time as reloadtime.
     * The new instance sees a reloadtime newer than pLastReloadTime and requests nocache=1;
     * finish() closes this instance.
     */
    private void reloadActivity() {
        Intent intent = getIntent();
        Bundle b = new Bundle();
        b.putLong("reloadtime", System.currentTimeMillis());
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    /**
     * Passes the image URI as a string, its source, and the listing's ref and webser. The request
     * code records the source so that onActivityResult knows which picker to reopen on cancel.
     */
    private void uploadImage(Uri imageUri, int uploadMode) {
        Intent intent = new Intent(this, PropDetailUploadPhoto.class);
        Bundle b = new Bundle();
        b.putString("imagePath", imageUri.toString());
        b.putInt("imageFrom", uploadMode);
        b.putString("ref", dDetail[kName_Ref]);
        b.putString("webser", dDetail[kName_Webser]);
        intent.putExtras(b);

        if (uploadMode == UPLOAD_FROM_CAMERA) {
            startActivityForResult(intent, UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE);
        } else {
            startActivityForResult(intent, UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Starts a new InitAuthTask on each call, because a task instance runs only once.
     */
    private void startAuth() {
        initAuthTask = new InitAuthTask();
        initAuthTask.execute(this);
    }

    /**
     * Called only after a successful server check. It stamps the current time, signs sysid,
     * password, time and AUTHCODE with MD5, and writes them to this sysid's slot or to the first
     * empty slot. E.g. with slots "A" and "B", saving "B" rewrites slot 1 and saving "C" writes
     * slot 2.
     */
    private void saveAdminLogin() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        String storedSysid;
        int i;
        int index;

        if (adminLogin_Sysid.length() == 0)
            return;

        adminLogin_LastAuthTime = System.currentTimeMillis();
        adminLogin_Sid = Utils.md5(adminLogin_Sysid + adminLogin_Password + String.valueOf(adminLogin_LastAuthTime) + AUTHCODE);

        // find the existing record of this sysid, or the first empty slot
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        i = -1;
        do {
            i++;
            storedSysid = settings.getString(adminLoginSysid_Prefix + i, "");
            index = storedSysid.equals(adminLogin_Sysid) ? i : -1;
            if ((index != -1) || (storedSysid.length() <= 0))
                break;
        } while (true);

        // When the sysid is found, the loop has already stopped with i equal to index, so this
        // keeps i as it is; when it is not found, i is the first empty slot.
        if (index != -1)
            i = index;

        editor = settings.edit();
        editor.putString(adminLoginSysid_Prefix + i, adminLogin_Sysid);
        editor.putString(adminLoginPassword_Prefix + i, adminLogin_Password);
        editor.putLong(adminLoginLastAuthTime_Prefix + i, adminLogin_LastAuthTime);
        editor.putString(adminLoginSid_Prefix + i, adminLogin_Sid);
        editor.apply();
    }

    /**
     * Runs on InitAuthTask's background thread. It sends a GET for this agent code and sysid, with
     * credentials (a fixed username and the entered password) that the client supplies when the
     * host challenges on port 443. The login is valid only when the trimmed response body equals,
     * ignoring case, an MD5 of a fixed prefix, the agent code and the sysid.
     */
    private boolean checkAuth() {
        String authUrl;
        DefaultHttpClient httpclient;
        HttpGet httpGet;
        String responseBody = "";
        HttpEntity entity;

        authUrl = "https://s1.app.listing-feed.example/agent/rss/adminlogin/?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&sysid=" + adminLogin_Sysid;

        // Connect to URL
        httpclient = new DefaultHttpClient();
        try {
            httpclient.getCredentialsProvider().setCredentials(new AuthScope("s1.app.listing-feed.example", 443),
                    new UsernamePasswordCredentials("YOUR_AUTH_USERNAME", adminLogin_Password));

            httpGet = new HttpGet(authUrl);
            entity = httpclient.execute(httpGet).getEntity();

            if (entity != null) {
                responseBody = EntityUtils.toString(entity).trim();
            }
        } catch (Exception e) {
            // Any network or parsing exception is only printed; responseBody keeps whatever was
            // read so far and the comparison below still runs.
            e.printStackTrace();
        } finally {
            // The shutdown in finally releases the client's connections whether or not the request
            // threw.
            httpclient.getConnectionManager().shutdown();
        }

        return responseBody.equalsIgnoreCase(Utils.md5("YOUR_LOGIN_SECRET" + getResources().getString(R.string.app_agtcode) + adminLogin_Sysid));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With exactly one contact, a confirm dialog titled with that contact's label dials its
     * number. Otherwise it shows a list of labels, and the tapped index selects the number in the
     * same column; with zero contacts that list is empty.
     */
    public void showAlertDialogContact(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (contactInfoCount == 1) {
            builder.setTitle(dContactInfo[kName_Contact][0] + "?");
            builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    call(dContactInfo[kName_Tel][0]);
                }
            });
            builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Cancel), null);
        } else {
            builder.setTitle(Language.MyLocalizedString(activity, R.string.Please_select_contact));
            builder.setItems(dContactInfo[kName_Contact], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    call(dContactInfo[kName_Tel][which]);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Without CALL_PHONE it stores the number in pendingCallNumber (null becomes "") and either
     * requests the permission or, when a rationale is due, offers the settings page.
     * onRequestPermissionsResult calls call again on grant. With the permission, an empty number
     * does nothing, and any exception while starting the call is swallowed.
     */
    public void call(String numberstr) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingCallNumber = numberstr == null ? "" : numberstr;
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);
            } else {
                showMessageOKCancel("本程式程需使用 [電話] 功能,現在設定權限允許使用?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startAppSettingsConfigActivity();
                            }
                        });
            }
        } else {
            try {
                if (!numberstr.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + numberstr));
                    startActivity(intent);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Shows "--" for an empty string; str must not be null, because length() is called on it.
     */
    public void setTextViewValue(int id, String str) {
        TextView textview;
        textview = (TextView) findViewById(id);
        if (str.length() == 0)
            textview.setText("--");
        else
            textview.setText(str);
    }

    /**
     * Runs on InitTask's background thread. It picks the English or the default endpoint, adds
     * language, agent code, device info, pRef and the nocache flag, parses the whole response as
     * DOM and copies the text of known child tags of each item into the arrays. Every item writes
     * into the same dDetail, so a later item overwrites an earlier one's fields. Any exception
     * makes it return false, possibly with the arrays only partly filled.
     */
    public boolean downloadXML() {
        int itemCount;
        int i, j, k;
        int detailField;
        int tranItemField;
        boolean blnResult = false;

        // Reset first so that a failed download leaves 0 items recorded.
        lastCount = 0;

        // True only on the first load after reloadActivity, so only that load asks for nocache=1.
        boolean blnNoCache = needsReloadActivity;

        try {
            URL feedUrl;

            // Only the endpoint differs between the locales; the query parameters are the same.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                feedUrl = new URL("http://app.listing-feed.example/agent/rss/property_detail_en.php?lang=" + Language.getLang(activity) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&ref=" + pRef + "&nocache=" + (blnNoCache ? "1" : "0"));
            } else {
                feedUrl = new URL("http://app.listing-feed.example/agent/rss/property_detail.php?lang=" + Language.getLang(activity) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&ref=" + pRef + "&nocache=" + (blnNoCache ? "1" : "0"));
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(feedUrl.openStream()));
            // normalize() merges adjacent text nodes, so getFirstChild() below returns a tag's
            // whole text rather than a fragment.
            doc.getDocumentElement().normalize();

            NodeList itemlist = doc.getElementsByTagName("item");
            itemCount = itemlist.getLength();
            lastCount = itemCount;

            dDetail = new String[detailFieldCount];
            // These counts cover the whole document, so the arrays are sized before the loop; each
            // matching element found directly under an item then fills the next slot.
            dTnphoto = new String[doc.getElementsByTagName("tnphoto").getLength()];
            dLargephoto = new String[doc.getElementsByTagName("largephoto").getLength()];

            {
                tranItemCount = doc.getElementsByTagName("tran_item").getLength();
                dTranItem = new String[tranItemCount][tranItemFieldCount];
            }

            int tnphotoIndex = 0;
            int largephotoIndex = 0;
            int tranIndex = 0;
            // Walks each item's direct children. Tags that are not listed are ignored, and tag
            // names compare case-insensitively.
            for (i = 0; i < itemCount; i++) {
                NodeList fields = itemlist.item(i).getChildNodes();
                for (j = 0; j < fields.getLength(); j++) {
                    Node field = fields.item(j);
                    // Skips empty elements and the whitespace text nodes between elements, whose
                    // getFirstChild() is null. A skipped field stays null and is turned into ""
                    // after the loop.
                    if (field.getFirstChild() == null) continue;
                    String tagName = field.getNodeName();
                    if (tagName.equalsIgnoreCase("ref")) {
                        dDetail[kName_Ref] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("stockno")) {
                        dDetail[kName_Stockno] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("webser")) {
                        dDetail[kName_Webser] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("sysid")) {
                        dDetail[kName_Sysid] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("cbranch")) {
                        dDetail[kName_Cbranch] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("update")) {
                        dDetail[kName_Update] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("usage")) {
                        dDetail[kName_Usage] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("district")) {
                        dDetail[kName_District] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("street")) {
                        dDetail[kName_Street] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("cstreet")) {
                        dDetail[kName_Cstreet] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("building")) {
                        dDetail[kName_Building] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("cbuilding")) {
                        dDetail[kName_Cbuilding] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("floor")) {
                        dDetail[kName_Floor] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("block_no")) {
                        dDetail[kName_Block_no] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("gross")) {
                        dDetail[kName_Gross] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("saleable")) {
                        dDetail[kName_Saleable] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("price")) {
                        dDetail[kName_Price] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("hosprice")) {
                        dDetail[kName_Hosprice] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("greenform")) {
                        dDetail[kName_Greenform] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("unitpriceg")) {
                        dDetail[kName_Unitpriceg] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("unitprices")) {
                        dDetail[kName_Unitprices] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("rent")) {
                        dDetail[kName_Rent] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("unitrentg")) {
                        dDetail[kName_Unitrentg] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("unitrents")) {
                        dDetail[kName_Unitrents] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("op")) {
                        dDetail[kName_Op] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("le")) {
                        dDetail[kName_Le] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("contact1")) {
                        dDetail[kName_Contact1] = field.getFirstChild().getNodeValue().trim();
                        // Each contact tag present adds one to contactInfoCount, which later sizes
                        // dContactInfo; the tel tags do not affect the count.
                        contactInfoCount++;
                    } else if (tagName.equalsIgnoreCase("contact2")) {
                        dDetail[kName_Contact2] = field.getFirstChild().getNodeValue().trim();
                        contactInfoCount++;
                    } else if (tagName.equalsIgnoreCase("contact3")) {
                        dDetail[kName_Contact3] = field.getFirstChild().getNodeValue().trim();
                        contactInfoCount++;
                    } else if (tagName.equalsIgnoreCase("tel1")) {
                        dDetail[kName_Tel1] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("tel2")) {
                        dDetail[kName_Tel2] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("tel3")) {
                        dDetail[kName_Tel3] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("whatsapptel")) {
                        dDetail[kName_Whatsapptel] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("facing")) {
                        dDetail[kName_Facing] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("layout")) {
                        dDetail[kName_Layout] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("decoration")) {
                        dDetail[kName_Decoration] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("remark")) {
                        dDetail[kName_Remark] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("floorplan")) {
                        dDetail[kName_Floorplan] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("staticmap")) {
                        dDetail[kName_Staticmap] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("latitude")) {
                        dDetail[kName_Latitude] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("longitude")) {
                        dDetail[kName_Longitude] = field.getFirstChild().getNodeValue().trim();
                    } else if (tagName.equalsIgnoreCase("tnphoto")) {
                        // The index advances only when a thumbnail is stored, so the array is
                        // filled in feed order with no gaps.
                        dTnphoto[tnphotoIndex] = field.getFirstChild().getNodeValue().trim();
                        tnphotoIndex++;
                    } else if (tagName.equalsIgnoreCase("largephoto")) {
                        dLargephoto[largephotoIndex] = field.getFirstChild().getNodeValue().trim();
                        largephotoIndex++;
                    } else if (tagName.equalsIgnoreCase("tran_item")) {
                        // The children of a tran_item fill row tranIndex by the same rules,
                        // including skipping empty elements.
                        NodeList tranFields = field.getChildNodes();

                        for (k = 0; k < tranFields.getLength(); k++) {
                            Node tranField = tranFields.item(k);
                            if (tranField.getFirstChild() == null) continue;
                            String tranTagName = tranField.getNodeName();
                            if (tranTagName.equalsIgnoreCase("tran_ref")) {
                                dTranItem[tranIndex][kName_Tran_ref] = tranField.getFirstChild().getNodeValue().trim();
                            } else if (tranTagName.equalsIgnoreCase("tran_input")) {
                                dTranItem[tranIndex][kName_Tran_input] = tranField.getFirstChild().getNodeValue().trim();
                            } else if (tranTagName.equalsIgnoreCase("tran_address")) {
                                dTranItem[tranIndex][kName_Tran_address] = tranField.getFirstChild().getNodeValue().trim();
                            } else if (tranTagName.equalsIgnoreCase("tran_floor")) {
                                dTranItem[tranIndex][kName_Tran_floor] = tranField.getFirstChild().getNodeValue().trim();
                            } else if (tranTagName.equalsIgnoreCase("tran_blockno")) {
                                dTranItem[tranIndex][kName_Tran_blockno] = tranField.getFirstChild().getNodeValue().trim();
                            } else if (tranTagName.equalsIgnoreCase("tran_price")) {
                                dTranItem[tranIndex][kName_Tran_price] = tranField.getFirstChild().getNodeValue().trim();
                            } else if (tranTagName.equalsIgnoreCase("tran_gross")) {
                                dTranItem[tranIndex][kName_Tran_gross] = tranField.getFirstChild().getNodeValue().trim();
                            } else if (tranTagName.equalsIgnoreCase("tran_year")) {
                                dTranItem[tranIndex][kName_Tran_year] = tranField.getFirstChild().getNodeValue().trim();
                            }
                        }

                        {   // 未必每個欄位都有資料,若是null改成空白字串
                            for (tranItemField = 0; tranItemField < tranItemFieldCount;
                                 tranItemField++) {
                                if (dTranItem[tranIndex][tranItemField] == null) {
                                    dTranItem[tranIndex][tranItemField] = "";
                                }
                            }
                        }

                        // Advances once for each tran_item, so rows line up with the order of
                        // tran_item elements.
                        tranIndex++;
                    }
                }
            }

            // 未必每個欄位都有資料,若是null改成空白字串
            for (detailField = 0; detailField < detailFieldCount; detailField++) {
                if (dDetail[detailField] == null) {
                    dDetail[detailField] = "";
                }
            }

            // Reached only when no exception was thrown during fetch and parse.
            blnResult = true;

        } catch (Exception e) {
            // The exception is only printed; the false result makes InitTask report XMLERROR.
            System.out.println("XML Pasing Excpetion = " + e);
        }

        return blnResult;
    }

    /**
     * Passes the raw price string, which may be "", to the mortgage screen.
     */
    public void mortcal(View v) {
        Intent intent = new Intent(this, MortActivity.class);
        Bundle b = new Bundle();
        b.putString("price", dDetail[kName_Price]);
        intent.putExtras(b); //put the data in the intent
        startActivity(intent);
    }

    /**
     * Keeps a most-recent-first history in prophis_record0 to prophis_record9. It takes the first
     * empty slot among 0 to 8, or 9 if all are full; if the record already sits in 0 to 8, that
     * slot is used instead. Slots above the chosen one shift down by one and the record goes to
     * slot 0. E.g. [A,B,C]: saving B gives [B,A,C], and saving D gives [D,A,B,C]. When 0 to 8 are
     * full, a new record pushes slot 8 into 9, overwriting the old slot 9.
     */
    public void savePropHis(String record) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        int i, j, index, emptyindex;
        String oldstr;

        final int record_count = 9;

        // An empty record leaves the history unchanged.
        if (record.length() > 0) {
            // save history
            settings = PreferenceManager.getDefaultSharedPreferences(this);

            {
                // find the first empty record slot
                i = 0;
                emptyindex = -1;
                do {
                    oldstr = settings.getString("prophis_record" + i, "");
                    if (oldstr.length() == 0) {
                        emptyindex = i;
                        break;
                    }
                    i++;
                } while (i < record_count);

                if (emptyindex == -1) {
                    i = record_count;
                } else {
                    i = emptyindex;
                }

                j = 0;
                do {
                    if (j >= record_count) {
                        index = -1;
                        break;
                    }
                    oldstr = settings.getString("prophis_record" + j, "");
                    index = oldstr.equals(record) ? j : -1;
                    if (index != -1)
                        break;
                    j++;
                } while (true);

                if (index != -1)
                    i = j;

                // save and shift order
                editor = settings.edit();
                // Reads come from settings, not from the pending editor, so each slot receives its
                // predecessor's old value, not the value just shifted.
                for (j = i; j >= 1; j--) {
                    oldstr = settings.getString("prophis_record" + (j - 1), "");
                    editor.putString("prophis_record" + j, oldstr);
                }
                editor.putString("prophis_record" + 0, record);
                editor.apply();
            }
        }
    }

    /**
     * Opens a street view URI at the listing's coordinates and limits the intent to the maps
     * package. If no activity handles it, startActivity throws and a toast is shown instead.
     */
    public void streetview(View v) {
        String latitude;
        String longitude;

        latitude = dDetail[kName_Latitude];
        longitude = dDetail[kName_Longitude];

        try {
            Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + latitude + "," + longitude + "&key=YOUR_GOOGLE_API_KEY&cbp=1,0,,0,1.0");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.No_Google_Map), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the plain-text share message: a fixed header line, one address line, area, price and
     * rent lines only for non-empty fields, a detail link with pRef, and the first phone number.
     * The numeric fields go through Double.parseDouble, so they must hold plain decimal text.
     */
    public String exportToText() {
        String str;
        String address;
        Double value;

        str = "";

        {
            str = str + "示範地產\n";
            // address starts empty, so the first non-empty field in the order below wins. English
            // tries building, street, Chinese building and then Chinese street; other locales try
            // the Chinese pair first. E.g. in English, building "" and street "X" give "X".
            address = "";

            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {

                if (address.length() == 0) {
                    if (dDetail[kName_Building].length() != 0) {
                        address = dDetail[kName_Building];
                    }
                }

                if (address.length() == 0) {
                    if (dDetail[kName_Street].length() != 0) {
                        address = dDetail[kName_Street];
                    }
                }

                if (address.length() == 0) {
                    if (dDetail[kName_Cbuilding].length() != 0) {
                        address = dDetail[kName_Cbuilding];
                    }
                }

                if (address.length() == 0) {
                    if (dDetail[kName_Cstreet].length() != 0) {
                        address = dDetail[kName_Cstreet];
                    }
                }

            } else {

                if (address.length() == 0) {
                    if (dDetail[kName_Cbuilding].length() != 0) {
                        address = dDetail[kName_Cbuilding];
                    }
                }

                if (address.length() == 0) {
                    if (dDetail[kName_Cstreet].length() != 0) {
                        address = dDetail[kName_Cstreet];
                    }
                }

                if (address.length() == 0) {
                    if (dDetail[kName_Building].length() != 0) {
                        address = dDetail[kName_Building];
                    }
                }

                if (address.length() == 0) {
                    if (dDetail[kName_Street].length() != 0) {
                        address = dDetail[kName_Street];
                    }
                }

            }

            str = str + address + "\n";
        }

        // E.g. gross "1234.6" becomes "1,235" followed by the sq_ft string.
        if (dDetail[kName_Gross].length() != 0) {
            value = Double.parseDouble(dDetail[kName_Gross]);
            str = str + getResources().getString(R.string.Gross_Area_CO) + areaFormat.format(value.doubleValue()) + getResources().getString(R.string.sq_ft) + "\n";
        }

        if (dDetail[kName_Saleable].length() != 0) {
            value = Double.parseDouble(dDetail[kName_Saleable]);
            str = str + getResources().getString(R.string.Saleable_Area_CO) + areaFormat.format(value.doubleValue()) + getResources().getString(R.string.sq_ft) + "\n";
        }

        // E.g. price "650" becomes "$650" followed by the _10T string.
        if (dDetail[kName_Price].length() != 0) {
            value = Double.parseDouble(dDetail[kName_Price]);
            str = str + getResources().getString(R.string.Price_CO) + amountFormat.format(value.doubleValue()) + getResources().getString(R.string._10T) + "\n";

        }

        if (dDetail[kName_Rent].length() != 0) {
            value = Double.parseDouble(dDetail[kName_Rent]);
            str = str + getResources().getString(R.string.Rent_CO) + amountFormat.format(value.doubleValue()) + "\n";
        }

        str = str + getResources().getString(R.string.Detail_CO) + "\n" + "http://m.agency-site.example/property_detail_share.php?ref=" + pRef + "\n";

        // Appended even when tel1 is empty, so the label line always ends the message.
        str = str + "查詢熱線 : " + dDetail[kName_Tel1];

        return str;
    }

    /**
     * Sends to sendWhatsapp when whatsapptel is non-empty; when it is empty, nothing happens.
     */
    public void showAlertDialogWhatsapp(View v) {
        if (dDetail[kName_Whatsapptel].equals("")) {

        } else {
            sendWhatsapp(dDetail[kName_Whatsapptel]);
        }
    }

    /**
     * The URL is the fixed prefix, which already ends in the leading digits, then the number and
     * then the text parameter. The intent is limited to the com.whatsapp package and started only
     * if resolveActivity finds a handler, so nothing happens when the app is absent; exceptions
     * are swallowed.
     */
    public void sendWhatsapp(String whatsappTel) {
        String text = "&text=";
        final String apiSend = "https://api.whatsapp.com/send?phone=852";

        text = text + exportWhatsappText();

        PackageManager pm = activity.getPackageManager();
        Intent waIntent = new Intent(Intent.ACTION_VIEW);

        try {
            String url = apiSend + whatsappTel + text;
            waIntent.setPackage("com.whatsapp");
            waIntent.setData(Uri.parse(url));

            if (waIntent.resolveActivity(pm) != null) {
                activity.startActivity(waIntent);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * A variant of exportToText for the WhatsApp message. It adds the stock number, uses the
     * Chinese-first address order in every locale, uses its own labels and detail link, and has no
     * phone line.
     */
    public String exportWhatsappText() {
        String str;
        String address;
        Double value;

        str = getString(R.string.Request_Blow_Property) + "\n";

        str = str + Language.MyLocalizedString(activity, R.string.Ref_DT__CO) + dDetail[kName_Stockno] + "\n";

        address = "";

        // Same first-non-empty rule as in exportToText: Chinese building, then Chinese street,
        // then building, then street.
        if (address.length() == 0) {
            if (dDetail[kName_Cbuilding].length() != 0) {
                address = dDetail[kName_Cbuilding];
            }
        }

        if (address.length() == 0) {
            if (dDetail[kName_Cstreet].length() != 0) {
                address = dDetail[kName_Cstreet];
            }
        }

        if (address.length() == 0) {
            if (dDetail[kName_Building].length() != 0) {
                address = dDetail[kName_Building];
            }
        }

        if (address.length() == 0) {
            if (dDetail[kName_Street].length() != 0) {
                address = dDetail[kName_Street];
            }
        }

        str = str + address + "\n";

        if (dDetail[kName_Gross].length() != 0) {
            value = Double.parseDouble(dDetail[kName_Gross]);
            str = str + getString(R.string.GFA__CO) + areaFormat.format(value.doubleValue()) + Language.MyLocalizedString(activity, R.string.sq_ft) + "\n";
        }

        if (dDetail[kName_Saleable].length() != 0) {
            value = Double.parseDouble(dDetail[kName_Saleable]);
            str = str + getString(R.string.SA__CO) + areaFormat.format(value.doubleValue()) + Language.MyLocalizedString(activity, R.string.sq_ft) + "\n";
        }

        if (dDetail[kName_Price].length() != 0) {
            value = Double.parseDouble(dDetail[kName_Price]);
            str = str + getString(R.string.Price__CO) + amountFormat.format(value.doubleValue()) + Language.MyLocalizedString(activity, R.string._10T) + "\n";

        }

        if (dDetail[kName_Rent].length() != 0) {
            value = Double.parseDouble(dDetail[kName_Rent]);
            str = str + getString(R.string.Rent__CO) + amountFormat.format(value.doubleValue()) + "\n";
        }

        str = str + getString(R.string.Detail__CO) + "http://agent-site.example/special_prop_detail.php?ref=" + pRef + "\n";

        return str;
    }

    /**
     * Shares exportToText through the system chooser; it is called from both the logged-in and the
     * logged-out menus.
     */
    public void shareProperty() {
        Intent sendIntent;
        String str = exportToText();

        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, str);
        startActivity(Intent.createChooser(sendIntent, Language.MyLocalizedString(this, R.string.Share_via)));
    }

    /**
     * Each request asks for one permission, so only grantResults[0] is checked; an empty array (an
     * interrupted request) counts as denied. A storage grant reruns openCamera, which now passes
     * its check, and a denial shows a toast. A call grant dials pendingCallNumber, and a call
     * denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_PERMISSIONS_PHONE_CALL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                call(pendingCallNumber);
            }
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // The positive button runs okListener; the negative button only closes the dialog.
        new android.support.v7.app.AlertDialog.Builder(PropDetail.this).setMessage(message).setPositiveButton("好", okListener).setNegativeButton("不要", null).create().show();
    }

    /**
     * 開啟應用程式的權限設定頁
     */
    private void startAppSettingsConfigActivity(){
        // Targets this package's system app-details screen. NEW_TASK runs it in its own task,
        // NO_HISTORY drops it once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of
        // the recent-apps list.
        Intent intent=new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Button handler with the same body as shareProperty.
     */
    public void shareOnClick(View v) {
        Intent sendIntent;
        String str = exportToText();

        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, str);
        startActivity(Intent.createChooser(sendIntent, Language.MyLocalizedString(this, R.string.Share_via)));
    }

    /**
     * Caches a row's TextViews in the row's tag so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView textTranInput;
        TextView textTranAddress;
        TextView textTranFloor;
        TextView textTranBlock_no;
        TextView textTranGross;
        TextView textTranPrice;
    }

    /**
     * Wraps an ArrayAdapter of the row indices 0 to tranItemCount - 1; each Integer is used only
     * as a position, and getView reads dTranItem[position]. cacheInBackground always returns true
     * and appendCachedData adds nothing.
     */
    class tranListAdapter extends EndlessAdapter {

        tranListAdapter(ArrayList<Integer> list) {
            super(new ArrayAdapter<Integer>(PropDetail.this, R.layout.tranlistitem, R.id.textAddress, list));
        }

        /**
         * Returns a transaction row whose layoutListItem is GONE, so the pending row shows no
         * content.
         */
        protected View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.proptranlistitem, parent, false);
            View v = row.findViewById(R.id.layoutListItem);
            v.setVisibility(View.GONE);
            return row;
        }

        protected boolean cacheInBackground() {
            return (true);
        }

        protected void appendCachedData() {
            // optional
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions at or past the wrapped adapter's count go to the superclass; only real
            // indices read dTranItem.
            if (position >= getWrappedAdapter().getCount()) {
                return (super.getView(position, convertView, parent));
            }

            ViewHolder holder;
            if (convertView == null) {
                // Uses the static inflater set in InitTask.doInBackground, which runs before the
                // adapter is created.
                convertView = inflater.inflate(R.layout.proptranlistitem,
                        parent, false);
                holder = new ViewHolder();
                holder.textTranInput = (TextView) convertView.findViewById(
                        R.id.textTranInput);
                holder.textTranAddress = (TextView) convertView.findViewById(
                        R.id.textTranAddress);
                holder.textTranFloor = (TextView) convertView.findViewById(
                        R.id.textTranFloor);
                holder.textTranBlock_no = (TextView) convertView.findViewById(
                        R.id.textTranBlock_no);
                holder.textTranGross = (TextView) convertView.findViewById(
                        R.id.textTranGross);
                holder.textTranPrice = (TextView) convertView.findViewById(
                        R.id.textTranPrice);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The cells were already formatted in onPostExecute, so they are shown as stored.
            holder.textTranInput.setText(dTranItem[position][kName_Tran_input]);
            holder.textTranAddress.setText(dTranItem[position][kName_Tran_address]);
            holder.textTranFloor.setText(dTranItem[position][kName_Tran_floor]);
            holder.textTranBlock_no.setText(dTranItem[position][kName_Tran_blockno]);
            holder.textTranGross.setText(dTranItem[position][kName_Tran_gross]);
            holder.textTranPrice.setText(dTranItem[position][kName_Tran_price]);

            return (convertView);
        }
    }

    /**
     * Downloads and parses on a background thread, then fills the views on the UI thread.
     * doInBackground also sets the static inflater and fetches the first thumbnail. On XMLERROR,
     * onPostExecute shows a connection-failed dialog and returns, leaving the loading layout as it
     * is.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();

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
        protected String doInBackground(Context... params) {
            String result;

            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (!downloadXML()) {
                result = "XMLERROR";
            } else {
                result = "COMPLETE";
                // The thumbnail is fetched only after a successful parse with at least one
                // tnphoto, and on the background thread because it is a network call.
                if (dTnphoto.length > 0)
                    bitmapThumbnail = ImageHelper.getImageFromUrl(dTnphoto[0]);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            int i, j;
            String stringJoin;
            String str;

            if (result.equals("XMLERROR")) {
                hk.obvotix.pinnacle.Dialog.connectionFailed(activity);
                return;
            }

            // Records this listing in the history only once the feed has loaded.
            savePropHis(pCestate);

            // The feed's sysid keys the admin login; a missing sysid tag gives "", which
            // getLoginStatus treats as LOGIN_FAIL.
            adminLogin_Sysid = dDetail[kName_Sysid];

            // These locals shadow the fields of the same names. amountFormat2 shows two decimals,
            // e.g. 18.5 gives "$18.50", and amountFormat3 shows three.
            final DecimalFormat areaFormat = new DecimalFormat("#,##0");
            final DecimalFormat amountFormat = new DecimalFormat("$#,##0");
            final DecimalFormat amountFormat2 = new DecimalFormat("$#,##0.00");
            final DecimalFormat amountFormat3 = new DecimalFormat("$#,##0.000");

            ImageView imageview;
            imageview = (ImageView) findViewById(R.id.imageThumbnail);

            // The bitmap fetched in the background is shown first, and then the same URL is given
            // to imageDownloader for the same view.
            if ((dTnphoto.length > 0)) {
                if (bitmapThumbnail != null) {
                    imageview.setImageBitmap(bitmapThumbnail);
                }
            }

            if (dTnphoto.length > 0) {
                imageDownloader.download(dTnphoto[0], imageview);
            } else {
                imageview.setImageResource(R.drawable.placeholder);
            }

            if (dDetail[kName_Cbuilding].length() != 0) {
                setTextViewValue(R.id.textHeaderLine1, dDetail[kName_Cbuilding]);
            } else {
                setTextViewValue(R.id.textHeaderLine1, dDetail[kName_Cstreet]);
            }

            if (dDetail[kName_Building].length() != 0) {
                setTextViewValue(R.id.textHeaderLine2, dDetail[kName_Building]);
            } else {
                setTextViewValue(R.id.textHeaderLine2, dDetail[kName_Street]);
            }

            setTextViewValue(R.id.textHeaderStockno, Language.MyLocalizedString(activity, R.string.Ref_DT__CO) + " " + dDetail[kName_Stockno]);

            View rowHeader;
            rowHeader = findViewById(R.id.tablerowHeader);
            // Tapping the header opens the photo viewer with every large photo.
            rowHeader.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    {

                        Intent intent = new Intent(PropDetail.this, PhotoViewerV2.class);
                        Bundle b = new Bundle();
                        b.putString("title", Language.MyLocalizedString(activity, R.string.Property_Photos));
                        b.putStringArray("photo", dLargephoto);
                        intent.putExtras(b); //put the data in the intent
                        startActivity(intent);
                    }
                }
            });

            setTextViewValue(R.id.textDistrict, dDetail[kName_District]);

            // In English the views with c-prefixed ids receive the English values and the others
            // the Chinese ones; other locales swap this.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                setTextViewValue(R.id.textCstreet, dDetail[kName_Street]);
                setTextViewValue(R.id.textStreet, dDetail[kName_Cstreet]);
                setTextViewValue(R.id.textCbuilding, dDetail[kName_Building]);
                setTextViewValue(R.id.textBuilding, dDetail[kName_Cbuilding]);
            } else {
                setTextViewValue(R.id.textCstreet, dDetail[kName_Cstreet]);
                setTextViewValue(R.id.textStreet, dDetail[kName_Street]);
                setTextViewValue(R.id.textCbuilding, dDetail[kName_Cbuilding]);
                setTextViewValue(R.id.textBuilding, dDetail[kName_Building]);
            }

            setTextViewValue(R.id.textFloor, dDetail[kName_Floor]);
            setTextViewValue(R.id.textBlock_no, dDetail[kName_Block_no]);

            // Stays 0.0 when gross is empty; the row visibility check further down relies on that.
            Double grossArea = 0.0;

            {
                if (dDetail[kName_Gross].length() == 0)
                    str = "--";
                else {
                    grossArea = Double.parseDouble(dDetail[kName_Gross]);
                    str = areaFormat.format(grossArea.doubleValue()) + " " + Language.MyLocalizedString(activity, R.string.sq_ft);
                }
                setTextViewValue(R.id.textGross, str);
            }


            Double saleableArea = 0.0;

            {
                if (dDetail[kName_Saleable].length() == 0)
                    str = "--";
                else {
                    saleableArea = Double.parseDouble(dDetail[kName_Saleable]);
                    str = areaFormat.format(saleableArea.doubleValue()) + " " + Language.MyLocalizedString(activity, R.string.sq_ft);
                }
                setTextViewValue(R.id.textSaleable, str);
            }

            Double amount = 0.0;

            {
                if (dDetail[kName_Price].length() == 0) {
                    str = "--";
                } else {
                    // English shows the value times 0.01 with three decimals and the Million
                    // label, e.g. 650 gives "$6.500"; other locales show "$650" followed by the
                    // _10T string.
                    amount = Double.parseDouble(dDetail[kName_Price]);
                    if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                        str = amountFormat3.format(amount * 0.01) + " " + Language.MyLocalizedString(activity, R.string.Million);
                    } else {
                        str = amountFormat.format(amount) + Language.MyLocalizedString(activity, R.string._10T);
                    }
                }
                setTextViewValue(R.id.textPrice, str);

                // A greenform value of Y, in any case, replaces the price label with an HTML
                // string whose second part is colored green.
                if (dDetail[kName_Greenform].equalsIgnoreCase("Y")) {
                    TextView textviewPrice = (TextView)findViewById(R.id.lablePrice);
                    textviewPrice.setText(Html.fromHtml("售價 (<font color=#009000>綠表</font>)"));
                }

                // The hosprice row is shown only when a value exists; otherwise it is removed from
                // the layout.
                if (dDetail[kName_Hosprice].length() == 0) {
                    View row = findViewById(R.id.tableHosprice);
                    row.setVisibility(View.GONE);
                } else {
                    double hosPrice = Double.parseDouble(dDetail[kName_Hosprice]);

                    str = amountFormat.format(hosPrice) + " " + getString(R.string._10T);

                    setTextViewValue(R.id.textHosprice, str);
                }
            }

            {
                // Shows the gross and saleable unit prices as "gross / saleable", e.g. "$8,000 /
                // $10,500"; each side falls back to "--" by itself.
                stringJoin = "";

                {
                    if (dDetail[kName_Unitpriceg].length() == 0)
                        str = "--";
                    else {
                        Double unitValue = Double.parseDouble(dDetail[kName_Unitpriceg]);
                        str = amountFormat.format(unitValue.doubleValue());
                    }
                    stringJoin = stringJoin + str;
                }

                stringJoin = stringJoin + " / ";

                {
                    if (dDetail[kName_Unitprices].length() == 0)
                        str = "--";
                    else {
                        Double unitValue = Double.parseDouble(dDetail[kName_Unitprices]);
                        str = amountFormat.format(unitValue.doubleValue());
                    }
                    stringJoin = stringJoin + str;
                }

                setTextViewValue(R.id.textUnitprice, stringJoin);
            }

            {
                if (dDetail[kName_Rent].length() == 0)
                    str = "--";
                else {
                    amount = Double.parseDouble(dDetail[kName_Rent]);
                    str = amountFormat.format(amount);
                }
                setTextViewValue(R.id.textRent, str);
            }

            {
                // Same layout as the unit price, but with two decimals, e.g. "18.5 / " followed by
                // an empty field gives "$18.50 / --".
                stringJoin = "";

                {
                    if (dDetail[kName_Unitrentg].length() == 0) {
                        str = "--";
                    } else {
                        Double unitValue = Double.parseDouble(dDetail[kName_Unitrentg]);
                        str = amountFormat2.format(unitValue.doubleValue());
                    }
                    stringJoin = stringJoin + str;
                }

                stringJoin = stringJoin + " / ";

                {
                    if (dDetail[kName_Unitrents].length() == 0) {
                        str = "--";
                    } else {
                        Double unitValue = Double.parseDouble(dDetail[kName_Unitrents]);
                        str = amountFormat2.format(unitValue.doubleValue());
                    }
                    stringJoin = stringJoin + str;
                }

                setTextViewValue(R.id.textUnitrent, stringJoin);
            }

            {
                View row1 = findViewById(R.id.tableRowGross);
                View row2 = findViewById(R.id.tableRowSaleable);
                View row3 = findViewById(R.id.tableRowUnitprice);
                View row4 = findViewById(R.id.tableRowUnitrent);

                // Hides the area, unit price and unit rent rows when both areas are empty or parse
                // to zero; a value of "0" is treated here the same as a missing one.
                if ((grossArea == 0.0) && (saleableArea == 0.0)) {
                    row1.setVisibility(View.GONE);
                    row2.setVisibility(View.GONE);
                    row3.setVisibility(View.GONE);
                    row4.setVisibility(View.GONE);
                } else {
                    row1.setVisibility(View.VISIBLE);
                    row2.setVisibility(View.VISIBLE);
                    row3.setVisibility(View.VISIBLE);
                    row4.setVisibility(View.VISIBLE);
                }
            }

            setTextViewValue(R.id.textOp, dDetail[kName_Op]);
            setTextViewValue(R.id.textFacing, dDetail[kName_Facing]);
            setTextViewValue(R.id.textLayout, dDetail[kName_Layout]);
            setTextViewValue(R.id.textDecoration, dDetail[kName_Decoration]);
            setTextViewValue(R.id.textRemark, dDetail[kName_Remark]);
            setTextViewValue(R.id.textUpdate, dDetail[kName_Update]);

            // The static map section stays hidden unless a map URL was sent.
            if (dDetail[kName_Staticmap].length() > 0) {
                imageview = (ImageView) findViewById(R.id.imageMap);
                imageDownloader.download(dDetail[kName_Staticmap], imageview);
                View v = findViewById(R.id.layoutMap);
                v.setVisibility(View.VISIBLE);
            }

            {
                // The street view button is shown only when both latitude and longitude are
                // non-empty.
                if (dDetail[kName_Latitude].equals("") | dDetail[kName_Longitude].equals("")) {

                } else {
                    View btn;
                    btn = findViewById(R.id.streetviewbtn);
                    btn.setVisibility(View.VISIBLE);
                }
            }

            // Sized by contactInfoCount from parsing. Columns are filled in contact1, contact2,
            // contact3 order, skipping empty ones, so column i matches the index the contact
            // dialog receives.
            dContactInfo = new String[contactInfoFieldCount][contactInfoCount];
            i = 0;

            stringJoin = "";

            if (dDetail[kName_Contact1].length() > 0) {
                if (stringJoin.length() > 0)
                    stringJoin = stringJoin + ", ";
                stringJoin = stringJoin + dDetail[kName_Contact1];
                // The label is the Call_to string plus the name, and the same column of the tel
                // row holds the number that goes with it.
                dContactInfo[kName_Contact][i] = Language.MyLocalizedString(activity, R.string.Call_to) + " " + dDetail[kName_Contact1];
                dContactInfo[kName_Tel][i] = dDetail[kName_Tel1];
                i++;
            }

            if (dDetail[kName_Contact2].length() > 0) {
                if (stringJoin.length() > 0)
                    stringJoin = stringJoin + ", ";
                stringJoin = stringJoin + dDetail[kName_Contact2];
                dContactInfo[kName_Contact][i] = Language.MyLocalizedString(activity, R.string.Call_to) + " " + dDetail[kName_Contact2];
                dContactInfo[kName_Tel][i] = dDetail[kName_Tel2];
                i++;
            }

            if (dDetail[kName_Contact3].length() > 0) {
                if (stringJoin.length() > 0)
                    stringJoin = stringJoin + ", ";
                stringJoin = stringJoin + dDetail[kName_Contact3];
                dContactInfo[kName_Contact][i] = Language.MyLocalizedString(activity, R.string.Call_to) + " " + dDetail[kName_Contact3];
                dContactInfo[kName_Tel][i] = dDetail[kName_Tel3];
                i++;
            }

            setTextViewValue(R.id.textContact, stringJoin);

            stringJoin = "";

            // Joins the non-empty numbers with ", ", e.g. tel1 "123", tel2 "" and tel3 "456" give
            // "123, 456".
            if (dDetail[kName_Tel1].length() > 0) {
                if (stringJoin.length() > 0)
                    stringJoin = stringJoin + ", ";
                stringJoin = stringJoin + dDetail[kName_Tel1];
            }

            if (dDetail[kName_Tel2].length() > 0) {
                if (stringJoin.length() > 0)
                    stringJoin = stringJoin + ", ";
                stringJoin = stringJoin + dDetail[kName_Tel2];
            }

            if (dDetail[kName_Tel3].length() > 0) {
                if (stringJoin.length() > 0)
                    stringJoin = stringJoin + ", ";
                stringJoin = stringJoin + dDetail[kName_Tel3];
            }

            setTextViewValue(R.id.textTel, stringJoin);

            {
                // Both the contact row and the tel row open the same contact dialog.
                View row;
                row = findViewById(R.id.tablerowContact);
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showAlertDialogContact(v);
                    }
                });

                row = findViewById(R.id.tablerowTel);
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showAlertDialogContact(v);
                    }
                });
            }

            ArrayList<Integer> list;
            list = new ArrayList<>();

            // Rewrites each transaction row for display. E.g. floor "12" becomes the Floor label
            // plus " 12", gross "650.4" becomes "650 " plus sq_ft, and empty address, floor or
            // block cells become "--". downloadXML allocates dTranItem again on each run, so the
            // prefixes are added once per download.
            if (tranItemCount > 0) {

                for (i = 0; i < tranItemCount; i++) {
                    list.add(i);

                    if (dTranItem[i][kName_Tran_address].length() == 0) {
                        dTranItem[i][kName_Tran_address] = "--";
                    }

                    if (dTranItem[i][kName_Tran_floor].length() == 0) {
                        dTranItem[i][kName_Tran_floor] = "--";
                    } else {
                        dTranItem[i][kName_Tran_floor] = Language.MyLocalizedString(activity, R.string.Floor__CO) + " " + dTranItem[i][kName_Tran_floor];
                    }

                    if (dTranItem[i][kName_Tran_blockno].length() == 0) {
                        dTranItem[i][kName_Tran_blockno] = "--";
                    } else {
                        dTranItem[i][kName_Tran_blockno] = Language.MyLocalizedString(activity, R.string.Unit__CO) + " " + dTranItem[i][kName_Tran_blockno];
                    }

                    if (dTranItem[i][kName_Tran_gross].length() > 0) {
                        Double tranGross = Double.parseDouble(dTranItem[i][kName_Tran_gross]);
                        dTranItem[i][kName_Tran_gross] = areaFormat.format(tranGross.doubleValue()) + " " + Language.MyLocalizedString(activity, R.string.sq_ft);
                    }

                    // The price gets the suffix as it is, with no number formatting.
                    if (dTranItem[i][kName_Tran_price].length() > 0)
                        dTranItem[i][kName_Tran_price] = dTranItem[i][kName_Tran_price] + " 萬";
                }

                View layoutTran;
                layoutTran = findViewById(R.id.layoutTran);
                layoutTran.setVisibility(View.VISIBLE);
                // The list holds only indices 0 to tranItemCount - 1; the adapter maps each one
                // back to its dTranItem row.
                tranListAdapter adapter = new tranListAdapter(list);
                tranlistview.setAdapter(adapter);

            }

            View layoutLoading;
            layoutLoading = findViewById(R.id.layoutLoading);
            // The loading layout is hidden only on the success path; the early XMLERROR return
            // leaves it visible.
            layoutLoading.setVisibility(View.GONE);

            // No items shows the no-record layout and keeps the main layout hidden.
            if (lastCount == 0) {
                View layoutNoRecord;
                layoutNoRecord = findViewById(R.id.layoutNoRecord);
                layoutNoRecord.setVisibility(View.VISIBLE);
            } else {
                View layoutMain;
                layoutMain = findViewById(R.id.layoutMain);
                layoutMain.setVisibility(View.VISIBLE);

                // After a reload, the new thumbnail, which may be null, is given to the ImageView
                // that PropListImage.getImageView returns, if that is non-null.
                if (needsReloadActivity) {
                    if (PropListImage.getImageView(activity) != null) {
                        PropListImage.getImageView(activity).setImageBitmap(bitmapThumbnail);
                    }
                }
            }
        }
    }

    /**
     * Runs checkAuth off the UI thread behind a progress dialog. On failure it clears the stored
     * login and then shows a retry dialog if showAuthDialog is set, or opens the login screen
     * directly. On success it saves a newly signed record and shows the logged-in menu.
     */
    protected class InitAuthTask extends AsyncTask<Context, Integer, String> {

        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();

            // Created on the UI thread in onPreExecute and dismissed in onPostExecute, so it stays
            // up exactly while checkAuth runs.
            progressDialog = ProgressDialog.show(activity, "", Language.MyLocalizedString(activity, R.string.Please_wait_DT_DT_DT));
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
        protected String doInBackground(Context... params) {
            String result;

            if (checkAuth())
                result = "COMPLETE";
            else
                result = "LOGIN_FAIL";

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (result.equals("LOGIN_FAIL")) {
                // This also clears the password just entered, so a retry has to start from the
                // login screen.
                removeAdminLogin();

                if (showAuthDialog) {
                    // Reset so that a later timeout re-check from showMenu goes straight to login
                    // without this dialog.
                    showAuthDialog = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(Language.MyLocalizedString(activity, R.string.Password_is_not_correct_CM_Please_try_again_EM));
                    builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Cancel), null);
                    // Confirming reopens the login screen, which sets showAuthDialog again for the
                    // next attempt.
                    builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            login();
                        }
                    });
                    builder.create().show();
                } else {
                    login();
                }
            } else {
                // Saved before the menu is shown, so for the next 1,800,000 ms getLoginStatus
                // returns LOGIN_OK without contacting the server.
                saveAdminLogin();
                showAuthDialog = false;
                showAlertDialogLoginOK();
            }
        }
    }
}
