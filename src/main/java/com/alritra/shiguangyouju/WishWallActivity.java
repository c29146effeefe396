/*
 * Opens a wish wall page for the current user and gives its scripts a "jso" object with three
 * calls: spending the user's light-year points on a wish, switching the page to the site root, and
 * starting a WeChat payment. Spending goes from js_takeout_jifen to a confirmation dialog, then to
 * takeout_jifen on a new thread. That method posts an Ende-encoded request and updates the points
 * held in BaseApplication.M_USER_INFO, then either reloads the wish page or reports the server
 * message through show_Dialog. Work that touches views from that thread goes back through
 * webView.post or runOnUiThread. wxpay follows the same request and decode path as
 * WebPayActivity.wxpay.
 */
package com.alritra.shiguangyouju;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WishWallActivity extends Activity {
	// 调试标签
	static final String TAG = "WishWallActivity";
	/**
	 * Looked up again in init_webview; both lookups return the same view.
	 */
	private WebView webView;
	private ProgressBar bar;
	/**
	 * Created after the page has started loading, hence the null check in wxpay.
	 */
	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinplant);
		webView = (WebView) this.findViewById(R.id.webview);
		bar = (ProgressBar) this.findViewById(R.id.myProgressBar);
		WebSettings ws = webView.getSettings();
		
		// 设置与Js交互的权限
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		ws.setJavaScriptEnabled(true);

		// Stays empty if the openid cannot be encoded, and init_webview then loads an empty
		// address.
		String url = "";
		 try {
			 // The openid is UTF-8 encoded, passed through Ende.encode and appended as the
			 // useropenid query parameter.
			 url = "https://www.app-server.example/FutureMail/auction/wishwall.jsp?useropenid="
			 + Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		init_webview(url);
		
		api = WXAPIFactory.createWXAPI(this, WXPayEntryActivity.WX_APP_ID);
		// Lifts all StrictMode thread checks for the thread running onCreate.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	
	/***
	 * @param url
	 * 初始化webview 
	 */
	private void init_webview(String url) {
		// The bridge is attached before loadUrl so that the first page loaded can already call
		// jso.
		webView = (WebView) findViewById(R.id.webview);
		// A wide viewport lets the page's viewport meta tag set the layout width.
		webView.getSettings().setUseWideViewPort(true);  
		webView.getSettings().setJavaScriptEnabled(true);
		
		//为webview添加一个javascript接口, 这里定义为jso 给js调用
		webView.addJavascriptInterface(new JsObject(), "jso");
		webView.loadUrl(url); 
		
		webView.setWebViewClient(new WebViewClient(){  
	        @Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        	// 只有本站的https页面留在带jso接口的webview里, 其他链接交给系统打开
	        	Uri uri = Uri.parse(url);
	        	if ("https".equals(uri.getScheme()) && "www.app-server.example".equals(uri.getHost())) {
	        		view.loadUrl(url);
	        	} else {
	        		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	        	}
	        	return true;  
	        }  
	    });  
		webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100 and shown again for any lower value, so later
                // navigations show it again.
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

	/***
	 * 创建一个提示框, 用于提示使用用户的光年数量 用于支撑心愿的付出
	 * @param jifen_str 提示内容, 包含需要支付给愿望的光年数量
	 * @param auction_id 要投资的愿望的编号
	 */
	private void promo_retakeout_jifen(final String jifen_str,final String auction_id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("来自牛郎星的提示")
				.setMessage(jifen_str)
				.setNegativeButton("再想想",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
				})
				.setPositiveButton("继续",new DialogInterface.OnClickListener() {
					// takeout_jifen blocks on the network, so it runs on a new thread, and its
					// results come back through show_Dialog and webView.post. The negative button
					// only closes the dialog.
					public void onClick(DialogInterface dialog, int which) {
						//　在新线程中发送请求
						new Thread(new Runnable() {
							@Override
							public void run() {
								takeout_jifen(auction_id);
							}
						}).start();
					}
				}).create().show();
	}
	
	
	/**
	 * 使用可用光年 
	 * 发送使用光年的网络请求, 并根据返回的结果重新加载webview   
	 */
	private void takeout_jifen(final String auction_id) {
			// 实例化HttpClient
		    HttpClient httpClient = new DefaultHttpClient();  
		    // 实例化HttpPost 对象
		    HttpPost httpPost = new HttpPost("https://www.app-server.example/FutureMail/auction/auction_handler.jsp");
		    // 创建一个存放传递参数的集合
		    List<NameValuePair>list = new ArrayList<NameValuePair>();    
		    
		      // Each value, including the fixed command word, is UTF-8 encoded and passed through
		      // Ende.encode before form encoding, so the server receives three encoded fields.
		      try {
				// 设置post传递的参数
				BasicNameValuePair msgpair = new BasicNameValuePair("cmdtype",
						Ende.encode("seckill".getBytes("utf-8")));
				BasicNameValuePair useropenid = new BasicNameValuePair("useropenid",
						Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")));
				BasicNameValuePair auctionid = new BasicNameValuePair("auction_id",
						Ende.encode(auction_id.getBytes("utf-8")));
				
				list.add(msgpair);
				list.add(useropenid);
				list.add(auctionid);
				
				//设置编码
				httpPost.setEntity((new UrlEncodedFormEntity(list,"utf-8")));
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// show_Dialog posts to the UI thread, so it can be called here from the background
				// thread.
				show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
			}   
		      
	          // Only a 200 status leads to parsing. Other statuses show no dialog, and the
	          // connection manager is shut down afterwards either way.
	          try {  
	        	 // 执行post提交请求
	             HttpResponse httpResponse = httpClient.execute(httpPost);   
	             //判断时候提交成功, 是否有返回数据
	             if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	            	//从返回的结果中获取内容
	             	 String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
	             	// 将返回的json数据转换成json对象
	             	JSONObject jObject = new JSONObject(strResult);
	             			try {
								// resp picks the outcome: "0" stores the new balance and opens the
								// wish page, "2" shows the server message, and "3" shows the
								// message and stores newjifen. Any other value, such as "1", shows
								// a generic failure.
								switch(jObject.getString("resp")){
								// Here newjifen is read as a string and parsed with
								// Integer.valueOf; case "3" reads it with getInt instead.
								case "0":{
									// 取出账户剩余可使用光年数
									int jifen = Integer.valueOf(jObject.getString("newjifen"));
									// 更新可使用光年的数量
									BaseApplication.M_USER_INFO.setJifen(jifen);
									// loadUrl must run on the UI thread, but this code runs on the
									// thread the dialog started, so the reload is posted. For
									// example, auction_id 12 opens wish.jsp?auction_id=12, with
									// the id passed as plain text.
									webView.post(new Runnable() {
										@Override
										public void run() {
											webView.loadUrl("https://www.app-server.example/FutureMail/auction/wish.jsp?auction_id="+auction_id);
										}
									
									});
									break;
								}
									
										
								case "2":{
									show_Dialog("来自月亮的提示",jObject.getString("msg"));
									break;
								}
								case "3":{
									String msg = jObject.getString("msg");
									int newJifen = jObject.getInt("newjifen");
									// 更新可使用光年的数量
									BaseApplication.M_USER_INFO.setJifen(newJifen);
									show_Dialog("来自月亮的提示",msg);
									break;
								}
								default :{
									show_Dialog("来自黑洞的提示","扣除光年操作失败");
									break;
								}
								}
							} catch (JSONException e) {
								// A missing resp, msg or newjifen key lands here and shows the
								// generic server dialog.
								e.printStackTrace();
								show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
							} 
	             	}
	          } catch (ClientProtocolException e) {  
	              e.printStackTrace();  
	              show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
	          } catch (JSONException e) {
					e.printStackTrace();
					show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
				} catch (IOException e) {  
	              e.printStackTrace();   
	          	show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
	          }   
	          // Releases the client's connections after the request and any dialog have been
	          // handled or queued.
	          httpClient.getConnectionManager().shutdown();
	  }
		
		

	/**
	 * 消息弹出框 表明动作执行结果
	 * 
	 */
	public void show_Dialog(final String title,final String msg) {
		
		// Posts to the UI thread so that takeout_jifen can call this from its background thread.
		// It uses the framework AlertDialog, while the confirmation dialog uses the support
		// library one.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WishWallActivity.this);
				builder.setTitle(title);
				builder.setMessage(msg);
				builder.setPositiveButton("确 定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		
	}
	
	//设置回退
	//覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Back with history steps back one page, back without history closes the activity and
	  // returns false, and any other key gets the default handling.
	  if ((webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK))
	  {
		  webView.goBack(); //goBack()表示返回WebView的上一页面
	   return true;
	  }else if (keyCode == KeyEvent.KEYCODE_BACK){
		  finish();//结束退出程序
	  }else{
		  return super.onKeyDown(keyCode, event);
	  }
	 
	  return false;
	}
	//和js交互
	public class JsObject {
		/**
		 * @param auction_id 愿望的编号
		 * @param jifen 需要使用光年的数量
		 */
		@JavascriptInterface
		public void js_takeout_jifen(String auction_id,int jifen) {

			// 检查用户是否已登陆
			String useropenid = BaseApplication.M_USER_INFO.getUseropenid();
			// A missing or empty openid stops the flow before any dialog appears.
			if (useropenid == null || "".equals(useropenid)) {
				Toast.makeText(WishWallActivity.this, "请先登陆", Toast.LENGTH_LONG)
						.show();
				return;
			}else{
				Log.e(TAG, "js_takeout_jifen ==> auction_id: " + auction_id + " jifen: " + jifen);
				// jifen is used only in the prompt text, and the request that follows carries just
				// the openid and auction_id. For example, jifen 30 gives the prompt 需要使用 30 光年.
				promo_retakeout_jifen("需要使用 " + jifen + " 光年", auction_id);
			}
		}
		
		@JavascriptInterface
		public void js_change_url(){
			Log.e(TAG,"js 调用 android 成功");
			// Bridge methods are called off the UI thread, so the load is posted to the WebView.
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("https://www.app-server.example/FutureMail");
				}
			});
		}
		
		/**
		 * Checks login and the WeChat install, posts the goods id, fixed pay type and openid, and
		 * reads the reply as Ende-decoded UTF-8 JSON. It sends a PayReq when "resp" is present,
		 * and any exception becomes a toast.
		 */
		@JavascriptInterface
		/**
		 * call from js and send goodId to server
		 * @param goodId wish attribute goodId
		 */
		public void wxpay(int goodId) {
			// 检查用户是否已登陆
			String useropenid = BaseApplication.M_USER_INFO.getUseropenid();
			if (useropenid == null || "".equals(useropenid)) {
				Toast.makeText(WishWallActivity.this, "请先登陆", Toast.LENGTH_LONG)
						.show();
				return;
			}

			// 检查微信是否安装
			if (api == null || !api.isWXAppInstalled()) {
				Toast.makeText(WishWallActivity.this, "用户未安装微信",
						Toast.LENGTH_LONG).show();
				return;
			}

			// 向服务器发送请求


			Toast.makeText(WishWallActivity.this, "获取订单中...", Toast.LENGTH_SHORT).show();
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

				
				if (buf != null && buf.length > 0) {
					String urlDecrypt = new String(buf);
					byte[] jsondecode = Ende.decode(urlDecrypt);
					String jsonStr = new String(jsondecode, "utf-8");
					JSONObject jObject = new JSONObject(jsonStr);
					// prepay_id, noncestr, timestamp and paysign must all be present, because
					// getString throws on a missing key and the catch reports it.
					if(jObject.has("resp")){
						PayReq req = new PayReq();
						req.appId = WXPayEntryActivity.WX_APP_ID;
						req.partnerId = WXPayEntryActivity.WX_MCHID;
						req.prepayId = jObject.getString("prepay_id");
						req.nonceStr = jObject.getString("noncestr");
						req.timeStamp = jObject.getString("timestamp");
						req.packageValue = "Sign=WXPay";
						req.sign = jObject.getString("paysign");
						
						Toast.makeText(WishWallActivity.this, "正在调起微信支付", Toast.LENGTH_SHORT).show();
						
						api.sendReq(req);
					}else{
						String str = jObject.optString("resp");
						Toast.makeText(WishWallActivity.this, "返回错误"+str, Toast.LENGTH_SHORT).show();
					}
				} else{
					Toast.makeText(WishWallActivity.this, "服务器请求错误", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				Toast.makeText(WishWallActivity.this, "异常：" + e.getMessage(),
						Toast.LENGTH_SHORT).show();

			}
		}
	}

}
