/*
 * Fetches a picture over a URL connection and decodes it into a Bitmap in one blocking call, so it
 * has to run off the UI thread, as the image downloader's background task does.
 */
package hk.obvotix.pinnacle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHelper {
    /** The picture at the URL, or null when it can't be fetched or decoded. */
    public static Bitmap getImageFromUrl(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            in = new BufferedInputStream(connection.getInputStream());
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            System.out.println("Image download error " + url + " " + e);
            return null;
        } finally {
            // The stream and the connection are released whether or not decoding worked.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
