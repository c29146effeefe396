/*
 * Hosts the app's home screen: a text box for a letter, buttons that pass the text to SentActivity
 * once it is long enough, and shortcuts to the reward-ads, chat-bot and about screens. Opening the
 * chat bot needs a logged-in user; otherwise a dialog offers QQ or WeChat login through the SDK
 * handles created in onCreate. onCreate also starts the checkupdate thread, which posts to the
 * update endpoint through HttpURLConnection_update, reads the JSON reply from the shared urlConn
 * field, and compares the expected package name and signing digest with this install. A mismatch
 * shows a warning dialog on the UI thread and closes the activity after a delay. If the request
 * fails, the same comparison is made against built-in values, with the same outcome on a mismatch.
 */
package com.alritra.shiguangyouju;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alritra.shiguangyouju.util.PackageUtil;
import com.alritra.shiguangyouju.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.qqsdk.QQEntryActivity;
import com.tencent.tauth.Tencent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	private static final String APP_ID = "YOUR_WX_APP_ID";

	public static final String TAG = "shiguangyouju";
	private static ImageView img_donation;
	public static ImageView img_userhead;
	private EditText edt_mailcontent;
	private IWXAPI api;
	public static final boolean isDebug=false;
	// 是否加密
	public static final boolean isprotect = true;
	// 是否在前台运行
	public static boolean isForeground = false;
	// 更新相关
	HttpURLConnection urlConn = null;
	/**
	 * Filled by checkupdate from the update JSON; of these, signture and packagename are the
	 * values compared with the running install.
	 */
	private static String apkname = "";
	private static String apkversion = "";
	private static String apkurl = "";
	private static String signture = "";
	private static String packagename = "";
	/**
	 * Sent URL-encoded as the owner form field in the update request.
	 */
	private static String owner = "";
	private static String mSavepath = "";
	/**
	 * Set to true by both signature checks when this build is judged unofficial.
	 */
	boolean unofficial = false;
	// 信鸽推送声明参数
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_TITLE = "title";
	public static final String MESSAGE_RECEIVED_ACTION = "com.alritra.shiguangyouju.MESSAGE_RECEIVED_ACTION";
	/**
	 * Static QQ SDK handle, created only when null, so later MainActivity instances in the same
	 * process reuse it.
	 */
	public static Tencent mTencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		img_userhead = (ImageView) findViewById(R.id.img_userhead);
		img_userhead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		img_donation = (ImageView) findViewById(R.id.img_donation);
		img_donation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, RewardAdsActivity.class);
				startActivity(intent);
			}
		});// 动画播放
		// Starts or stops the record-spin animation according to the music player's static play
		// flag; onResume repeats this check so the state is refreshed when returning to this
		// screen.
		if (PlayMusicActivity.ISPLAY) {
			startmusic_animatetion();

		} else {
			stopmusic_animatetion();
		}
		edt_mailcontent = (EditText) findViewById(R.id.edt_mailcontent);
		Button btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				do_next();

			}
		});
		// The pen icon is a second trigger for the same length check and hand-off as the next
		// button.
		ImageView img_pen = (ImageView) findViewById(R.id.img_pen);
		img_pen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				do_next();

			}
		});
		ImageView img_chatbot = (ImageView) findViewById(R.id.img_chatbot);
		img_chatbot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null open ID means no login has completed, so the login chooser is shown
				// instead of the chat screen.
				if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
					selectlogintype();
				} else {
					Intent intent = new Intent(MainActivity.this, ChatBotActivity.class);
					startActivity(intent);
				}
			}
		});
		ImageView img_delete = (ImageView) findViewById(R.id.img_delete);
		img_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the whole draft at once, with no confirmation.
				edt_mailcontent.setText("");
			}
		});
		ImageView img_about = (ImageView) findViewById(R.id.img_about);
		img_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
// 更新相关
		new checkupdate().start();
// 登录第三方
		api = WXAPIFactory.createWXAPI(MainActivity.this, null);
		// The handle was created with a null app ID, so this registration supplies it; it must
		// happen before wxlogin calls sendReq.
		api.registerApp(WXEntryActivity.WX_APP_ID);
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
	}

	/**
	 * Blocking GET of the privacy text with a 4000 ms connection timeout; the body is decoded as
	 * UTF-8 only on HTTP 200, and protocol or I/O failures are only printed. Because it does
	 * network I/O it has to run off the UI thread.
	 */
	private void getAgreement() {
		// 从网络获取隐私协议
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout", 4000);
		HttpGet httpGet = new HttpGet("https://www.mailhost.example/FutureMail/dataprivacy.txt");
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				final String str = EntityUtils.toString(response.getEntity(), "utf-8");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a one-button notice asking the user to read and accept the privacy agreement; the
	 * button only dismisses it.
	 */
	private void showNeedDataPrivacy() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("用户隐私协议");
		builder.setMessage("使用前请先查阅并同意《用户隐私数据使用协议》");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * builder.show() returns the created dialog, which both icon listeners keep so they can
	 * dismiss it before logging in; each path first checks that the matching client can handle the
	 * login and shows a toast instead if it cannot.
	 */
	private void selectlogintype() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		View dialog_view = getLayoutInflater().inflate(R.layout.dialog_selectlogintype, null);
		ImageView img_phone = (ImageView) dialog_view.findViewById(R.id.img_phone);
		builder.setView(dialog_view);
		final AlertDialog alertdialog = builder.show();
		ImageView img_qq = (ImageView) dialog_view.findViewById(R.id.img_qq);
		img_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertdialog.dismiss();
				if (!mTencent.isSupportSSOLogin(MainActivity.this)) {
					Toast.makeText(MainActivity.this, "不支持QQ", Toast.LENGTH_SHORT).show();
					return;
				}
				qqlogin();
			}
		});
		ImageView img_wx = (ImageView) dialog_view.findViewById(R.id.img_wx);
		img_wx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertdialog.dismiss();
				if (!api.isWXAppInstalled()) {
					Toast.makeText(MainActivity.this, "不支持微信", Toast.LENGTH_LONG).show();
					return;
				}
				wxlogin();
			}
		});
	}

	/**
	 * QQ login runs inside QQEntryActivity; this method only starts that screen.
	 */
	private void qqlogin() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, QQEntryActivity.class);
		startActivity(intent);
	}

	/**
	 * Asks WeChat for an authorization with the user-info scope; the fixed state string comes back
	 * with the response so it can be matched to this request.
	 */
	private void wxlogin() {
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "shiguangyouju_weixin_login";
		api.sendReq(req);
	}

	private void do_next() {
		// Needs more than 20 characters: a 20-character draft gets the toast, a 21-character one
		// is passed on.
		if (edt_mailcontent.getText().toString().length() <= 20) {
			Toast.makeText(MainActivity.this, "字数不足，再写点什么吧。。。", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent_nextact = new Intent();
		intent_nextact.setClass(MainActivity.this, SentActivity.class);
		// The full draft goes to SentActivity under the mailcontent extra key.
		intent_nextact.putExtra("mailcontent", edt_mailcontent.getText().toString());
		startActivity(intent_nextact);
	}

	/**
	 * Called from the checkupdate thread, so the dialog is only built here and shown through
	 * runOnUiThread; confirming it finishes the activity.
	 */
	private void showunofficaldialog() {
		final AlertDialog.Builder adAlertDialog = new AlertDialog.Builder(MainActivity.this);
		adAlertDialog.setTitle("非官方软件");
		adAlertDialog.setMessage("您使用的软件存在风险，请从官方渠道下载软件");
		adAlertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adAlertDialog.create().show();
			}
		});
	}

	/**
	 * Background thread for the update request and the official-build check; it keeps the network
	 * I/O in HttpURLConnection_update off the UI thread.
	 */
	private class checkupdate extends Thread {
		@Override
		public void run() {
			String str = "";
			try {
				// Waits 500 ms before the request; an interrupt only cuts the wait short.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The request returns 0 when it throws, so the body is read only after an HTTP 200.
			int code = HttpURLConnection_update();
			if (code == 200) {

				try {
					// Reads from the urlConn field that HttpURLConnection_update left connected;
					// lines are joined without separators, which JSON parsing tolerates.
					InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
					BufferedReader buffer = new BufferedReader(in);
					String inputLine = null;
					while ((inputLine = buffer.readLine()) != null) {
						str += inputLine;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// getString throws JSONException for any missing key, which skips the whole
					// check.
					JSONObject json_updateinfo = new JSONObject(str);
					apkname = json_updateinfo.getString("apkname");
					apkurl = json_updateinfo.getString("apkurl");
					apkversion = json_updateinfo.getString("apkversion");
					signture = json_updateinfo.getString("signture");
					packagename = json_updateinfo.getString("packagename");
					try {
						PackageManager pm = getApplicationContext().getPackageManager();
						PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
						int versionCode = info.versionCode;
						int newversion = Integer.valueOf(apkversion);
						// PackageUtil reports this install's MD5 signing digest, which is compared
						// with the server's signture value, while the server's packagename is
						// compared with this install's package.
						String mysign = PackageUtil.getSingInfo(getApplicationContext(), getPackageName(), "MD5");
						boolean isRightPackage = packagename.equals(getPackageName());
						boolean isRightSign = signture.equals(mysign);
						// 签名或包名与服务器下发的不一致时视为非官方版本
						if (!isRightSign | !isRightPackage) {
							// Reached when either flag is false; the non-short-circuit | evaluates
							// both.
							unofficial = true;
							showunofficaldialog();
							// run() is called directly, not start(), so this thread sleeps 3 s
							// before finish(), giving the dialog time to appear.
							new do_exitapp().run();
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}
	}

	/**
	 * Opens a POST to the update page with 3 s connect and read timeouts and writes the form body
	 * with the encoded owner field; the connection stays in urlConn for checkupdate to read.
	 * Returns the HTTP status, or 0 if any step throws.
	 */
	private int HttpURLConnection_update() {
		int code = 0;
		try {
			URL urlRequest = new URL("https://www.mailhost.example/FutureMail/updateversion" + ".html");
			urlConn = (HttpURLConnection) urlRequest.openConnection();
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setRequestMethod("POST");
			urlConn.setUseCaches(false);
			urlConn.setReadTimeout(3 * 1000);
			urlConn.setConnectTimeout(3 * 1000);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConn.connect();

			DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
			String strParams = "owner=" + URLEncoder.encode(owner, "utf-8");
			out.writeBytes(strParams);
			out.flush();
			out.close();
			code = urlConn.getResponseCode();
		} catch (Exception e) {
			// When the request fails, the check falls back to a package name and signing digest
			// written into the code.
			String mysign = PackageUtil.getSingInfo(getApplicationContext(), getPackageName(), "MD5");
			boolean rightpackagename = "com.alritra.shiguangyouju".equals(getPackageName());
			boolean rightsign = "f23d11ab75a00d62ddb7fe75a150c063".equals(mysign);
			if (!rightsign | !rightpackagename) {
				unofficial = true;
				showunofficaldialog();
				new do_exitapp().run();
			}
			e.printStackTrace();
		}
		return code;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (PlayMusicActivity.ISPLAY) {
			startmusic_animatetion();

		} else {
			stopmusic_animatetion();
		}
	}

	private void stopmusic_animatetion() {
	}

	/**
	 * Builds a rotation about the view's own centre, one full turn per 4000 ms, repeating without
	 * end at constant speed because of the linear interpolator.
	 */
	private void startmusic_animatetion() {
		RotateAnimation animution = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation
				.RELATIVE_TO_SELF, 0.5f);
		animution.setDuration(4000);// 动画时间
		animution.setRepeatCount(Animation.INFINITE);// 动画循环次数
		animution.setInterpolator(new LinearInterpolator());
		animution.setFillAfter(true);// 播放后是否停在此处
	}

	/**
	 * Waits 3000 ms and then finishes the activity; an interrupt skips the finish.
	 */
	private class do_exitapp extends Thread {
		@Override
		public void run() {

			try {
				this.sleep(3000);
				finish();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

} // end class
