/*
 * Reads the join address from the intent extra and loads it in a WebView, or shows a toast and
 * closes when the extra is missing. Links the page follows open in the same WebView. The progress
 * bar tracks the page's loading progress.
 */
package com.alritra.shiguangyouju;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Shows the join page whose address the login screens got from join2plant.jsp, passed in the
 * "joinpathurl" extra.
 */
public class JoinPlantActivity extends Activity {
	private WebView webView;
	private ProgressBar bar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinplant);
		String joinpathurl = getIntent().getStringExtra("joinpathurl");
		// The login screen has no address until join2plant.jsp has answered.
		if (joinpathurl == null) {
			Toast.makeText(this, "加入星球的链接还没有获取到，请稍后再试", Toast.LENGTH_SHORT).show();
			// finish() only schedules the close, so the return that follows is what stops a null
			// address from being loaded below.
			finish();
			return;
		}
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every navigation inside this
				// WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar becomes invisible rather than gone, so the layout keeps its
				// space.
				bar.setVisibility(newProgress == 100 ? View.INVISIBLE : View.VISIBLE);
				bar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.loadUrl(joinpathurl);
	}

}
