package hk.obvotix.pinnacle;

import android.app.Activity;
import android.app.AlertDialog;

public class Dialog {

    /**
     * Tells the user the internet can't be reached. Safe to call from any thread: the dialog is
     * always built and shown on the activity's UI thread.
     */
    public static void connectionFailed(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(Language.MyLocalizedString(activity, R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT));
                builder.setCancelable(true);
                builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
                builder.create().show();
            }
        });
    }
}
