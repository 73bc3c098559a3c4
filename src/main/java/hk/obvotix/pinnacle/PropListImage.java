/*
 * Holds one ImageView in a static field, so another screen can read the thumbnail that was last
 * set; both methods ignore their Context argument.
 */
package hk.obvotix.pinnacle;

import android.content.Context;
import android.widget.ImageView;

public class PropListImage {

	private static ImageView imageview;

	public static ImageView getImageView(Context c) {

		return imageview;
	}

	public static void setImageView(Context c, ImageView imageview) {
		PropListImage.imageview = imageview;
	}

}
