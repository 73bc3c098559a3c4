package hk.obvotix.pinnacle;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads pictures into ImageViews off the UI thread. While a picture loads, the view holds a
 * transparent marker drawable naming the URL; a finished download is shown only if that marker is
 * still in place, so a recycled row never shows a picture meant for an earlier row. A View kept
 * as the ImageView's tag (a loading bar) is hidden once the download is over.
 */
public class ImageDownloader {

    public enum Mode { CORRECT }

    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private Mode mode = Mode.CORRECT;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void download(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (url == null || url.length() == 0) {
            imageView.setImageDrawable(null);
            hideLoadingView(imageView);
            return;
        }

        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            hideLoadingView(imageView);
            return;
        }

        Drawable current = imageView.getDrawable();
        if (current instanceof LoadingDrawable && url.equals(((LoadingDrawable) current).url)) {
            // This view already waits for this very picture.
            return;
        }

        LoadingDrawable loading = new LoadingDrawable(url);
        imageView.setImageDrawable(loading);
        new DownloadTask(imageView, loading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private static void hideLoadingView(ImageView imageView) {
        Object tag = imageView.getTag();
        if (tag instanceof View) {
            ((View) tag).setVisibility(View.GONE);
        }
    }

    private static class LoadingDrawable extends ColorDrawable {
        final String url;

        LoadingDrawable(String url) {
            super(Color.TRANSPARENT);
            this.url = url;
        }
    }

    private static class DownloadTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final LoadingDrawable loading;

        DownloadTask(ImageView imageView, LoadingDrawable loading) {
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            this.loading = loading;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = ImageHelper.getImageFromUrl(url);
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            if (imageView == null || imageView.getDrawable() != loading) {
                // The view has since been given another picture.
                return;
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            hideLoadingView(imageView);
        }
    }
}
