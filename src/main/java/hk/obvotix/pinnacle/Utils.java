/*
 * Stateless static helpers: an MD5 hex digest, a query string describing the app and device, text
 * sizing to fit a width, and the display width in pixels.
 */
package hk.obvotix.pinnacle;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    /**
     * Lower limit for adjustTextSizeToFit: shrinking stops here even if the text still overflows.
     */
    private static final float MIN_TEXT_SIZE_SP = 6f;

    /** The MD5 digest of the string's UTF-8 bytes, as 32 lower-case hex digits. */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (int i = 0; i < hash.length; i++) {
                // Masking turns the signed byte into 0–255, and values below 16 get a leading
                // zero, so 0x0a gives "0a" and every byte takes two digits.
                int b = hash[i] & 0xff;
                if (b < 0x10) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 must be present on every Java platform, so these catches only rewrap
            // checked exceptions.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The device and the app as query parameters, without a leading or trailing "&", e.g.
     * "os=android&ver=1.0&model=Nexus+5&osver=9".
     */
    public static String getDeviceInfoUrl(Context context) {
        String version = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A missing or empty versionName is reported as "1.0".
        if (version == null || version.length() == 0) {
            version = "1.0";
        }
        return "os=android"
                + "&ver=" + encode(version)
                + "&model=" + encode(Build.MODEL)
                + "&osver=" + encode(Build.VERSION.RELEASE);
    }

    /**
     * Sets the text and the largest text size, at most maxSizeSp, at which the text fits on one
     * line of widthDp.
     */
    public static void adjustTextSizeToFit(TextView textView, int widthDp, int maxSizeSp, String text) {
        if (text == null) {
            text = "";
        }
        DisplayMetrics metrics = textView.getResources().getDisplayMetrics();
        float availableWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, metrics);

        // A copy of the view's paint is measured, so the view itself changes only once the size is
        // chosen.
        Paint paint = new Paint(textView.getPaint());
        float size = maxSizeSp;
        // Tries sizes in 0.5 sp steps down from maxSizeSp, e.g. 14, 13.5, 13, and keeps the first
        // that fits. If none fits above 6 sp, 6 is used without being measured, and a maxSizeSp of
        // 6 or less is used as given.
        while (size > MIN_TEXT_SIZE_SP) {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics));
            if (paint.measureText(text) <= availableWidth) {
                break;
            }
            size -= 0.5f;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setText(text);
    }

    /** The width of the display in pixels. */
    public static int getDisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        }
        // Without a window manager, the width comes from the context's resource metrics.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
