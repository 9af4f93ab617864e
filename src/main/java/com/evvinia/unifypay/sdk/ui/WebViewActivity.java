/*
 * Shows a web page or raw HTML from the intent in a WebView with a toolbar and progress bar, and
 * hands non-web links to other apps. initViews reads the WEB_VIEW_TITLE and WEB_VIEW_URL extras,
 * configures the WebView and starts the load. Back presses and later navigation share redirectUrl
 * and the cache mode.
 */
package com.evvinia.unifypay.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvinia.unifypay.sdk.AppUtils;
import com.evvinia.unifypay.sdk.R;

public class WebViewActivity extends Activity {
	private WebView webView;
	private ProgressBar progressBar;
	private Toolbar toolbar;
	private String title;

	private void configureWebView(WebView webView) {
		// Debugging of web contents follows the app's debuggable flag, so it is on only in
		// debuggable builds.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		WebSettings settings = webView.getSettings();
		String payType = getIntent().getStringExtra("PAY_TYPE");
		// The literal text is prepended to the default user agent only when PAY_TYPE equals
		// "0105".
		if ("0105".equals(payType)){
			String userAgent = "android 7.0";
			settings.setUserAgentString(userAgent + settings.getUserAgentString());
		}
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setGeolocationEnabled(true);
		settings.setBuiltInZoomControls(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

			@Override public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// A non-empty WEB_VIEW_TITLE always wins over the page's own title.
				if (TextUtils.isEmpty(WebViewActivity.this.title)){
					toolbar.setTitle(title);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}

			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A page reached by going back that loads the page just left again: step back once more
				if (!TextUtils.isEmpty(redirectUrl) && redirectUrl.equals(url)){
					redirectUrl = null;
					view.goBack();
					return true;
				}
				// Any other navigation consumes the marker and restores normal caching after a
				// back press switched to cache-first.
				redirectUrl = null;
				view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				boolean isExternal = !url.startsWith("file:") && !url.startsWith("http") || url.endsWith(".apk");
				if (isExternal) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					if (AppUtils.isIntentAvailable(WebViewActivity.this, intent)) {
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(WebViewActivity.this, "请先安装相关应用", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override public void onBackPressed() {
		if (webView.canGoBack()) {
			// Cache-first loading brings the previous page back without refetching it. The URL
			// being left is kept so that a page which immediately navigates to it again is
			// skipped.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			redirectUrl = webView.getUrl();
			webView.goBack();
		} else {
			finish();
		}
	}

	protected void initViews() {
		toolbar = findViewById(R.id.toolbar);
		progressBar = findViewById(R.id.progress_bar);
		webView = findViewById(R.id.webview);

		title = getIntent().getStringExtra("WEB_VIEW_TITLE");
		String url = getIntent().getStringExtra("WEB_VIEW_URL");

		toolbar.setNavigationIcon(R.mipmap.ic_cancel);
		toolbar.setTitle(title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		configureWebView(webView);
		// WEB_VIEW_URL must be present. Values starting with http or file load as addresses;
		// anything else renders as HTML markup with no base URL.
		if (url.startsWith("http") || url.startsWith("file")) {
			webView.loadUrl(url);
		} else {
			webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		initViews();
	}

	/**
	 * Set only by onBackPressed and cleared by the next shouldOverrideUrlLoading call.
	 */
	public String redirectUrl;
}
