/*
 * Signs the user in with WeChat, shows their nickname and avatar, and receives WeChat SDK
 * callbacks for shares and for authorization. On creation it loads a saved token and openid from
 * the "userdata" preferences and checks them against the WeChat auth endpoint on a worker thread.
 * The login button reuses a valid token, or else trades the authorization code captured in onResp
 * for a token through the app server. A loaded profile is saved, copied into
 * BaseApplication.M_USER_INFO, its avatar downloaded and the join-plant link fetched; logout and
 * account cancellation undo this. Network calls run on background threads, and view changes are
 * posted back with runOnUiThread.
 */
package com.alritra.shiguangyouju.wxapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritra.shiguangyouju.BaseApplication;
import com.alritra.shiguangyouju.JoinPlantActivity;
import com.alritra.shiguangyouju.PlayMusicActivity;
import com.alritra.shiguangyouju.R;
import com.alritra.shiguangyouju.SentActivity;
import com.alritra.shiguangyouju.WebPayActivity;
import com.alritra.shiguangyouju.WishWallActivity;
import com.alritra.shiguangyouju.m.Constant;
import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.util.MyLog;
import com.alritra.shiguangyouju.util.SSLSocketFactoryEx;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

//需要在下面的路径放置微信回调的activity：（包名+.wxapi.WXEntryActivity）
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler
{
	/**
	 * App id registered with the SDK at the end of onCreate.
	 */
	public static String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Set only by onResp from a SendAuth response, and read by the login button when there is no
	 * valid token to reuse.
	 */
	public static String authcode = null;
	/**
	 * Session fields shared by the UI thread and the worker threads: getPerference loads them,
	 * savePerference persists them, and wx_user_logout nulls them.
	 */
	public static String access_token = null;
	public static String user_openid = null;
	public static String nickname = null;
	public static String headimgurl = null;
	private BaseResp resp = null;
	private static TextView tv_ex_entry_resp;

	/**
	 * These views live in static fields and are reassigned on every onCreate, so they point at the
	 * layout of the most recently created instance.
	 */
	private static TextView tv_wx_username;
	private static ImageView img_wx_headurl;
	private static Button btn_wx_login,btn_wx_logout;
	private static CheckBox cb_dataprivacy;
	private static TextView tv_lookdataprivacy;
	private static TextView tv_lookagreement;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_entry_result);

		tv_ex_entry_resp = (TextView)findViewById(R.id.tv_wx_entry_resp);
		tv_lookdataprivacy = (TextView)findViewById(R.id.tv_lookdataprivacy);
		tv_lookagreement = (TextView)findViewById(R.id.tv_lookagreement);
		btn_wx_login = (Button)findViewById(R.id.btn_wx_login);
		btn_wx_logout = (Button)findViewById(R.id.btn_wx_logout);
		cb_dataprivacy = (CheckBox)findViewById(R.id.cb_dataprivacy);
		// Logout starts disabled and is enabled only after getUserInfo succeeds, through
		// set_btn_wx_logout.
		btn_wx_logout.setEnabled(false);

		tv_wx_username = (TextView)findViewById(R.id.tv_wx_username);
		img_wx_headurl = (ImageView)findViewById(R.id.img_headurl);

		img_join2plant = (ImageView)findViewById(R.id.img_join2plant);
		img_join2plant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), JoinPlantActivity.class);
				// joinpathurl is null until getJoin2Plant has received response code 0 or 2;
				// fatherid is sent as -1 and ticket as the current time in milliseconds.
				intent.putExtra("joinpathurl",joinpathurl);
				intent.putExtra("fatherid",-1);
				intent.putExtra("ticket",System.currentTimeMillis());
				startActivity(intent);
			}
		});

		// Must run after every findViewById above, because it sets the checkbox and the login
		// button.
		getPerference();

		btn_wx_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Login is refused until the privacy checkbox is checked; the agreement dialogs
				// and the saved "dataprivacy" flag both set that checkbox.
				if( cb_dataprivacy.isChecked()==false)
				{
					showNeedDataPrivacy();
					return;
				}

				//显示用户信息的代码
				new Thread(new Runnable() {
					@Override
					public void run()
					{
						//判断用户信息是否有效
						if( isAccessTokenValid(user_openid,access_token) )
						{
							// A still-valid saved token skips the code exchange and loads the
							// profile directly on this worker thread.
							getUserInfo(user_openid,access_token);
						}
						else
						{
							// authcode is whatever onResp last stored from a SendAuth response.
							getAccessToken(authcode);
						}
					}
				}).start();

				// Disabled at once on the UI thread while the worker runs; each failure path in
				// the network methods re-enables it through set_btn_wx_login(true).
				btn_wx_login.setEnabled(false);
			}
		});

		btn_wx_logout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				wx_user_logout();
			}
		});

		Button btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		tv_lookdataprivacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showDataPrivacy();
			}
		});

		tv_lookagreement.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showAgreement();
			}
		});

		Button btn_charge_query = (Button)findViewById(R.id.btn_charge_query);
		btn_charge_query.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Both the charge query and the cancellation need a logged-in openid in
						// the global user info, which set_M_UserInfo(LOGIN) or isAccessTokenValid
						// sets.
						if(  BaseApplication.M_USER_INFO.getUseropenid()==null)
						{
							promo_wxentry_dialog("您还没有登录");
							return;
						}

						Intent intent = new Intent();
						intent.setClass(WXEntryActivity.this, WebPayActivity.class);

						// The openid is appended as a plain query parameter and the page opens in
						// WebPayActivity.
						String url = "https://www.mailserver.example/FutureMail/logic/charge_query.jsp?useropenid="
										+BaseApplication.M_USER_INFO.getUseropenid();
						intent.putExtra("urls", url);
						startActivity(intent);
					}
				}
		);

		Button btn_user_unactive = (Button)findViewById(R.id.btn_user_unactive);
		btn_user_unactive.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(  BaseApplication.M_USER_INFO.getUseropenid()==null)
						{
							promo_wxentry_dialog("您还没有登录");
							return;
						}

						// Only the confirm button of this dialog actually calls the server.
						promo_user_unactive("用户注销后要重新注册哦！");
					}
				}
		);

		//微信分享返回回调
		api = WXAPIFactory.createWXAPI(this, null);
		//处理微信回调
		try
		{
			// handleIntent passes a WeChat response carried by the launching intent to onResp on
			// this instance; any exception is printed and creation continues.
			api.handleIntent(this.getIntent(), this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Registers the app id with the SDK for this api instance.
		api.registerApp(WX_APP_ID);

		// Above Gingerbread the thread policy is set to permitAll, so network access on the main
		// thread is not blocked by StrictMode.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD)
		{
			//android 4.0 以 上不得在主线程中访问网络数据的解决办法
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	/**
	 * Posts to the UI thread, so worker threads such as the one running user_unactive can call it
	 * directly.
	 */
	private void promo_wxentry_dialog(final String msg)
	{
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						AlertDialog dialog = new AlertDialog.Builder(WXEntryActivity.this)
								.setTitle("来自太阳的提示")
								.setMessage(msg)
								.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.create();
						dialog.show();
					}
				}
		);

	}

	/*  用户注销警告  */
	private void promo_user_unactive(String message)
	{
		// Confirmation before cancelling the account; "再想想" closes without any action.
		AlertDialog dialog = new AlertDialog.Builder(WXEntryActivity.this)
				.setTitle("来自人马座的提示")
				.setMessage(message)
				.setNegativeButton("再想想", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				})
				.setPositiveButton("要注销", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The dialog callback runs on the UI thread, so the network request is
						// moved to a new thread.
						new Thread(new Runnable() {
							@Override
							public void run()
							{
								user_unactive();
							}
						}).start();
					}
				})
				.create();
		dialog.show();
	}

	/**
	 * Ends the session locally: clears the static session fields, resets the views, clears the
	 * global user info and deletes all saved preferences. It touches views, so it must run on the
	 * UI thread; user_unactive posts it with runOnUiThread.
	 */
	private void wx_user_logout()
	{
		user_openid=null;
		access_token=null;
		authcode=null;

		headimgurl = null;
		nickname = null;
		img_join2plant.setVisibility(View.GONE);

		btn_wx_login.setEnabled(true);
		btn_wx_logout.setEnabled(false);
		img_join2plant.setVisibility(View.INVISIBLE);

		tv_wx_username.setText("已退出登录");
		img_wx_headurl.setImageResource(R.drawable.no_login_bg);

		// Avatar buttons of other screens are static and stay null until those screens have set
		// them, so each is checked first.
		if( SentActivity.imbtn_userhead != null )
		{
			SentActivity.imbtn_userhead.setImageResource(R.drawable.no_login_bg);
		}

		if( PlayMusicActivity.imbtn_userhead !=null )
		{
			PlayMusicActivity.imbtn_userhead.setImageResource(R.drawable.no_login_bg);
		}


		// LOGOUT nulls type, openid, nickname and head URL and sets jifen to 0.
		set_M_UserInfo(Constant.LOGOUT);

		// Clearing also removes the "dataprivacy" flag, so on the next getPerference the checkbox
		// starts unchecked.
		deletePerference();
	}

	/*
	获取数据隐私协议文本
	*/
	private void getDataPrivacy()
	{
		// Fetches the privacy text with a 4000 ms connect timeout and shows it only on HTTP 200;
		// other statuses and exceptions show nothing.
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,4000);

		HttpGet httpGet = new HttpGet("https://www.mailserver.example/FutureMail/dataprivacy.txt");

		try
		{
			HttpResponse  response = httpClient.execute(httpGet);
			if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
			{
				//获取响应的方法,把HttpEntity以指定的字符集编码转为字符串
				String result = EntityUtils.toString(response.getEntity(), "utf-8");
				showDataPrivacy(result);
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
	}

	//加一个webview显示隐私数据
	private void showDataPrivacy()
	{
		// Loads the privacy page in a WebView inside a dialog; the button pressed sets the
		// checkbox that gates login.
		WebView wv = new WebView(this);

		String url = "https://www.mailserver.example/FutureMail/logic/privatice.jsp";
		wv.loadUrl(url);

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WXEntryActivity.this);
		builder.setTitle("请查看数据隐私协议");
		builder.setView(wv)
				.setNegativeButton("不同意",  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						cb_dataprivacy.setChecked(false);
					}
				})
				.setPositiveButton("同意",  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						cb_dataprivacy.setChecked(true);
					}
				}).create().show();
	}

	/**
	 * Same flow as showDataPrivacy for the usage agreement, and its answer sets the same privacy
	 * checkbox.
	 */
	private void showAgreement()
	{
		WebView wv = new WebView(this);

		String url = "https://www.mailserver.example/FutureMail/logic/agreement.jsp";
		wv.loadUrl(url);

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WXEntryActivity.this);
		builder.setTitle("请查看软件使用协议");
		builder.setView(wv)
				.setNegativeButton("不同意",  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						cb_dataprivacy.setChecked(false);
					}
				})
				.setPositiveButton("同意",  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						cb_dataprivacy.setChecked(true);
					}
				}).create().show();

	}

	/**
	 * The builder may be set up on a worker thread, but create and show are posted to the UI
	 * thread.
	 */
	private void showDataPrivacy(String CotentText)
	{
		final android.app.AlertDialog.Builder adAlertDialog = new android.app.AlertDialog.Builder(this);
		adAlertDialog.setMessage(CotentText);

		adAlertDialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adAlertDialog.create().show();
			}
		});
	}

	/**
	 * Shown when login is tapped with the privacy checkbox unchecked.
	 */
	private void showNeedDataPrivacy()
	{
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WXEntryActivity.this);
		builder.setTitle("用户登录");
		builder.setMessage("您必须同意《用户隐私数据使用协议》");
		builder.setPositiveButton("确定",  new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Runs on the do_getJoin2plant thread after a profile load and asks the server for the join
	 * link and QR image of this openid and user type. Codes 0 and 2 store both URLs and download
	 * the image, 2 also makes a tap open WishWallActivity, and 1 or any other code sets
	 * joinimgisvalid false. For example {"resp":1} leaves the image hidden.
	 */
	private void getJoin2Plant()
	{
		try
		{
			String linkurl = "https://www.mailserver.example/FutureMail/pgy_futuremail/join2plant.jsp?"
							+"user_openid="+BaseApplication.M_USER_INFO.getUseropenid()
							+"&tp="+BaseApplication.M_USER_INFO.getUsertype();

			HttpClient client = SSLSocketFactoryEx.getNewHttpClient();
			HttpParams paramsget = client.getParams();
			paramsget.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
			HttpGet get = new HttpGet(linkurl);
			//response
			HttpResponse httpResponse = client.execute(get);
			//判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				//获取服务器返回的json数据
				String jsonStr = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				JSONObject jsonObject = new JSONObject(jsonStr);

				try
				{
					// A missing "resp" throws JSONException, caught by the inner handler and
					// logged.
					int resp = jsonObject.getInt("resp");
					switch(resp)
					{
						case 0:
						{
							// {"resp":0,"joinpathurl": 用户加入路径url，用于传参,"joinimgurl":"二维码 url"}
							joinpathurl = jsonObject.getString("joinpathurl");
							joinimgurl = jsonObject.getString("joinimgurl");
							// Downloads on another thread; the view is shown only once the bitmap
							// arrives.
							getJoinImage(joinimgurl);
							break;
						}
						case 1:
						{
							joinimgisvalid = false;
							break;
						}
						case 2:
						{
							joinpathurl = jsonObject.getString("joinpathurl");
							joinimgurl = jsonObject.getString("joinimgurl");
							getJoinImage(joinimgurl);

							//点击图片进入设愿墙主页
							runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											// Replaces the listener set in onCreate, so taps open
											// the wish wall instead of JoinPlantActivity.
											img_join2plant.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													Intent intent =  new Intent(WXEntryActivity.this, WishWallActivity.class);
													startActivity(intent);
												}
											});
										}
									}
							);

							break;
						}
						default:
						{
							joinimgisvalid = false;
							break;
						}
					}
				}
				catch(JSONException e)
				{
					MyLog.Write("getJoin2Plant 解包失败");
					e.printStackTrace();
				}
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void user_unactive()
	{
		try
		{
			// Both the openid and the command are Ende-encoded from UTF-8 bytes; callers reach
			// this only after checking that the openid is non-null.
			String linkurl = "https://www.mailserver.example/FutureMail/logic/user_unactive.jsp?"
								+"useropenid="+ Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8"))
								+"&cmdtype="+Ende.encode("uu".getBytes("utf-8"));

			HttpClient client = SSLSocketFactoryEx.getNewHttpClient();
			HttpParams paramsget = client.getParams();
			paramsget.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
			HttpGet get = new HttpGet(linkurl);
			//response
			HttpResponse httpResponse = client.execute(get);
			//判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				//获取服务器返回的加密json数据
				String responsedata = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				// The body is Ende-encoded, so it is decoded and read as UTF-8 before JSON
				// parsing.
				JSONObject jsonObject = new JSONObject(new String(Ende.decode(responsedata),"utf-8"));

				try
				{
					int resp = jsonObject.getInt("resp");
					switch(resp)
					{
						case 0:
						{
							// 0：注销成功,退出登录
							promo_wxentry_dialog("注销成功");
							// This runs on a worker thread, so logout, which changes views, is
							// posted to the UI thread after the success dialog.
							runOnUiThread(
									new Runnable() {
										@Override
										public void run() { wx_user_logout(); }
									}
							);
							break;
						}
						case 1:
						{
							// 1：注销失败
							promo_wxentry_dialog("注销失败");
							break;
						}
						case 2:
						{
							// 2：用户不存在
							promo_wxentry_dialog("用户不存在");
							break;
						}
						default:
						{
							promo_wxentry_dialog("注销失败");
							break;
						}
					}
				}
				catch(JSONException e)
				{
					MyLog.Write("user_unactive 解包失败");
					e.printStackTrace();
				}
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Sends the code with id=3 to the app server and runs on the caller's worker thread. On resp 0
	 * it stores and saves the token and openid, then loads the profile on the same thread. Any
	 * other resp restarts this activity and finishes this instance; HTTP, IO and JSON failures
	 * only re-enable login.
	 */
	private void getAccessToken(String code)
	{
		//获取retcode
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		//设置连接超时4秒
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,4000);

		String url = "https://www.mailserver.example/FutureMail/logic/futuremail_weixin_get_accesstoken.jsp?"+"id=3&code="+code;

		HttpGet httpGet = new HttpGet(url);

		try
		{

			HttpResponse  response = httpClient.execute(httpGet);
			if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
			{
				//获取响应的方法,把HttpEntity以指定的字符集编码转为字符串
				String result = EntityUtils.toString(response.getEntity(), "utf-8");
				JSONObject jsonObject = null;
				jsonObject = new JSONObject(result);
				try
				{
					int respcode = jsonObject.getInt("resp");
					// A nonzero resp opens a fresh WXEntryActivity and finishes this one instead
					// of re-enabling the button.
					if( respcode != 0 )
					{
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), WXEntryActivity.class);
						startActivity(intent);
						finish();
					}
					else
					{
						access_token = jsonObject.getString("access_token");
						user_openid = jsonObject.getString("openid");

						// Saved before the profile request, so a failed getUserInfo still leaves
						// the token for the next launch.
						savePerference();

						getUserInfo(user_openid,access_token);
					}
				}
				catch (JSONException e)
				{
					set_btn_wx_login(true);
					MyLog.Write("getAccessToken 解包失败");
					e.printStackTrace();
				}
			}
			else
			{
				set_btn_wx_login(true);
			}
		}
		catch (ClientProtocolException e)
		{
			set_btn_wx_login(true);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			set_btn_wx_login(true);
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			set_btn_wx_login(true);
			MyLog.Write("getAccessToken 解包失败");
			e.printStackTrace();
		}

	}

	/**
	 * Asks the WeChat sns/auth endpoint whether the token is valid for this openid. errcode 0
	 * returns true and records the openid in the global user info; any nonzero errcode returns
	 * false. A JSON or network error returns false and re-enables login, while a non-200 status
	 * falls through to false without touching the button.
	 */
	private boolean isAccessTokenValid(String openid,String accesstoken)
	{
		//获取retcode
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		//设置连接超时4秒
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,4000);

		//https://api.weixin.qq.com/sns/auth?access_token=ACCESS_TOKEN&openid=OPENID
		String url = "https://api.weixin.qq.com/sns/auth?access_token="+accesstoken+"&openid="+openid;

		HttpGet httpGet = new HttpGet(url);

		try
		{

			HttpResponse  response = httpClient.execute(httpGet);
			if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
			{
				//获取响应的方法,把HttpEntity以指定的字符集编码转为字符串
				String result = EntityUtils.toString(response.getEntity(), "utf-8");
				JSONObject jsonObject = null;
				jsonObject = new JSONObject(result);

				try
				{
					// getInt throws when "errcode" is missing, which leads to the catch below and
					// false.
					if(jsonObject.getInt("errcode") != 0)
					{
						return false;
					}
					else
					{
						BaseApplication.M_USER_INFO.setUseropenid(openid);
						return true;
					}
				}
				catch (JSONException e)
				{
					set_btn_wx_login(true);
					MyLog.Write("isAccessTokenValid 解包失败");
					e.printStackTrace();
					return false;
				}
			}
		}
		catch (ClientProtocolException e)
		{
			set_btn_wx_login(true);
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			set_btn_wx_login(true);
			e.printStackTrace();
			return false;
		}
		catch (JSONException e)
		{
			set_btn_wx_login(true);
			MyLog.Write("isAccessTokenValid 解包失败");
			e.printStackTrace();
			return false;
		}

		return false;
	}

	/**
	 * Fetches the WeChat profile for the openid and token on the caller's thread. Only a reply
	 * with both "nickname" and "headimgurl" continues: save, show the name, download the avatar,
	 * enable logout, fill the global user info and start the join-plant request. If either key is
	 * absent, none of these steps run.
	 */
	private void getUserInfo(String openid,String accesstoken)
	{
		//获取retcode
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		//设置连接超时4秒
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,4000);

		//https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID
		String url = "https://api.weixin.qq.com/sns/userinfo?access_token="+accesstoken+"&openid="+openid;

		HttpGet httpGet = new HttpGet(url);

		try
		{

			HttpResponse  response = httpClient.execute(httpGet);
			if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
			{
				//获取响应的方法,把HttpEntity以指定的字符集编码转为字符串
				String result = EntityUtils.toString(response.getEntity(), "utf-8");
				JSONObject jsonObject = null;
				jsonObject = new JSONObject(result);
				try
				{
					if( jsonObject.has("nickname") && jsonObject.has("headimgurl") )
					{
						nickname = jsonObject.getString("nickname");
						headimgurl = jsonObject.getString("headimgurl");

						// Saves again so the nickname and head URL are stored next to the token.
						savePerference();

						runOnUiThread(
								new Runnable() {
									@Override
									public void run()
									{
										tv_wx_username.setText(nickname);
									}
								}
						);
						//下载头像
						getHeadImage(headimgurl);
						set_btn_wx_logout(true);
						//更新全局用户信息
						set_M_UserInfo(Constant.LOGIN);
						// do_getJoin2plant is one Thread object per activity instance, and a Java
						// Thread can only be started once.
						new Thread(do_getJoin2plant).start();
					}
				}
				catch (JSONException e)
				{
					set_btn_wx_login(true);
					MyLog.Write("getUserInfo 解包失败");
					e.printStackTrace();
				}
			}
		}
		catch (ClientProtocolException e)
		{
			set_btn_wx_login(true);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			set_btn_wx_login(true);
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			set_btn_wx_login(true);
			MyLog.Write("getUserInfo 解包失败");
			e.printStackTrace();
		}

	}

	/**
	 * LOGIN copies the static session fields into the global user info with type "WX"; LOGOUT
	 * clears them. Any other value changes nothing.
	 */
	private void set_M_UserInfo(int loginwhat)
	{
		if( loginwhat == Constant.LOGIN)
		{
			BaseApplication.M_USER_INFO.setUsertype("WX");
			BaseApplication.M_USER_INFO.setUseropenid(user_openid);
			BaseApplication.M_USER_INFO.setUsernickname(nickname);
			BaseApplication.M_USER_INFO.setHeadurl(headimgurl);
		}
		else if( loginwhat == Constant.LOGOUT)
		{
			BaseApplication.M_USER_INFO.setUsertype(null);
			BaseApplication.M_USER_INFO.setUseropenid(null);
			BaseApplication.M_USER_INFO.setUsernickname(null);
			BaseApplication.M_USER_INFO.setHeadurl(null);
			BaseApplication.M_USER_INFO.setJifen(0);
		}

	}

	/**
	 * Downloads the avatar on a new thread with a 1000 ms connect timeout and, on HTTP 200, posts
	 * the bitmap to this screen and to the other screens' avatar buttons that exist.
	 */
	private void getHeadImage(final String imgurl)
	{
		new Thread( new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection;
				URL url;
				try {
					url = new URL(imgurl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(1000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = connection.getInputStream();
						final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								img_wx_headurl.setImageBitmap(bitmap);

								if( SentActivity.imbtn_userhead != null )
								{
									SentActivity.imbtn_userhead.setImageBitmap(bitmap);
								}

								if( PlayMusicActivity.imbtn_userhead !=null )
								{
									PlayMusicActivity.imbtn_userhead.setImageBitmap(bitmap);
								}

							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.Write("getHeadImage 网络连接错误");
				}
			}
		}).start();
	}

	/**
	 * Downloads the join image like getHeadImage, and on success sets joinimgisvalid true on the
	 * UI thread.
	 */
	private void getJoinImage(final String imgurl)
	{
		new Thread( new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection;
				URL url;
				try {
					url = new URL(imgurl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(1000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = connection.getInputStream();
						final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								img_join2plant.setImageBitmap(bitmap);
								joinimgisvalid = true;
								// The image is shown only when the user is logged in and both join
								// URLs are set; until then it keeps whatever visibility it had.
								if( BaseApplication.M_USER_INFO.getUseropenid()!=null && joinpathurl !=null && joinimgurl != null && joinimgisvalid )
									img_join2plant.setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.Write("getHeadImage 网络连接错误");
				}
			}
		}).start();
	}

	/**
	 * Writes the session fields and the checkbox state in one commit, which is synchronous, and is
	 * called from worker threads.
	 */
	private void savePerference()
	{
		SharedPreferences mySharedPreferences= getSharedPreferences("userdata", Activity.MODE_PRIVATE);
		//Editor对象实现了对SharedPreferences的存取操作。
		//在程序中需要对SharedPreferences进行存取操作时，就需要
		//建立一个Editor对象
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("access_token", access_token);
		editor.putString("user_openid", user_openid);
		editor.putString("nickname", nickname);
		editor.putString("headimgurl", headimgurl);
		editor.putBoolean("dataprivacy",cb_dataprivacy.isChecked());
		editor.commit();
	}

	private void deletePerference()
	{
		SharedPreferences mySharedPreferences= getSharedPreferences("userdata", Activity.MODE_PRIVATE);
		//Editor对象实现了对SharedPreferences的存取操作。
		//如果存在则将原来的数据全部清空
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Loads the saved session and checkbox state. If the token or openid is missing, login is
	 * enabled and nothing else happens. Otherwise a worker validates the token, loading the
	 * profile while keeping login disabled, or re-enabling login if the token is invalid.
	 */
	private void getPerference()
	{

		//这里将第二个属性设置为MODE_PRIVATE,这样就认为是当前的应用程序
		//是私有的，是不可进行分享的。这种方式比较安全。
		SharedPreferences sharedPreferences =  getSharedPreferences("userdata",MODE_PRIVATE);
		access_token = sharedPreferences.getString("access_token", null);
		user_openid = sharedPreferences.getString("user_openid", null);
		nickname = sharedPreferences.getString("nickname",null);
		headimgurl = sharedPreferences.getString("headimgurl", null);
		cb_dataprivacy.setChecked(sharedPreferences.getBoolean("dataprivacy",false));

		//总是显示用户信息的代码
		if( access_token == null || user_openid == null )
		{
			btn_wx_login.setEnabled(true);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				//判断用户信息是否有效
				if( isAccessTokenValid(user_openid,access_token) )
				{
					// Login is disabled before the profile request, so a second tap cannot start
					// another login while it runs.
					set_btn_wx_login(false);
					getUserInfo(user_openid,access_token);
				}
				else
					runOnUiThread(
							new Runnable() {
								@Override
								public void run() { btn_wx_login.setEnabled(true); }
							}
					);
			}
		}).start();
	}

	/**
	 * Created once with the activity instance and started by getUserInfo after a successful
	 * profile load.
	 */
	Thread do_getJoin2plant = new Thread(new Runnable() {

		public void run()
		{
			getJoin2Plant();
		}

	});

	/**
	 * Starts in the layout's default visibility; getJoinImage makes it visible and wx_user_logout
	 * hides it again.
	 */
	private ImageView img_join2plant;

	/**
	 * Static join state filled by getJoin2Plant and getJoinImage and checked together before the
	 * join image is shown.
	 */
	private static boolean joinimgisvalid = false;
	private static String joinpathurl = null;
	private static String joinimgurl = null;

	/**
	 * Requests sent from WeChat to the app are ignored.
	 */
	@Override
	public void onReq(BaseReq arg0)
	{
	}

	/**
	 * Receives SDK responses delivered through handleIntent. Each of the two share transaction
	 * tags maps errCode to a toast and then finishes the activity; for example, ERR_USER_CANCEL on
	 * either share shows "用户取消". An authorization response only stores its code, which the next
	 * login tap uses.
	 */
	@Override
	public void onResp(BaseResp baseResp)
	{
		if(baseResp!=null)
		{
			if( "shiguangyouju_wxsharetxt_6734025863".equals( baseResp.transaction))
			{
				String result = null;

				switch (baseResp.errCode)
				{
					case BaseResp.ErrCode.ERR_OK:
						result = "分享成功";
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL:
						result = "用户取消";
						break;
					case BaseResp.ErrCode.ERR_AUTH_DENIED:
						result = "用户拒绝";
						break;
					case BaseResp.ErrCode.ERR_UNSUPPORT:
						result = "不支持的操作";
						break;
					// Any errCode not listed above, including other failures, shows "未知".
					default:
						result = "未知";
						break;
				}

				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();

				finish();
			}

			if( "shiguangyouju_wxshareweburl_87093406723".equals( baseResp.transaction))
			{
				String result = null;

				switch (baseResp.errCode)
				{
					case BaseResp.ErrCode.ERR_OK:
						result = "分享成功";
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL:
						result = "用户取消";
						break;
					case BaseResp.ErrCode.ERR_AUTH_DENIED:
						result = "用户拒绝";
						break;
					case BaseResp.ErrCode.ERR_UNSUPPORT:
						result = "不支持的操作";
						break;
					default:
						result = "未知";
						break;
				}

				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				finish();
			}

			// 只有登录授权的回调才带有授权码
			if (baseResp instanceof SendAuth.Resp)
			{
				SendAuth.Resp _resp = (SendAuth.Resp) baseResp;
				// Replaces any earlier code; it is read the next time login is tapped without a
				// valid token.
				authcode = _resp.code;
			}
		}
	}

	/**
	 * Posts the change to the UI thread so the worker-thread network methods can call it.
	 */
	private void set_btn_wx_login(final boolean enable)
	{
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						btn_wx_login.setEnabled(enable);
					}
				}
		);
	}

	/**
	 * Posted to the UI thread for the same reason; getUserInfo enables logout from its worker
	 * thread.
	 */
	private void set_btn_wx_logout(final boolean enable)
	{
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						btn_wx_logout.setEnabled(enable);
					}
				}
		);
	}

	//微信分享
	private IWXAPI api;
}
