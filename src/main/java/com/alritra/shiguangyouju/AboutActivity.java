/*
 * Runs the about screen: back, agreement, share, mail and wish-wall actions, where mail and wish
 * wall need a logged-in user and otherwise open a QQ or WeChat login dialog. For mail, a worker
 * thread first posts to the ticket endpoint and then, with that ticket, to the new-mail endpoint.
 * The reply replaces the static PublicMailActivity.al_pbmails list, and PublicMailActivity is then
 * started. Every request value is passed through Ende.encode and every reply body through
 * Ende.decode before JSON parsing. Login state is shared through BaseApplication.M_USER_INFO, and
 * toasts from the worker thread go through do_inUIthread.
 */
package com.alritra.shiguangyouju;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritra.shiguangyouju.m.PublicMailEntity;
import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.util.MyLog;
import com.alritra.shiguangyouju.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.qqsdk.QQEntryActivity;
import com.tencent.tauth.Tencent;

import java.io.IOException;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {
	/**
	 * WeChat API handle, created and registered at the end of onCreate; selectlogintype uses it to
	 * check that WeChat is installed and wxlogin uses it to send the auth request.
	 */
	private IWXAPI api;
	/**
	 * Kept as a field because check_has_newmail swaps its icon after onCreate has looked it up.
	 */
	ImageView img_email;
	//声明Tencent变量
	public static  Tencent mTencent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ImageView img_back=(ImageView)findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();

			}
		});
		ImageView img_agreement=(ImageView)findViewById(R.id.img_agreement);
		img_agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, WebPayActivity.class);
				// WebPayActivity is handed the agreement page address through the "urls" extra.
				intent.putExtra("urls", "https://www.mailservice.example/FutureMail/logic/agreement.jsp");
				startActivity(intent);

			}
		});

		ImageView img_share=(ImageView)findViewById(R.id.img_share);
		img_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, ShareActivity.class);
				startActivity(intent);

			}
		});
		img_email = (ImageView)findViewById(R.id.img_email);
		img_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null openid is treated as "not logged in", so the login dialog is shown
				// instead of fetching mail.
				if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
					selectlogintype();
				} else {
					// Both HTTP requests run on this new thread because Android does not allow
					// network calls on the main thread; results reach the screen only through
					// do_inUIthread.
					new Thread(new Runnable() {
						public void run() {
							get_NewMailTicket(BaseApplication.M_USER_INFO.getUseropenid(),
									BaseApplication.M_USER_INFO.getUsertype());
						}
					}).start();
				}
			}
		});
		TextView tv_showwish = (TextView)findViewById(R.id.tv_showwish);
		tv_showwish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//展示许愿墙
				if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
					selectlogintype();
				} else {
					//前往许愿。
					Intent intent = new Intent(AboutActivity.this, WishWallActivity.class);
					startActivity(intent);
				}
			}
		});

		// Must run after img_email is assigned above, since it may change that view's image.
		check_has_newmail();
		// Registration comes before any use of api, which only happens later from dialog clicks.
		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp(WXEntryActivity.WX_APP_ID);
		//QQ登录初始化
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);//初始化
		}
	}

	//判断是否存在未读邮件
	private void check_has_newmail() {
		// The list stays null until set_maildata fills it, and then the icon is left as the layout
		// set it. The loop stops at the first unread entry, so one unread mail is enough to show
		// the new-mail icon.
		if (PublicMailActivity.al_pbmails != null) {
			for (int i = 0; i < PublicMailActivity.al_pbmails.size(); i++) {
				if (!PublicMailActivity.al_pbmails.get(i).getIsread()) {
					img_email.setImageResource(R.drawable.new_email_80px);
					break;
				}
			}
		}
	}

	//显示登录方式选择
	private void selectlogintype() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_selectlogintype, null);
		ImageView img_phone =(ImageView)view.findViewById(R.id.img_phone);
		builder.setView(view);
		// show() returns the dialog, so both click handlers can dismiss it before starting a
		// login.
		final android.app.AlertDialog dialog = builder.show();
		ImageView img_qq = (ImageView)view.findViewById(R.id.img_qq);
		ImageView img_wx = (ImageView)view.findViewById(R.id.img_wx);
		img_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// If QQ single sign-on is not supported, only a toast is shown and no login
				// starts.
				if (!mTencent.isSupportSSOLogin(AboutActivity.this)) {
					Toast.makeText(AboutActivity.this, "不支持QQ", Toast.LENGTH_SHORT).show();
					return;
				} else {
					qqlogin();
				}
			}
		});
		img_wx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Without the WeChat app installed no auth request is sent.
				if (!api.isWXAppInstalled()) {
					Toast.makeText(AboutActivity.this, "不支持微信", Toast.LENGTH_LONG).show();
					return;
				} else {
					wxlogin();
				}
			}
		});

	}
	/**
	 * QQ login is handed entirely to QQEntryActivity.
	 */
	private void qqlogin() {
		Intent intent = new Intent();
		intent.setClass(this, QQEntryActivity.class);
		startActivity(intent);
	}

	private void wxlogin() {
		// The request is only sent to WeChat here; nothing in this method reads the reply.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "shiguangyouju_weixin_login";
		api.sendReq(req);
	}

	//向服务器申请邮件获取的票据
	private void get_NewMailTicket(String openid, String usertype) {
		// CONNECTION_TIMEOUT limits only connecting, to 4000 ms; it does not limit waiting for the
		// reply.
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
		HttpPost post = new HttpPost("https://www.mailservice.example/FutureMail/FutureMail_Action_Ticket");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		try {
			// Each value is encoded by Ende from its UTF-8 bytes, and the pairs are then
			// form-URL-encoded as UTF-8.
			NameValuePair action_name_pair = new BasicNameValuePair("action_name", Ende.encode("getmail".getBytes("utf-8")));
			NameValuePair user_openid_pair = new BasicNameValuePair("user_openid", Ende.encode(openid.getBytes("utf-8")));
			NameValuePair user_type_pair = new BasicNameValuePair("user_type", Ende.encode(usertype.getBytes("utf-8")));
			pairs.add(action_name_pair);
			pairs.add(user_openid_pair);
			pairs.add(user_type_pair);
			post.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));

			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String str_response = EntityUtils.toString(response.getEntity(), "utf-8");
				// The body is decoded by Ende, read as UTF-8 and only then parsed as JSON.
				JSONObject json = new JSONObject(new String(Ende.decode(str_response), "utf-8"));

				try {
					// A reply without "resp" produces no toast at all. A missing "msg" or "ticket"
					// throws JSONException, which is only printed.
					if (json.has("resp")) {
						String resp = json.getString("resp");
						String msg = json.getString("msg");
						//数据正确
						if ("0".equals(resp)) {
							//成功取得ticket
							String ticket = json.getString("ticket");
							// The second request takes openid and type from M_USER_INFO again, not
							// from this method's parameters.
							do_get_maildata(BaseApplication.M_USER_INFO.getUseropenid(),
									BaseApplication.M_USER_INFO.getUsertype(), ticket);
						} else if ("2".equals(resp)) {
							//清除登录信息
							BaseApplication.M_USER_INFO.setUseropenid(null);
							// Clearing the stored login makes the next mail or wish-wall tap show
							// the login dialog again.
							BaseApplication.M_USER_INFO.setUsertype(null);
							do_inUIthread(msg, Toast.LENGTH_LONG);
						} else if ("3".equals(resp)) {
							// Codes 3, 5, 9 and any other value only show the server's message.
							do_inUIthread(msg, Toast.LENGTH_LONG);
						} else if ("5".equals(resp)) {
							do_inUIthread(msg, Toast.LENGTH_LONG);
						} else if ("9".equals(resp)) {
							do_inUIthread(msg, Toast.LENGTH_LONG);
						} else {
							do_inUIthread(msg, Toast.LENGTH_LONG);
						}
					}
				} catch (JSONException ej) {
					ej.printStackTrace();
				}

			}
		} catch (ClientProtocolException e) {
			// Network and parse failures are only printed; the user sees no message.
			e.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		} catch (JSONException ej) {
			ej.printStackTrace();
		}


	}

	private void do_get_maildata(String openid, String usertype, String ticket) {
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
		// The second step sends version "v5", the same openid and type, and the ticket from
		// get_NewMailTicket.
		HttpPost post = new HttpPost("https://www.mailservice.example/FutureMail/FutureMail_Get_NewMail");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		try {
			NameValuePair version_pair = new BasicNameValuePair("version", Ende.encode("v5".getBytes("utf-8")));
			NameValuePair user_openid_pair = new BasicNameValuePair("user_openid", Ende.encode(openid.getBytes("utf-8")));
			NameValuePair user_type_pair = new BasicNameValuePair("user_type", Ende.encode(usertype.getBytes("utf-8")));
			NameValuePair ticket_pair = new BasicNameValuePair("ticket", Ende.encode(ticket.getBytes("utf-8")));
			pairs.add(version_pair);
			pairs.add(user_openid_pair);
			pairs.add(user_type_pair);
			pairs.add(ticket_pair);
			post.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String str_response = EntityUtils.toString(response.getEntity(), "utf-8");
				JSONObject json = new JSONObject(new String(Ende.decode(str_response), "utf-8"));
				try {
					if (json.has("resp")) {
						String resp = json.getString("resp");
						String msg = json.getString("msg");
						if ("0".equals(resp)) {
							//成功取得新邮件....
							MyLog.Write("获取新数据成功");
							// The toast is posted first, and the list is then rebuilt before
							// PublicMailActivity starts. If set_maildata throws, the activity is
							// not started.
							do_inUIthread(msg, Toast.LENGTH_LONG);
							set_maildata(json);
							//开始链接电子邮件数据列表
							Intent intent = new Intent();
							intent.setClass(this, PublicMailActivity.class);
							startActivity(intent);
						} else if ("2".equals(resp)) {
							do_inUIthread(msg, Toast.LENGTH_LONG);
						} else if ("3".equals(resp)) {
							//今天已经获取过数据
							MyLog.Write("您今天已经获取过数据");
							do_inUIthread(msg, Toast.LENGTH_LONG);
							// Code 3, which the log marks as data already fetched today, is
							// handled like success: the list is refilled and the mail screen
							// opens.
							set_maildata(json);
							//开始链接电子邮件数据列表
							Intent intent = new Intent();
							intent.setClass(this, PublicMailActivity.class);
							startActivity(intent);
						} else {
							//失败
							do_inUIthread(msg, Toast.LENGTH_LONG);
						}
					}
				} catch (JSONException ej) {
					ej.printStackTrace();
				}

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		} catch (JSONException ej) {
			MyLog.Write("FutureMail_Get_NewMail 解包失败.....");
			ej.printStackTrace();
		}
	}

	//设置邮件数据。
	private void set_maildata(JSONObject json) throws JSONException {
		// Both "mail_newdata" and "mail_readdata" must exist, or JSONException reaches the caller.
		// The list is replaced before parsing, so a failure partway through leaves it partly
		// filled.
		JSONArray jarray = json.getJSONArray("mail_newdata");
		PublicMailActivity.al_pbmails = new ArrayList<PublicMailEntity>();
		for (int i = 0; i < jarray.length(); i++) {
			JSONObject item = (JSONObject) jarray.get(i);
			PublicMailEntity pe = new PublicMailEntity();
			pe.setMailid(item.getInt("mail_id"));
			pe.setSendtime(item.getString("mail_sendtime"));
			pe.setLikes(item.getInt("mail_likes"));
			pe.setComments(item.getInt("mail_comments"));
			pe.setLink_url(item.getString("mail_comment_link"));
			boolean isread = false;
			// Only a value of exactly 1 counts as read; 0, 2 or any other number gives false.
			if (item.getInt("mail_isread") == 1) {
				isread = true;
			} else {
				isread = false;
			}
			pe.setIsread(isread);
			pe.setMail_comtent(item.getString("mail_content"));
			PublicMailActivity.al_pbmails.add(pe);
		}
		// Read entries are appended after the new ones, so new mail comes first in the list. Only
		// read entries carry a read time.
		JSONArray readarray = json.getJSONArray("mail_readdata");
		for (int i = 0; i < readarray.length(); i++) {
			JSONObject item = (JSONObject) readarray.get(i);
			PublicMailEntity pe = new PublicMailEntity();
			pe.setMailid(item.getInt("mail_id"));
			pe.setSendtime(item.getString("mail_sendtime"));
			pe.setReadtime(item.getString("mail_readtime"));
			pe.setLikes(item.getInt("mail_likes"));
			pe.setComments(item.getInt("mail_comments"));
			pe.setLink_url(item.getString("mail_comment_link"));
			boolean isread = false;
			if (item.getInt("mail_isread") == 1) {
				isread = true;
			} else {
				isread = false;
			}
			pe.setIsread(isread);
			pe.setMail_comtent(item.getString("mail_content"));
			PublicMailActivity.al_pbmails.add(pe);
		}
	}

	/**
	 * Worker threads here have no Looper, so each toast is posted to the UI thread with the given
	 * message and duration.
	 */
	private void do_inUIthread(final String msg, final int showtime) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(AboutActivity.this, msg, showtime).show();
			}
		});
	}
}
