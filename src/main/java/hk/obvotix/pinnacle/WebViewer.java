/*
 * Shows one web page full-screen, taking its title, URL, page width and zoom switch from the
 * intent extras, with a loading overlay shown while each page loads and hidden when it finishes.
 */
package hk.obvotix.pinnacle;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewer extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewer);

		Bundle extras = getIntent().getExtras();
		// Started with no extras, every value falls back to its default: an empty title and link,
		// no scaling and zoom on.
		if(extras==null)
			extras = new Bundle();
		setTitle(extras.getString("title", ""));
		int pagewidth = extras.getInt("pagewidth", 0);
		boolean zoomSupport = extras.getBoolean("zoomSupport", true);

		final View layoutLoading = findViewById(R.id.layoutWebLoading);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setSupportZoom(zoomSupport);
		webView.getSettings().setBuiltInZoomControls(zoomSupport);

		// The initial scale is a percent. A 1080-pixel display and a pagewidth of 540 give 1080 *
		// 100 / 540 = 200.
		if(pagewidth>0) {
			// 令 pagewidth 闊的網頁剛好填滿螢幕闊度
			webView.setInitialScale(Utils.getDisplayWidth(this) * 100 / pagewidth);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				layoutLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				layoutLoading.setVisibility(View.GONE);
			}
		});

		webView.loadUrl(extras.getString("link", ""));
	}
}
