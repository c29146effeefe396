/*
 * Shows a web page whose address comes from the "urls" intent extra, and gives the page's scripts
 * a "jso" object whose wxpay method starts a WeChat payment. Links to https pages on the same host
 * as that address stay in the WebView, while any other link opens through the system, and a
 * progress bar follows page loading. wxpay posts the goods id, a fixed pay type and the user's
 * openid to the payment server. It decodes the reply with Ende and passes the prepay fields to the
 * WeChat API object created at the end of onCreate. The back key walks the web history before it
 * closes the activity.
 */
package com.alritra.shiguangyouju;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.wxapi.Util;
import com.alritra.shiguangyouju.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 微信支付
 *
 */
public class WebPayActivity extends Activity {
	// 调试标签
	static final String TAG = "WebPayActivity";
	/**
	 * The single WebView that hosts the page and the jso bridge; onKeyDown reads its history.
	 */
	private WebView webview;
	private ProgressBar bar;
	/**
	 * Created only after the page has started loading, so wxpay checks it for null before use.
	 */
	private IWXAPI api;

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpay);
		webview = (WebView) this.findViewById(R.id.webhelp);
		bar = (ProgressBar) this.findViewById(R.id.myProgressBar);
		
		
		WebSettings ws = webview.getSettings();
		webview.requestFocus();
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		//使能JavaScript, 非常关键
		ws.setJavaScriptEnabled(true);
		//为webview添加一个javascript接口, 这里定义为jso 给js调用
		webview.addJavascriptInterface(new JsObject(), "jso");
		
		// The same extra is parsed again in shouldOverrideUrlLoading to find the host that may
		// stay inside the WebView.
		String url = getIntent().getStringExtra("urls");
		
		webview.loadUrl(url);

		webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 只有打开时那个站点的https页面留在带jso接口的webview里, 其他链接交给系统打开
				Uri uri = Uri.parse(url);
				if (!"https".equals(uri.getScheme())
						|| !Uri.parse(getIntent().getStringExtra("urls")).getHost().equals(uri.getHost())) {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
				// 返回false,意味着请求过程里，本站的跳转请求（即新的请求地址）均交给webview自己处理
				view.loadUrl(url);
				return false;
			}
		});
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100, and any lower value makes it visible again, so a later
                // navigation brings it back after an earlier load finished.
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

		api = WXAPIFactory.createWXAPI(this, WXPayEntryActivity.WX_APP_ID);
		// Lifts all StrictMode thread checks for the thread running onCreate, so blocking network
		// calls on it are not flagged.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
       
	}

	// 设置回退
	// 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with history steps back one page; other keys get the default handling; back with no
		// history closes the activity.
		if ((webview.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			webview.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		finish();// 结束退出程序
		return false;
	}
	
	//和js交互
	public class JsObject {
		/**
		 * Called from page script. It needs a non-empty openid and an installed WeChat app, then
		 * makes a blocking POST and turns the decoded JSON reply into a PayReq; each failure path
		 * ends in a toast.
		 */
		@JavascriptInterface
		/**
		 * call from js and send goodId to server
		 * @param goodId
		 */
		public void wxpay(int goodId) {
			// 检查用户是否已登陆
			String useropenid = BaseApplication.M_USER_INFO.getUseropenid();
			if (useropenid == null || "".equals(useropenid)) {
				Toast.makeText(WebPayActivity.this, "请先登陆", Toast.LENGTH_LONG)
						.show();
				return;
			}

			// 检查微信是否安装
			if (api == null || !api.isWXAppInstalled()) {
				Toast.makeText(WebPayActivity.this, "用户未安装微信",
						Toast.LENGTH_LONG).show();
				return;
			}

			// 向服务器发送请求


			Toast.makeText(WebPayActivity.this, "获取订单中...", Toast.LENGTH_SHORT).show();
			try {

				List<NameValuePair> packageParams = new ArrayList<NameValuePair>();
				
				NameValuePair good_id = new BasicNameValuePair("pay_goodid", String.valueOf(goodId));
				NameValuePair pay_type = new BasicNameValuePair("pay_type", "sgczg");
				NameValuePair useropenid_pair = new BasicNameValuePair("useropenid", BaseApplication.M_USER_INFO.getUseropenid());
				packageParams.add(good_id);
				packageParams.add(pay_type);
				packageParams.add(useropenid_pair);
				
				

				byte[] buf = Util.httpPost(
						"https://www.app-server.example/weixin_app_login/UnionWeixinPay",
						new UrlEncodedFormEntity(packageParams, "utf-8"));

				
				// The body is read as a string, decoded by Ende into bytes, and those bytes are
				// read as UTF-8 JSON.
				if (buf != null && buf.length > 0) {
					String urlDecrypt = new String(buf);
					byte[] jsondecode = Ende.decode(urlDecrypt);
					String jsonStr = new String(jsondecode, "utf-8");
					JSONObject jObject = new JSONObject(jsonStr);
					// The presence of "resp" selects the pay path. prepay_id, noncestr, timestamp
					// and paysign must then be present, because getString throws on a missing key
					// and the catch below reports it.
					if(jObject.has("resp")){
						PayReq req = new PayReq();
						req.appId = WXPayEntryActivity.WX_APP_ID;
						req.partnerId = WXPayEntryActivity.WX_MCHID;
						req.prepayId = jObject.getString("prepay_id");
						req.nonceStr = jObject.getString("noncestr");
						req.timeStamp = jObject.getString("timestamp");
						// Fixed package value that the WeChat SDK expects for app payments.
						req.packageValue = "Sign=WXPay";
						req.sign = jObject.getString("paysign");
						
						Toast.makeText(WebPayActivity.this, "正在调起微信支付", Toast.LENGTH_SHORT).show();
						
						api.sendReq(req);
					}else{
						String str = jObject.optString("resp");
						Toast.makeText(WebPayActivity.this, "返回错误"+str, Toast.LENGTH_SHORT).show();
					}
				} else{
					Toast.makeText(WebPayActivity.this, "服务器请求错误", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				// Network, decoding and JSON errors all end here, and the toast shows the
				// exception message.
				Toast.makeText(WebPayActivity.this, "异常：" + e.getMessage(),
						Toast.LENGTH_SHORT).show();

			}
		}
	}

}
