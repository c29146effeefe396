/*
 * Signs a user in through the QQ SDK, registers that session with the app's server, and keeps the
 * result in static fields, in a SharedPreferences file named qquserdata and in the shared
 * BaseApplication.M_USER_INFO. On create, getPerference restores the saved login, and a background
 * thread asks the server for its time to decide whether that login is still fresh enough to reuse.
 * A new login flows from loginListener to initOpenidAndToken, which sets the token and openid and
 * requests the unionid, then to updateUserInfo and mHandler, which calls getLoginTimeOut on a
 * worker thread. A resp of 0 there stores login_timeout, fills the shared user info and loads the
 * join image. Network calls run on plain threads, and view changes are posted through
 * runOnUiThread or mHandler.
 */
package com.tencent.qqsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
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
import com.tencent.connect.UnionInfo;
import com.tencent.connect.UserInfo;
import com.tencent.open.log.SLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state, views and the SDK instance are static, so they outlive any single instance of the
 * activity and are overwritten by each onCreate.
 */
public class QQEntryActivity extends Activity {

	public static final String mqqAppid = "YOUR_QQ_APP_ID";
	/**
	 * The current session: qq_user_logout nulls user_openid, access_token, nickname and
	 * headimgurl, and getPerference reloads the same four fields from qquserdata.
	 */
	public static String user_openid;
	public static String nickname;
	public static String access_token;
	public static String refresh_token;
	public static String headimgurl;
	/**
	 * Set from the SDK's expires_time divided by 1000, so 7776000000 becomes 7776000; it is sent
	 * to the server as access_token_timeout.
	 */
	public static Long	access_token_timeout;
	/**
	 * Server-supplied value from getLoginTimeOut resp 0, or 0 from getPerference when nothing is
	 * saved; getUTCtime subtracts it from the server's nowtime.
	 */
	private static Long 	login_timeout;
	public static String authcode;
	/**
	 * Filled asynchronously by the unionid listener, so it can still be null when getLoginTimeOut
	 * runs, which then sends an empty string.
	 */
	private static String qq_userunionid;
	/**
	 * View references are static and reassigned by each onCreate; they are used both from click
	 * handlers and from worker threads through runOnUiThread.
	 */
	private static TextView tv_qq_entry_resp;
	private static Button btn_qq_login;
	private static Button btn_qq_logout;
	private static CheckBox cb_dataprivacy;
	private static TextView tv_qq_username;
	private static ImageView img_qq_headurl;
	
	private static final String TAG = "shiguangyouju" ;
	/**
	 * Created only while null, so one SDK instance is shared by every later instance of this
	 * activity.
	 */
	private static Tencent mTencent; 

	private static TextView tv_lookdataprivacy;
	private static TextView tv_lookagreement;
	
	
	private ImageView img_join2plant;
	/**
	 * Set true once the join image has decoded and false when the server answers with an unknown
	 * resp; getJoinImage reads it before showing the image.
	 */
	private static boolean joinimgisvalid;
	private static String joinimgurl;
	private static String joinpathurl;
	
    
    
	
	/**
	 * Passed both to mTencent.login and to Tencent.onActivityResultData; doComplete runs only
	 * after BaseUiListener.onComplete has rejected null and empty responses.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
	        Log.e("SDKQQAgentPref", "AuthorSwitch_qqSDK:" +  SystemClock.elapsedRealtime());

			// The token and openid must be set on mTencent first, because updateUserInfo checks
			// isSessionValid and builds UserInfo from getQQToken.
			initOpenidAndToken(values,QQEntryActivity.this);
			updateUserInfo();
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qq_entry_result);
		
        
		tv_qq_entry_resp = (TextView)findViewById(R.id.tv_qq_entry_resp);
		tv_lookdataprivacy = (TextView)findViewById(R.id.tv_lookdataprivacy);
		tv_lookagreement = (TextView)findViewById(R.id.tv_lookagreement);
		btn_qq_login = (Button)findViewById(R.id.btn_qq_login);
		btn_qq_logout = (Button)findViewById(R.id.btn_qq_logout);
		cb_dataprivacy = (CheckBox)findViewById(R.id.cb_dataprivacy);
		btn_qq_logout.setEnabled(false);
		tv_qq_username = (TextView)findViewById(R.id.tv_qq_username);
		img_qq_headurl = (ImageView)findViewById(R.id.img_headurl);
		img_join2plant = (ImageView)findViewById(R.id.img_join2plant);
		
		// getPerference ticks cb_dataprivacy and starts getUTCtime, which touches the other views,
		// so every findViewById above has to run before it.
		getPerference();
		
		// Default action opens JoinPlantActivity with the server's joinpathurl; a resp of 2 in
		// getJoin2Plant replaces this listener with one that opens WishWallActivity.
		img_join2plant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),JoinPlantActivity.class);
				intent.putExtra("joinpathurl", joinpathurl);
				intent.putExtra("fatherid", -1);
				intent.putExtra("ticket", System.currentTimeMillis());
				startActivity(intent);
			}
		});
		
		btn_qq_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Login stays blocked until the consent box is ticked; the box is restored from
				// prefs and set by the privacy and agreement dialogs.
				if(cb_dataprivacy.isChecked()==false)
				{
					showNeedDataPrivacy();
					return ;
				}
				getIntent().putExtra("KEY_FORCE_QR_LOGIN", false);
				// The button stays disabled until BaseUiListener sees an error, a cancel or an
				// empty response, or until getLoginTimeOut fails, because each of those paths
				// re-enables it.
				mTencent.login(QQEntryActivity.this,"all", loginListener, true);
				btn_qq_login.setEnabled(false);
			}
		});
		
		
		btn_qq_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qq_user_logout();
			}
		});		


		// The application context is passed so the shared static instance does not hold this
		// activity.
		if (mTencent == null) {
			mTencent = Tencent.createInstance(mqqAppid, this.getApplicationContext());
		}
		
		Button btn_exit = (Button)findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_lookdataprivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDataPrivacy();
			}
		});

		tv_lookagreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAgreement();
			}
		});
		
		Button btn_charge_query = (Button)findViewById(R.id.btn_charge_query);
		btn_charge_query.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Charge query needs a logged-in user; the shared user info is filled only by
				// set_M_UserInfo(Constant.LOGIN).
				if(BaseApplication.M_USER_INFO.getUseropenid()==null)
				{
					promo_qqentry_dialog("您还没有登录");
					return ;
				}
				Intent intent = new Intent();
				intent.setClass(QQEntryActivity.this, WebPayActivity.class);
				// The openid is appended raw here, unlike user_unactive, which passes it through
				// Ende.
				intent.putExtra("urls","https://www.service-host.example/FutureMail/logic/charge_query.jsp?useropenid="+BaseApplication.M_USER_INFO.getUseropenid());
				startActivity(intent);
			}
		});
		
		Button btn_user_unactive = (Button)findViewById(R.id.btn_user_unactive);
		btn_user_unactive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same login precondition as the charge query, because user_unactive reads the
				// openid from the shared user info.
				if(BaseApplication.M_USER_INFO.getUseropenid()==null)
				{
					promo_qqentry_dialog("您还没有登录");
					return ;
				}
				// Only the confirm button of this dialog starts user_unactive, on a new thread.
				promo_user_unactive("用户注销后要重新注册哦！");
			}
		});
		
		// permitAll removes the main-thread network check.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		    }		
	}

	
	/**
	 * Loads the policy page into a WebView inside a dialog; the agree and disagree buttons set the
	 * single consent checkbox, and closing the dialog any other way leaves it unchanged.
	 */
	private void showDataPrivacy()
	{
		WebView wv = new WebView(this);
		wv.loadUrl("https://www.service-host.example/FutureMail/logic/privatice.jsp");
		final AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("请查看数据隐私协议");
		ab.setView(wv).setNegativeButton("不同意", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cb_dataprivacy.setChecked(false);
			}
		}).setPositiveButton("同意", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cb_dataprivacy.setChecked(true);
			}
		}).create().show();	
	}
	
	/**
	 * Drives the same consent checkbox as showDataPrivacy, so agreeing to either document ticks
	 * it.
	 */
	private void showAgreement()
	{
		WebView wv = new WebView(this);
		wv.loadUrl("https://www.service-host.example/FutureMail/logic/agreement.jsp");
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("请查看软件使用协议");
		ab.setView(wv).setNegativeButton("不同意", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cb_dataprivacy.setChecked(false);
			}
		}).setPositiveButton("同意", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cb_dataprivacy.setChecked(true);
			}
		}).create().show();		
	}
	
	/**
	 * Runs on the worker thread started by promo_user_unactive. The openid and the command are
	 * both passed through Ende.encode as UTF-8 bytes, and the response body goes through
	 * Ende.decode before JSON parsing. resp 0 logs out, resp 2 and any other value only show a
	 * dialog, and a non-200 status or any exception shows nothing.
	 */
	private void user_unactive()
	 {
	 	try {
			HttpClient httpClient = SSLSocketFactoryEx.getNewHttpClient();
			// 4000 ms applies to connecting only.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
			String url = "https://www.service-host.example/FutureMail/logic/user_unactive.jsp?"
				+"useropenid="+Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8"))
				+"&cmdtype="+Ende.encode("uu".getBytes("utf-8"));
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
				String resp = EntityUtils.toString(response.getEntity(), "utf-8");
				String decoded = new String(Ende.decode(resp), "utf-8");
				JSONObject jsonobj = new JSONObject(decoded);
				try {
					switch(jsonobj.getInt("resp")){
					case 0:
						promo_qqentry_dialog("注销成功");
						// qq_user_logout changes views, so it is posted to the UI thread from this
						// worker thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								qq_user_logout();
							}
						});
						break;
					case 2:
						promo_qqentry_dialog("用户不存在");
						break;
					default:
						promo_qqentry_dialog("注销失败");
						break;						
					}
				} catch (JSONException e) {
					MyLog.Write("user_unactive 解包失败");
					e.printStackTrace();
				}
			}			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	 }
	
	 /**
	  * Callable from any thread because the dialog is built and shown inside runOnUiThread; the OK
	  * button adds nothing beyond the default dismissal.
	  */
	 private void  promo_qqentry_dialog(final String msg)
	 {
			QQEntryActivity.this.runOnUiThread(new Runnable() {						
				@Override
				public void run() {
					new android.support.v7.app.AlertDialog.Builder(QQEntryActivity.this).setTitle("来自太阳的提示").setMessage(
							msg)
					 		.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
							}).create().show();
				}
			});  		 
	 }	 
	 
	 /**
	  * Builds the dialog directly, so it must be called on the UI thread, as the click handler
	  * does.
	  */
	 private void promo_user_unactive(String msg)
	 {
		 new android.support.v7.app.AlertDialog.Builder(QQEntryActivity.this).setTitle("来自人马座的提示").setMessage(
					msg)
					.setNegativeButton("再想想", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
					})
			 		.setPositiveButton("要注销", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										user_unactive();
									}
								}).start();
							}
						}
			 		)
			 		.create().show();		 
	 }
	
	
	/**
	 * Must run on the UI thread because it changes views. It clears the session fields, swaps the
	 * buttons, hides the join image and resets the avatar here and in SentActivity and
	 * PlayMusicActivity when their static image buttons exist. It then wipes qquserdata and clears
	 * the shared user info.
	 */
	private void qq_user_logout()
	{
		user_openid = null;
		access_token = null;
		authcode = null;
		headimgurl = null;
		nickname = null;					
		btn_qq_login.setEnabled(true);
		btn_qq_logout.setEnabled(false);
		img_join2plant.setVisibility(View.INVISIBLE);
		tv_qq_username.setText("未登录");
		img_qq_headurl.setImageResource(R.drawable.no_login_bg);	
		if(SentActivity.imbtn_userhead!=null)
			SentActivity.imbtn_userhead.setImageResource(R.drawable.no_login_bg);
		if(PlayMusicActivity.imbtn_userhead!=null)
			PlayMusicActivity.imbtn_userhead.setImageResource(R.drawable.no_login_bg);		
		// clear() also drops the dataprivacy flag, so the next getPerference restores the consent
		// box unticked.
		deletePerference();				
		set_M_UserInfo(Constant.LOGOUT);
	}
	
	
    @Override 
	public void finish()
	{
    	
    	super.finish();
	}
    
    
	/**
	 * Blocks the calling thread until the text file arrives or fails; a non-200 status shows
	 * nothing, and network errors re-enable the login button.
	 */
	private void  getDataPrivacy()
	{
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
		HttpGet httpGet = new HttpGet("https://www.service-host.example/FutureMail/dataprivacy.txt");
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
				String resp = EntityUtils.toString(response.getEntity(), "utf-8"); 
				showDataPrivacy(resp);
			}
		} catch (ClientProtocolException e) {
			set_btn_qq_login(true);
			e.printStackTrace();					
		} catch (IOException e) {
			set_btn_qq_login(true);
			e.printStackTrace();
		}			
	}
	
	/**
	 * Only the create-and-show step is posted to the UI thread, which lets getDataPrivacy call
	 * this from a worker thread.
	 */
	private void showDataPrivacy(String resp)
	{
		final AlertDialog.Builder adAlertDialog = new AlertDialog.Builder(this);
		adAlertDialog.setMessage(resp);
		adAlertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		QQEntryActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adAlertDialog.create().show();
			}
		});
		
		
	}	
	
	private void showNeedDataPrivacy()
	{
		AlertDialog.Builder adAlertDialog = new AlertDialog.Builder(this);
		adAlertDialog.setTitle("用户登录");
		adAlertDialog.setMessage("您必须同意《用户隐私数据使用协议》");
		adAlertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adAlertDialog.create().show();
	}
	
	/**
	 * Each getString and getLong throws when its key is missing, and the outer catch then drops
	 * the error, leaving the session unchanged. Only when token, expires and openid are all
	 * non-empty does it update mTencent and the statics and then request the unionid
	 * asynchronously.
	 */
	public void initOpenidAndToken(JSONObject jsonObject, final Context context) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			Long expires_time = jsonObject.getLong("expires_time");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
				user_openid = openId;
				access_token = token;
				access_token_timeout = expires_time/1000;
				IUiListener unionidlistener = new IUiListener() {
							@Override
							public void onError(UiError error) {
								Toast.makeText(context, "onError", Toast.LENGTH_LONG).show();
							}							
							@Override
							public void onComplete(Object obj) {
								if(obj!=null)
								{
									JSONObject response = (JSONObject) obj;
									try {
										
										String unionid = response.getString("unionid");
										// Keeps the text after the last "UID_": for "abcUID_xyz",
										// lastIndexOf gives 3, plus 4 is 7, so the result is
										// "xyz"; a value without the marker is kept whole.
										if(unionid.contains("UID_"))
											qq_userunionid = unionid.substring(unionid.lastIndexOf("UID_")+4);
										else
											qq_userunionid = unionid;
										MyLog.Write("qquser unionid: "+qq_userunionid);
									} catch (Exception e) {
										MyLog.Write("no qquser unionid");
									}
								}
								else
								{
									MyLog.Write("no  qquser unionid");
								}
							}
							@Override
							public void onCancel() {
								Toast.makeText(context, "onCancel", Toast.LENGTH_LONG).show();								
							}
						};
				new UnionInfo(context, mTencent.getQQToken()).getUnionId(unionidlistener);	
			}
		} catch (Exception e) {
		}
	}
	
	  /**
	   * Created during field initialisation on the main thread, so handleMessage runs there. what
	   * 0 carries the user-info JSON from updateUserInfo; what 1 carries the avatar Bitmap, which
	   * may be null.
	   */
	  Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0){
					JSONObject response = (JSONObject) msg.obj;
					if(response.has("figureurl_qq")){
						try {
							// headimgurl is set before the nickname branch starts the thread
							// below, so getLoginTimeOut sees it.
							headimgurl = response.getString("figureurl_qq");							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (response.has("nickname")) {
						try {
							tv_qq_username.setText(response.getString("nickname"));
							nickname = response.getString("nickname");
						
							// The thread reads the statics when it runs, so qq_userunionid may
							// still be null if the unionid answer has not arrived yet.
							Thread getLoginTimeInfo = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										
										getLoginTimeOut(user_openid, nickname, access_token, String.valueOf(access_token_timeout), headimgurl, qq_userunionid);
										
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							});
							getLoginTimeInfo.start();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Prefs are saved and the buttons swapped only when all four values are
					// present; getLoginTimeOut saves again once the server's login_timeout is
					// known.
					if(access_token!=null&&user_openid!=null&&nickname!=null&&headimgurl!=null)
					{
						savePerference();
						set_btn_qq_login(false);
						set_btn_qq_logout(true);
					}
					
				}else if(msg.what == 1){
					Bitmap bitmap = (Bitmap)msg.obj;
					img_qq_headurl.setImageBitmap(bitmap);
					if(SentActivity.imbtn_userhead!=null)
						SentActivity.imbtn_userhead.setImageBitmap(bitmap);
					if(PlayMusicActivity.imbtn_userhead!=null)
						PlayMusicActivity.imbtn_userhead.setImageBitmap(bitmap);
				}
			}
		};
	
	
	private UserInfo mInfo;
	/**
	 * Requests the profile only while the SDK session is valid. The response goes to mHandler as
	 * what 0 for the name and head URL, and a separate thread downloads the avatar and posts it as
	 * what 1.
	 */
	private void updateUserInfo() {
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);
					new Thread(){
						@Override
						public void run() {
							JSONObject json = (JSONObject)response;
							// The check is on "figureurl" but the URL read is "figureurl_qq"; if
							// that key is missing, the JSONException is logged and a null bitmap
							// is still posted.
							if(json.has("figureurl")){
								Bitmap bitmap = null;
								try {
									bitmap = Util.getbitmap(json.getString("figureurl_qq"));
								} catch (JSONException e) {
								    SLog.e(TAG, "Util.getBitmap() jsonException : " + e.getMessage());
								}
								Message msg = new Message();
								msg.obj = bitmap;
								msg.what = 1;
								mHandler.sendMessage(msg);
							}
						}
					}.start();
				}

				@Override
				public void onCancel() {

				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
	
		} else {
			tv_qq_username.setText("未登录");
		}
	}
	
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "-->onActivityResult " + requestCode  + " resultCode=" + resultCode);
        // Only these two request codes are forwarded to the SDK, and that forwarding is how the
        // login result reaches loginListener.
        if (requestCode == 11101 ||
        		requestCode == 10102) {
            Tencent.onActivityResultData(requestCode,resultCode,data,loginListener);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }	
    
    
    /**
     * Common SDK callback: null or empty JSON shows a failure dialog and re-enables login;
     * otherwise the response is logged and handed to doComplete, which does nothing here and is
     * overridden by loginListener. onError and onCancel dismiss the Util dialog and re-enable
     * login.
     */
    private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (response == null) {
				Util.showResultDialog(QQEntryActivity.this, "返回为空", "登录失败");
				set_btn_qq_login(true);
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Util.showResultDialog(QQEntryActivity.this, "返回为空", "登录失败");
				set_btn_qq_login(true);
				return;
			}
			// The login response carries the access token, which is masked before logging
			String loggedToken = jsonResponse.optString("access_token");
			// replace("", "***") would insert the mask between every character, so an empty token
			// logs the response unchanged.
			MyLog.Write(loggedToken.isEmpty() ? response.toString() : response.toString().replace(loggedToken, "***"));
			doComplete(jsonResponse);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Util.dismissDialog();
			set_btn_qq_login(true);
		}

		@Override
		public void onCancel() {
			Util.dismissDialog();
			set_btn_qq_login(true);
		}

	}	
		
    /**
     * Constant.LOGIN fills the shared user info from the static fields, Constant.LOGOUT clears it
     * and resets jifen to 0, and any other value does nothing.
     */
    private void set_M_UserInfo(int which)
    {
    	if(which == Constant.LOGIN)
    	{
			// The "QQ" type is later sent by getJoin2Plant as the tp parameter.
			BaseApplication.M_USER_INFO.setUsertype("QQ");
			BaseApplication.M_USER_INFO.setUseropenid(user_openid);
			BaseApplication.M_USER_INFO.setUsernickname(nickname);
			BaseApplication.M_USER_INFO.setHeadurl(headimgurl);
    	}
    	else if(which==Constant.LOGOUT)
    	{
			BaseApplication.M_USER_INFO.setUsertype(null);
			BaseApplication.M_USER_INFO.setUseropenid(null);
			BaseApplication.M_USER_INFO.setUsernickname(null);
			BaseApplication.M_USER_INFO.setHeadurl(null);
			BaseApplication.M_USER_INFO.setJifen(0);    		
    	}
    }
    
	/**
	 * commit writes synchronously. login_timeout is unboxed by putLong, so it must already hold
	 * the value from getPerference or from the server.
	 */
	private void savePerference()
	{
		SharedPreferences sharedPreferences  = getSharedPreferences("qquserdata", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("qqaccess_token", access_token);
		editor.putString("qquser_openid", user_openid);
		editor.putString("qqnickname", nickname);
		editor.putString("qqheadimgurl", headimgurl);
		editor.putLong("login_timeout",login_timeout);
		editor.putBoolean("dataprivacy",cb_dataprivacy.isChecked());
		editor.commit();
	}
	
	/**
	 * Removes every key in qquserdata, including the consent flag.
	 */
	private void deletePerference()
	{
		getSharedPreferences("qquserdata", Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * cb_dataprivacy must already be found, because the saved consent flag is applied to it here.
	 * The freshness check then runs on its own thread through getUTCtime.
	 */
	private void getPerference()
	{
		SharedPreferences mSharedPref = getSharedPreferences("qquserdata",Context.MODE_PRIVATE);
		access_token = mSharedPref.getString("qqaccess_token", null);
		user_openid = mSharedPref.getString("qquser_openid", null);
		nickname = mSharedPref.getString("qqnickname", null);
		headimgurl = mSharedPref.getString("qqheadimgurl", null);
		login_timeout = mSharedPref.getLong("login_timeout", 0);
		cb_dataprivacy.setChecked(mSharedPref.getBoolean("dataprivacy", false));
		
		
		Thread get_utc_time = new Thread (
				new Runnable(){

					@Override
					public void run() {
						getUTCtime();
					}
				}
		);
		get_utc_time.start();
		MyLog.Write(user_openid+" "+nickname+" "+headimgurl);
	}
	
    /**
     * Fetches the server's nowtime and compares it with the saved login_timeout. For example,
     * nowtime 20000 and login_timeout 15000 give 5000, which is below 10800, so the saved login is
     * restored; 30000 gives 15000 and takes the expired branch, which shows a toast and logs out.
     * With nothing saved, login_timeout is 0, so the difference equals nowtime. A missing nowtime
     * only logs.
     */
    private void getUTCtime()
    {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
		HttpGet httpGet = new HttpGet("https://www.service-host.example/qq_app_login/logic/getUTCtime.jsp");
			
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resp = EntityUtils.toString(response.getEntity(), "utf-8");
				JSONObject jsonobj = new JSONObject(resp);
				MyLog.Write("rescode:"+response.getStatusLine().getStatusCode());
				MyLog.Write(resp);
				try {
					if(jsonobj.has("nowtime"))
					{
						Long now = jsonobj.getLong("nowtime");
						MyLog.Write("与服务器时间相差: "+(now-login_timeout)+"秒");
						// A saved login is reused only while it is less than three hours old
						if(now-login_timeout<3*3600)
						{
							// Restores the login only when all four saved fields exist. It sets
							// the shared user info before starting the join fetch, because
							// getJoin2Plant reads the openid and type from it.
							if (access_token != null && user_openid != null && nickname != null && headimgurl!=null){
								getHeadImage(headimgurl);
								set_btn_qq_logout(true);
								set_M_UserInfo(Constant.LOGIN);
								QQEntryActivity.this.runOnUiThread(new Runnable() {						
									@Override
									public void run() {
										tv_qq_username.setText(nickname);
										btn_qq_login.setEnabled(false);
									}
								});
								new Thread(do_getJoin2plant).start();
							}
						}
						else
						{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),"登录已过期，请重新登录", Toast.LENGTH_LONG).show();
									qq_user_logout();
								}
							});				
						}
					}
					else
					{
						MyLog.Write("getUTCtime 解包失败.....");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MyLog.Write("getUTCtime 解包失败.....");
				}
			} 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.Write("连接服务器异常.....");
		} catch (JSONException e) {
			MyLog.Write("getUTCtime 解包失败.....");
			e.printStackTrace();
		}    	
    }

    
    /**
     * Never started itself; each caller wraps it in new Thread(...), which calls its run on that
     * fresh thread, so getJoin2Plant can run again after every login.
     */
    Thread do_getJoin2plant = new Thread(new Runnable() {
		
		@Override
		public void run() {
			getJoin2Plant();
		}
	});    
    
    /**
     * Sends the openid and type from the shared user info raw in the query. resp 0 and resp 2 both
     * store the two URLs and load the image, resp 2 also makes a tap open WishWallActivity, and
     * any other resp marks the image invalid without hiding it.
     */
    private void getJoin2Plant()
	 {
	 	try {
			HttpClient httpClient = SSLSocketFactoryEx.getNewHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
			String url = "https://www.service-host.example/FutureMail/pgy_futuremail/join2plant.jsp?user_openid="
					+BaseApplication.M_USER_INFO.getUseropenid()+"&tp="+BaseApplication.M_USER_INFO.getUsertype();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
		        String resp = EntityUtils.toString(response.getEntity(), "utf-8"); 
				JSONObject jsonobj = new JSONObject(resp);
				try {
					switch(jsonobj.getInt("resp")){
					case 0:
						joinpathurl = jsonobj.getString("joinpathurl");	
						joinimgurl = jsonobj.getString("joinimgurl");
						getJoinImage(joinimgurl);
						break;
					case 2:
						joinpathurl = jsonobj.getString("joinpathurl");	
						joinimgurl = jsonobj.getString("joinimgurl");
						getJoinImage(joinimgurl);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								img_join2plant.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(QQEntryActivity.this,WishWallActivity.class);
										startActivity(intent);
									}
								});
							}
						});
						break;
					default:
						joinimgisvalid = false;
						break;						
					}
				} catch (JSONException e) {
					MyLog.Write("getJoin2Plant 解包失败");
					e.printStackTrace();
				}
			}			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	 } 
    
    /**
     * Downloads on its own thread with a 1000 ms connect timeout. On 200 it sets the bitmap on the
     * UI thread and shows the image only when a user is logged in and both join URLs are known.
     */
    private void getJoinImage(final String imgurl)
    {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					URL url = new URL(imgurl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(1000);
					if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream is = connection.getInputStream();
						final Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								img_join2plant.setImageBitmap(bitmap);
								joinimgisvalid = true;
								if(BaseApplication.M_USER_INFO.getUseropenid()!=null && joinpathurl!=null &&
										joinimgurl!=null && joinimgisvalid==true)
								{
									img_join2plant.setVisibility(View.VISIBLE);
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
     * The openid and unionid (empty while it has not arrived) are passed through Ende, while the
     * name and image URL are URL-encoded. resp 0 stores the server's login_timeout for getUTCtime,
     * 1 logs out, and anything else logs out and closes the activity.
     */
    private void getLoginTimeOut(String user_openid,String nickname,String access_token,
    		String access_token_timeout,String qq_userimgurl,String qq_userunionid) throws UnsupportedEncodingException {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        // The appid parameter is fixed at 2, and the token and timeout are appended without
        // encoding.
        String url = "https://www.service-host.example/FutureMail/logic/futuremail_qq_get_userinfo.jsp?"
        		+"qq_appid=2"
        		+"&qq_useropenid="+Ende.encode(user_openid.getBytes("utf-8"))
        		+"&user_access_token="+access_token
        		+"&access_token_timeout="+access_token_timeout
        		+"&qq_username="+URLEncoder.encode(nickname)
        		+"&qq_userunionid="+Ende.encode((qq_userunionid==null ? "" : qq_userunionid).getBytes("utf-8"))
        		+"&qq_userimgurl="+URLEncoder.encode(qq_userimgurl);
        // Masks the token by replacing the exact "&user_access_token=<token>&" segment, which
        // relies on another parameter following it.
        MyLog.Write(url.replace("&user_access_token="+access_token+"&", "&user_access_token=***&"));
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			// authcode is cleared as soon as the request returns, whatever the response.
			authcode = null;			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resp = EntityUtils.toString(response.getEntity(), "utf-8");
				JSONObject jsonobj = new JSONObject(resp);
				MyLog.Write("rescode:"+response.getStatusLine().getStatusCode());
				MyLog.Write(resp);
				try {
					// A missing resp key throws here, and the inner catch re-enables the login
					// button.
					switch(jsonobj.getInt("resp"))
					{
					case 0:
						// Stored before savePerference so the next getUTCtime compares the server
						// time against this value.
						login_timeout = jsonobj.getLong("login_timeout");
						savePerference();
						// Must come before the join fetch, because getJoin2Plant reads the openid
						// and type from the shared user info.
						set_M_UserInfo(Constant.LOGIN);
						new Thread(do_getJoin2plant).start();
						MyLog.Write("qq用户登陆成功");
						break;
					case 1:
						String errmsg = jsonobj.getString("errmsg");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								qq_user_logout();
							}
						});
						break;
					default:
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								qq_user_logout();
								finish();
							}
						});
						break;						
					}
				} catch (JSONException e) {
					set_btn_qq_login(true);
					MyLog.Write("qqgetLoginTimeOut 解包失败.....");
					e.printStackTrace();
				}
			}
			else
			{
				// Non-200 responses and the exceptions below only re-enable the login button,
				// leaving the session fields and the logout button as they were.
				set_btn_qq_login(true);
				MyLog.Write("qqgetLoginTimeOut 服务器返回错误....."+response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			set_btn_qq_login(true);
			e.printStackTrace();					
		} catch (IOException e) {
			set_btn_qq_login(true);
			e.printStackTrace();
			MyLog.Write("qqgetLoginTimeOut 连接服务器异常.....");
		} catch (JSONException e) {
			set_btn_qq_login(true);
			MyLog.Write("qqgetLoginTimeOut 解包失败.....");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same download pattern as getJoinImage, but the bitmap goes to the avatar here and to the
	 * SentActivity and PlayMusicActivity image buttons when they exist.
	 */
	private void getHeadImage(final String imgurl)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					URL url = new URL(imgurl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(1000);
					if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream is = connection.getInputStream();
						final Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								img_qq_headurl.setImageBitmap(bitmap);
								if(SentActivity.imbtn_userhead!=null)
									SentActivity.imbtn_userhead.setImageBitmap(bitmap);
								if(PlayMusicActivity.imbtn_userhead!=null)
									PlayMusicActivity.imbtn_userhead.setImageBitmap(bitmap);
							}
						});						
					}
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.Write("getHeadImage 连接服务器异常.....");
				}
			}
		}).start();
	}	
	
	/**
	 * Posts the change to the UI thread, so worker threads such as getLoginTimeOut and
	 * getDataPrivacy can call it.
	 */
	private void set_btn_qq_login(final boolean enable)
	{
		runOnUiThread(new Runnable() {								
			@Override
			public void run() {
				btn_qq_login.setEnabled(enable);
			}
		});
	}
	
	/**
	 * UI-thread wrapper like set_btn_qq_login, used by mHandler and getUTCtime.
	 */
	private void set_btn_qq_logout(final boolean enable)
	{
		runOnUiThread(new Runnable() {								
			@Override
			public void run() {
				btn_qq_logout.setEnabled(enable);
			}
		});
	}	
	
}
