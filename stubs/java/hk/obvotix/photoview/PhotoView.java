// Stand-in for the app's own zoomable image view: it hands on to the PhotoView library
// (com.github.chrisbanes.photoview:library).
package hk.obvotix.photoview;

import android.content.Context;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }
}
