/*
 * Shows a server web page for the logged-in user in a WebView, with a progress bar that tracks
 * loading. Without a stored openid it shows a toast and closes. The page address carries the
 * Ende-encoded openid as a query parameter. Links open inside the same WebView, and the back key
 * walks its history before closing the screen.
 */
package com.alritra.shiguangyouju;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alritra.shiguangyouju.util.Ende;

import java.io.UnsupportedEncodingException;

public class AuctionActivity extends Activity {
	private static String TAG="AuctionActivity";
	private WebView webView;
	private ProgressBar bar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinplant);
		// permitAll lifts every StrictMode thread check for the main thread, so disk or network
		// work there is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
			Toast.makeText(this, "请先登陆", Toast.LENGTH_LONG).show();
			// The return stops onCreate, so init_webview never runs for a user who is not logged
			// in.
			finish();
			return;
		}
		// UTF-8 is always available, so the catch does not fire in practice and murl is set before
		// init_webview.
		String murl=null;
		try {
			String openid=Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8"));
			murl="https://www.app-server.example/FutureMail/auction/seckill.jsp?useropenid="+openid;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		init_webview(murl);
	}
	private void init_webview(String murl) {
		//初始化
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(murl);
		//不用系统自带的浏览器打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again if hidden and updates
				// its progress.
				if (newProgress == 100) {
					bar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while history exists; with none left the activity
		// finishes. Other keys get the default handling.
		if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			webView.goBack();    //goBack()表示返回webView的上一页面
			return true;
		}
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		finish();
		return false;
	}
}
