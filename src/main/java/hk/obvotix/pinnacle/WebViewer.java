package hk.obvotix.pinnacle;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewer extends AppCompatActivity {
	WebView webView;
	View layoutLoading;

	private String title;
	private String link;
	private int pagewidth;
	private boolean zoomSupport;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewer);

		title = "";
		link = "";
		pagewidth = 0;
		zoomSupport = true;

		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			title = extras.getString("title", "");
			link = extras.getString("link", "");
			pagewidth = extras.getInt("pagewidth", 0);
			zoomSupport = extras.getBoolean("zoomSupport", true);
		}
		setTitle(title);

		layoutLoading = findViewById(R.id.layoutWebLoading);
		webView = (WebView) findViewById(R.id.webView);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(zoomSupport);
		settings.setBuiltInZoomControls(zoomSupport);

		if(pagewidth>0) {
			// 令 pagewidth 闊的網頁剛好填滿螢幕闊度
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			webView.setInitialScale(screenWidth * 100 / pagewidth);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				layoutLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				layoutLoading.setVisibility(View.GONE);
			}
		});

		layoutLoading.setVisibility(View.VISIBLE);
		webView.loadUrl(link);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		if(webView!=null) {
			webView.stopLoading();
			webView.destroy();
		}
		super.onDestroy();
	}
}
