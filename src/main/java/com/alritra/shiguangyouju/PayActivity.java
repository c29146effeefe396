/*
 * Test screen for WeChat Pay: one button fetches order parameters from a demo server, turns the
 * JSON into a PayReq and hands it to the WeChat SDK, while another shows the result of a support
 * check as true or false. The fetch runs synchronously inside the click handler on the UI thread,
 * which the StrictMode policy set in onCreate permits.
 */
package com.alritra.shiguangyouju;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alritra.shiguangyouju.wxapi.Util;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class PayActivity extends Activity {

	private IWXAPI api;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_PAY_APP_ID");


		findViewById(R.id.appay_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled before the request and re-enabled after the try/catch;
				// since the catch takes every Exception, it is re-enabled on every path.
				Button appay_btn=(Button)findViewById(R.id.appay_btn);
				//生成订单前禁用发起支付按钮
				appay_btn.setEnabled(false);
				//生成订单中显示通知
				Toast.makeText(PayActivity.this,"获取订单中...",Toast.LENGTH_SHORT).show();
				try{
					byte[] buf = Util.httpGet("https://wxpay.wxutil.com/pub_v2/app/app_pay.php");
					if (buf != null && buf.length > 0) {
						String content = new String(buf);
						Log.e("get server pay params:",content);
						JSONObject json = new JSONObject(content);
						// A reply without retcode is treated as a valid order; a missing field
						// makes getString throw into the catch, which shows the message.
						if(null != json && !json.has("retcode" )){
							PayReq req = new PayReq();
							req.appId			= json.getString("appid");
							req.partnerId		= json.getString("partnerid");
							req.prepayId		= json.getString("prepayid");
							req.nonceStr		= json.getString("noncestr");
							req.timeStamp		= json.getString("timestamp");
							req.packageValue	= json.getString("package");
							req.sign			= json.getString("sign");
							req.extData			= "app data"; // optional
							Toast.makeText(PayActivity.this,"正常调起支付",Toast.LENGTH_SHORT).show();
							api.sendReq(req);
						}else{
							Log.d("PAY_GET", "返回错误"+json.getString("retmsg"));
							Toast.makeText(PayActivity.this,"返回错误"+json.getString("retmsg"),Toast.LENGTH_SHORT).show();
						}
					}else{
						Log.d("PAY_GET", "服务器请求错误");
						Toast.makeText(PayActivity.this,"服务器请求错误",Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Log.e("PAY_GET", "异常："+e.getMessage());
					Toast.makeText(PayActivity.this,"异常："+e.getMessage(),Toast.LENGTH_SHORT).show();
				}
				//重新启用支付按钮
				appay_btn.setEnabled(true);
			}
		});

		findViewById(R.id.check_pay_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查当前微信的版本是否支持微信支付
				boolean isPaySupported = api.getWXAppSupportAPI() >= Build.VERSION.SDK_INT;

				Toast.makeText(PayActivity.this, String.valueOf(isPaySupported), Toast.LENGTH_SHORT).show();
			}
		});

		// permitAll lifts the rule that blocks network calls on the main thread; it is applied in
		// onCreate, before any click can reach the handler's httpGet.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}


}
