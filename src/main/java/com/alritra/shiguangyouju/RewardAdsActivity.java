/*
 * Shows a server-supplied list of reward ad entries and plays the chosen one, reporting each
 * finished rewarded video back to the server so the user's points are updated. onCreate fetches
 * the list on a worker thread, and get_RewardVideos fills al_rewardlist and hands it to
 * platelistadapter through showRewardVideo_list. Tapping a row's play image either loads a vivo
 * rewarded video through showRewardAd or opens UnifiedSplashPortraitActivity with the row's
 * postid. For a rewarded video, onAdReady starts serial_thread to fetch a serial into
 * grant_serial, and onRewardVerify waits for that thread before get_RewardGrant sends the grant
 * and stores the returned point total in BaseApplication.M_USER_INFO. All three server calls POST
 * form fields, each passed through Ende.encode, to the same endpoint, and read back an
 * Ende-decoded JSON object whose "resp" field is "0" on success.
 */
package com.alritra.shiguangyouju;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritra.shiguangyouju.m.Rewardinfo;
import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.util.MyLog;
import com.alritra.shiguangyouju.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.qqsdk.QQEntryActivity;
import com.tencent.tauth.Tencent;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class RewardAdsActivity extends AppCompatActivity {
    private static final String TAG = "RewardVideoActivity";
    /**
     * Base address only; each request in this class appends "/RewardVideo", so all commands share
     * one endpoint and are told apart by the cmd_type field.
     */
    private static final String HTTPSERVER = "https://www.server.example/FutureMail";
    private static final boolean ISDEBUG = false;
    /**
     * Set to true when showRewardAd starts a load, and reset to false by onAdFailed and onAdClose.
     */
    private boolean isLoadAndShow = false;
    private ListView lv_rewardlist;
    private EditText edt_rewardinfo;
    /**
     * Initial text of edt_rewardinfo, captured once in onCreate and used as the prefix whenever
     * the points suffix is rebuilt, so repeated updates replace the suffix instead of appending
     * another one.
     */
    private String rewardinfo;
    /**
     * Stays null until the first successful list response, then is replaced by a new list; the
     * adapter reads it directly, so it must be set before the adapter is created.
     */
    private ArrayList<Rewardinfo> al_rewardlist;

    private platelistadapter m_datasetadpter;
    /**
     * Written on serial_thread by the onAdReady request and read by get_RewardGrant; the join in
     * onRewardVerify makes the write visible to the grant thread.
     */
    private String grant_serial;
    /**
     * Reassigned on every onAdReady, so a join always waits on the serial request of the most
     * recent ad.
     */
    private Thread serial_thread;

    private ViewGroup mContainerView;

    /**
     * 微信api接口
     */
    private  IWXAPI api;
    /**
     * Static, so one instance is shared by every instance of this activity and is created only the
     * first time onCreate finds it null.
     */
    private static Tencent mTencent;

    //激励广告
    //推荐给UnifiedVivoRewardVideoAd设置AdParams，用于设置广告背景色，标题和描述，如果AdParams为空，将使用默认的标题和描述
    private AdParams adParams;
    /**
     * Replaced by each loadrewardAd call; onVideoCached shows whichever instance was loaded last.
     */
    private UnifiedVivoRewardVideoAd vivoRewardVideoAd;
    //设置广告监听器
    private UnifiedVivoRewardVideoAdListener rewardVideoAdListener = new UnifiedVivoRewardVideoAdListener() {
        @Override
        public void onAdReady() {
            Log.e(TAG, "onAdReady");
            //广告素材加载完成，提示渲染或者加载播放视频广告资源
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                // The serial is requested only for a logged-in user, which matches get_RewardGrant
                // sending the real serial only in that case.
                serial_thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The postid sent with the serial is taken from adParams, the ad position
                        // built in initrewardAdParams for the tapped row.
                        grant_serial = get_RewardSerial(BaseApplication.M_USER_INFO.getUseropenid(), BaseApplication.M_USER_INFO.getUsertype(), "reward_serial", adParams.getPositionId(), "激励视频");
                    }
                });
                serial_thread.start();
            }

        }

        @Override
        public void onAdFailed(VivoAdError vivoAdError) {
            //广告加载失败
            isLoadAndShow = false;
            Log.e(TAG, "onAdFailed: " + vivoAdError.toString());
        }

        @Override
        public void onAdClick() {
            Log.e(TAG, "onAdClick");
            //广告被点击
        }

        @Override
        public void onAdShow() {
            Log.e(TAG, "onAdShow");
            //广告展示回调
        }

        @Override
        public void onAdClose() {
            //广告关闭回调
            isLoadAndShow = false;
            Log.e(TAG, "onAdClose");
        }

        @Override
        public void onRewardVerify() {
            //广告奖励发放回调
            Log.e(TAG, "onRewardVerify");
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reports the reward on a worker thread; the new point total comes back in
                        // the response and is applied in get_RewardGrant. Nothing is reported when
                        // the user is not logged in. It first waits for this ad's serial request
                        // from onAdReady, which may not have finished yet.
                        try {
                            serial_thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Uses the same postid and video type as the serial request, with cmd_type
                        // "reward_grant".
                        get_RewardGrant(BaseApplication.M_USER_INFO.getUseropenid(), BaseApplication.M_USER_INFO.getUsertype(), "reward_grant", adParams.getPositionId(), "激励视频");
                    }
                }).start();
            }

        }
    };

    //设置广告视频监听器
    private MediaListener mediaListener = new MediaListener() {
        @Override
        public void onVideoStart() {
            //广告视频开始播放
            Log.e(TAG, "onVideoStart");
        }

        @Override
        public void onVideoPause() {
            //广告视频暂停
            Log.e(TAG, "onVideoPause");
        }

        @Override
        public void onVideoPlay() {
            //广告视频继续播放
            Log.e(TAG, "onVideoPlay");
        }

        @Override
        public void onVideoError(VivoAdError error) {
            //广告视频播放错误
            Log.e(TAG, "onVideoError: " + error.toString());
            // Only the tip is shown; no retry or reload is attempted here.
            showTip("视频播放失败");
        }

        @Override
        public void onVideoCompletion() {
            //广告视频播放完成
            Log.e(TAG, "onVideoCompletion");
        }

        @Override
        public void onVideoCached() {
            //广告视频素材加载完成
            Log.e(TAG, "onVideoCached");
            // Loading alone does not display anything: the video is shown only once its media is
            // cached, completing the chain showRewardAd, loadrewardAd, loadAd, then this call.
            if (vivoRewardVideoAd != null) {
                //开始播放视频
                vivoRewardVideoAd.showAd(RewardAdsActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video);

        lv_rewardlist = (ListView) findViewById(R.id.lv_rewardlist);

        // 开屏容器
        mContainerView =(ViewGroup) this.findViewById(R.id.container_splash_ad_view);

        edt_rewardinfo=(EditText)findViewById(R.id.edt_rewardinfo);
        // Read before any points are appended, so this holds only the layout's own text.
        rewardinfo=edt_rewardinfo.getText().toString();
        // Points are shown only for a logged-in user with more than zero points; a total of 0
        // leaves the plain text.
        if ( (BaseApplication.M_USER_INFO.getUseropenid() != null) && ( BaseApplication.M_USER_INFO.getJifen() > 0) )
        {
            edt_rewardinfo.setText(rewardinfo+" 您的积分: "+ BaseApplication.M_USER_INFO.getJifen());
        }

        // The network request runs off the main thread because Android rejects network access on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The openid may be null for a guest; get_RewardVideos checks the login state
                // itself and sends placeholders in that case.
                get_RewardVideos(BaseApplication.M_USER_INFO.getUseropenid(),BaseApplication.M_USER_INFO.getUsertype());
            }
        }).start();

        //微信
        api = WXAPIFactory.createWXAPI(this,null);
        // The app must be registered before the api is used for login requests in wxlogin.
        api.registerApp(WXEntryActivity.WX_APP_ID);

        //QQ，tencent参数要改为你应用申请的APPID
        if(mTencent==null) {
            // The created instance is kept in the static field, so later activity instances reuse
            // it.
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }
    }

    //请求
    private  void get_RewardVideos(String openid,String usertype)
    {
        //获取HttpClient对象
        HttpClient httpClient = new DefaultHttpClient();
        //获取HttpPost对象
        HttpPost httpPost = new HttpPost(HTTPSERVER+"/RewardVideo");

        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        try {
            //创建参数队列
            BasicNameValuePair user_openid=null,user_type=null;
            // Decides by the global login state rather than by the openid argument; guests are
            // sent the fixed strings "no_login" and "no_type".
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                // Each value is turned into UTF-8 bytes, passed through Ende.encode, and then
                // form-url-encoded by UrlEncodedFormEntity.
                user_openid = new BasicNameValuePair("user_openid", Ende.encode(openid.getBytes("utf-8")));
                user_type = new BasicNameValuePair("user_type", Ende.encode(usertype.getBytes("utf-8")));
            }else
            {
                user_openid = new BasicNameValuePair("user_openid", Ende.encode("no_login".getBytes("utf-8")));
                user_type = new BasicNameValuePair("user_type", Ende.encode("no_type".getBytes("utf-8")));
            }
            BasicNameValuePair cmd_type=new BasicNameValuePair("cmd_type",Ende.encode("reward_list".getBytes("utf-8")));

            list.add(user_openid);
            list.add(user_type);
            list.add(cmd_type);

            HttpEntity entity = new UrlEncodedFormEntity(list,"utf-8");
            httpPost.setEntity(entity);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //设置超时
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);

        try {
            //执行请求获取响应，Get请求使用HttpClient.execute(httpRequest)
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // A status other than 200 is ignored and nothing is parsed.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String str="";
                str= EntityUtils.toString(httpResponse.getEntity(),"utf-8");
                try {
                    //解密
                    String deencrypt=new String(Ende.decode(str),"utf-8");
                    JSONObject json = new JSONObject(deencrypt);

                    // Only "0" acts on the data; "1", "2" and any other value fall through with no
                    // effect.
                    switch (json.getString("resp"))
                    {
                        case "0"://成功
                            //解析数据
                            int cnt = json.getInt("rewards_count");
                            JSONArray rewardlist = json.getJSONArray("rewardlist");

                            MyLog.Write("rewards_count: " + cnt + " " + rewardlist.toString());
                            // For example rewards_count 3 with an array of 2 entries returns here,
                            // so no list is built and the adapter is never set.
                            if (cnt != rewardlist.length()) {
                                MyLog.Write("获取数据总数不一致，请重新下载");
                                return;
                            }
                            //动态生成数组
                            JSONObject[] items = new JSONObject[cnt];
                            al_rewardlist=new ArrayList<Rewardinfo>();
                            //解析内容
                            for (int i = 0; i < cnt; i++) {
                                items[i] = (JSONObject) rewardlist.get(i);
                                // Only "reurl" is optional (optString gives "" when absent); a
                                // missing required field throws JSONException, which skips
                                // showRewardVideo_list while al_rewardlist keeps the entries
                                // parsed before it.
                                Rewardinfo temp_reward = new Rewardinfo(items[i].getString("postid"),items[i].getInt("jifen"),items[i].getString("desc"),items[i].optString("reurl"),items[i].getString("type"),items[i].getInt("order"));
                                al_rewardlist.add(temp_reward);
                            }

                            MyLog.Write(al_rewardlist.toString());
                            // An empty list leaves the ListView without an adapter.
                            if(al_rewardlist.size() >0) {
                                showRewardVideo_list();
                            }

                            break;
                        case "1"://解密错误
                            break;
                        case "2"://解码错误
                            break;
                        default:
                            break;
                    }//switch

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.Write("连接服务器异常.....");
        }
    }

    //请求
    private  String get_RewardSerial(String openid,String usertype,String cmdtype,String postid,String videotype)
    {
        //流水号
        String grantserial="";

        //获取HttpClient对象
        HttpClient httpClient = new DefaultHttpClient();
        //获取HttpPost对象
        HttpPost httpPost = new HttpPost(HTTPSERVER+"/RewardVideo");

        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        try {
            //创建参数队列
            BasicNameValuePair user_openid=null,user_type=null;
            // Same guest handling as get_RewardVideos: placeholders replace the user fields when
            // nobody is logged in.
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                user_openid = new BasicNameValuePair("user_openid", Ende.encode(openid.getBytes("utf-8")));
                user_type = new BasicNameValuePair("user_type", Ende.encode(usertype.getBytes("utf-8")));
            }else
            {
                user_openid = new BasicNameValuePair("user_openid", Ende.encode("no_login".getBytes("utf-8")));
                user_type = new BasicNameValuePair("user_type", Ende.encode("no_type".getBytes("utf-8")));
            }
            BasicNameValuePair cmd_type=new BasicNameValuePair("cmd_type",Ende.encode(cmdtype.getBytes("utf-8")));
            // The position id and video type identify which ad the serial is issued for.
            BasicNameValuePair reward_postid=new BasicNameValuePair("postid",Ende.encode(postid.getBytes("utf-8")));
            BasicNameValuePair video_type=new BasicNameValuePair("video_type",Ende.encode(videotype.getBytes("utf-8")));

            list.add(user_openid);
            list.add(user_type);
            list.add(cmd_type);
            list.add(reward_postid);
            list.add(video_type);

            HttpEntity entity = new UrlEncodedFormEntity(list,"utf-8");
            httpPost.setEntity(entity);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //设置超时
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);

        try {
            //执行请求获取响应，Get请求使用HttpClient.execute(httpRequest)
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String str="";
                str= EntityUtils.toString(httpResponse.getEntity(),"utf-8");
                try {
                    //解密
                    String deencrypt=new String(Ende.decode(str),"utf-8");

                    JSONObject json = new JSONObject(deencrypt);
                    switch (json.getString("resp"))
                    {
                        case "0"://成功
                            grantserial = json.getString("grantserial");
                            break;
                        case "1"://解密错误
                            break;
                        case "2"://解码错误
                            break;
                        default:
                            break;
                    }//switch

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.Write("连接服务器异常.....");
        }
        // Callers get "" rather than null on every failure path.
        return grantserial;
    }

    /**
     * Reports a watched rewarded video with the serial from onAdReady; on a "0" response it stores
     * the server's new point total and updates the screen.
     */
    private void get_RewardGrant(String openid,String usertype,String cmdtype,String postid,String videotype)
    {

        //获取HttpClient对象
        HttpClient httpClient = new DefaultHttpClient();
        //获取HttpPost对象
        HttpPost httpPost = new HttpPost(HTTPSERVER+"/RewardVideo");

        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        try {
            //创建参数队列
            BasicNameValuePair user_openid=null,user_type=null,grant_serial=null;
            BasicNameValuePair reward_postid=new BasicNameValuePair("postid",Ende.encode(postid.getBytes("utf-8")));
            BasicNameValuePair video_type=new BasicNameValuePair("video_type",Ende.encode(videotype.getBytes("utf-8")));
            BasicNameValuePair cmd_type=new BasicNameValuePair("cmd_type",Ende.encode(cmdtype.getBytes("utf-8")));
            // Guests send "no_serial" in place of a serial, so the request always has the same six
            // fields.
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                user_openid = new BasicNameValuePair("user_openid", Ende.encode(openid.getBytes("utf-8")));
                user_type = new BasicNameValuePair("user_type", Ende.encode(usertype.getBytes("utf-8")));
                // Sends the serial that the onAdReady request stored in the field, not a value
                // passed in. onRewardVerify waits for that request to finish before calling this.
                grant_serial = new BasicNameValuePair("grant_serial", Ende.encode(this.grant_serial.getBytes("utf-8")));


            }else
            {
                user_openid = new BasicNameValuePair("user_openid", Ende.encode("no_login".getBytes("utf-8")));
                user_type = new BasicNameValuePair("user_type", Ende.encode("no_type".getBytes("utf-8")));
                grant_serial = new BasicNameValuePair("grant_serial", Ende.encode("no_serial".getBytes("utf-8")));
            }

            list.add(user_openid);
            list.add(user_type);
            list.add(cmd_type);
            list.add(reward_postid);
            list.add(video_type);
            list.add(grant_serial);

            HttpEntity entity = new UrlEncodedFormEntity(list,"utf-8");
            httpPost.setEntity(entity);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //设置超时
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);

        try {
            //执行请求获取响应，Get请求使用HttpClient.execute(httpRequest)
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String str="";
                str= EntityUtils.toString(httpResponse.getEntity(),"utf-8");
                try {
                    //解密
                    String deencrypt=new String(Ende.decode(str),"utf-8");

                    JSONObject json = new JSONObject(deencrypt);
                    switch (json.getString("resp"))
                    {
                        case "0"://成功
                            // The server returns the full new total, which replaces the local
                            // value instead of being added to it.
                            final int newjifen = json.getInt("newjifen");//新的积分
                            final String msg = json.getString("msg");//提示信息

                            BaseApplication.M_USER_INFO.setJifen(newjifen);
                            // This method runs on a worker thread, so the toast and the text
                            // change are posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showTip(msg);
                                    // Rebuilt from the saved prefix, so the display always shows
                                    // exactly one current total.
                                    edt_rewardinfo.setText(rewardinfo+" 您的积分: "+ BaseApplication.M_USER_INFO.getJifen());
                                }
                            });

                            break;
                        case "1"://解密错误
                            break;
                        case "2"://解码错误
                            break;
                        // An incorrect grant code is reported as "3" and, like the other error
                        // codes, produces no message.
                        case "3"://验证授权码不正确
                            break;
                        default:
                            break;
                    }//switch

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.Write("连接服务器异常.....");
        }
    }

    /**
     * Creates a new adapter over al_rewardlist on the UI thread, since it is called from the
     * worker thread in get_RewardVideos.
     */
    private void showRewardVideo_list() {
        MyLog.Write(TAG,"初始化激励视频列表");
        runOnUiThread(new Runnable() {
            public void run() {
                m_datasetadpter = new platelistadapter();
                lv_rewardlist.setAdapter(m_datasetadpter);
                m_datasetadpter.notifyDataSetChanged();
            }
        });

    }

    //初始化激励视频
    protected void initrewardAdParams(String postid) {
        AdParams.Builder builder = new AdParams.Builder(postid);
        builder.setFetchTimeout(5000);
        builder.setAppTitle("时光邮局");
        builder.setAppDesc("给10年后的自己写封信");
        adParams = builder.build();
    }
    //激励广告准备好后，可以通过 UnifiedVivoRewardVideoAd 的 showAd(Activity activity) 播放广告
    protected void loadrewardAd() {
        //实例化 UnifiedVivoRewardVideoAd 广告位置ID 和 广告监听器
        vivoRewardVideoAd = new UnifiedVivoRewardVideoAd(this, adParams, rewardVideoAdListener);
        //设置视频监听器
        vivoRewardVideoAd.setMediaListener(mediaListener);
        //广告预加载
        vivoRewardVideoAd.loadAd();
    }
    //显示激励广告
    private void showRewardAd(String postid)
    {
        MyLog.Write(TAG,"播放激励视频postid："+postid);
        initrewardAdParams(postid);
        isLoadAndShow = true;
        loadrewardAd();
    }

    //选择登录方式
    private void selectlogintype() {
        // 记载view
        AlertDialog.Builder builder1 = new AlertDialog.Builder(RewardAdsActivity.this);
        final View dialog_view = getLayoutInflater().inflate(R.layout.dialog_selectlogintype,null);

        ImageView img_qq=(ImageView) dialog_view.findViewById(R.id.img_qq);
        ImageView img_phone=(ImageView) dialog_view.findViewById(R.id.img_phone);
        ImageView img_wx=(ImageView) dialog_view.findViewById(R.id.img_wx);
        builder1.setView(dialog_view);
        // 显示
        final AlertDialog dialog = builder1.show();

        img_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Without SSO support a toast is shown and no login activity is started.
                if (!mTencent.isSupportSSOLogin(RewardAdsActivity.this)) {
                    Toast.makeText(RewardAdsActivity.this, "不支持QQ", Toast.LENGTH_SHORT).show();
                    return;
                }
                qqlogin();
            }
        });

        img_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // WeChat login is attempted only when the WeChat app is installed on the device.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(RewardAdsActivity.this, "不支持微信", Toast.LENGTH_LONG).show();
                } else {
                    wxlogin();
                }
            }
        });
    }

    //qq登录
    private void qqlogin()
    {
        Intent intent = new Intent();
        intent.setClass(RewardAdsActivity.this, com.tencent.qqsdk.QQEntryActivity.class);
        startActivity(intent);
    }

    //微信登录
    private void wxlogin()
    {
        SendAuth.Req req = new SendAuth.Req();
        //output : code
        req.scope = "snsapi_userinfo";
        req.state = "shiguangyouju_weixin_login";
        api.sendReq(req);
    }

    //此界面从登录框返回时，界面重新加载
    @Override
    protected void onResume() {
        // Runs again after returning from a login screen, so the text and list rows pick up the
        // new login state.
        super.onResume();
        MyLog.Write(TAG+" onResume..........");
        if ( BaseApplication.M_USER_INFO.getUseropenid() != null)//用户已经登录
        {
            // As in onCreate, nothing is appended while the total is 0 or less.
            if ( BaseApplication.M_USER_INFO.getJifen() > 0)//积分大于0
                edt_rewardinfo.setText(rewardinfo+" 您的光年: "+ BaseApplication.M_USER_INFO.getJifen());
        }

        // The adapter exists only after a list was shown; notifying it re-renders rows whose text
        // depends on login state.
        if(m_datasetadpter != null)
        {
            m_datasetadpter.notifyDataSetChanged();
        }
    }

    /**
     * Renders one row per Rewardinfo in al_rewardlist, each with a description and a play image
     * whose taps are handled per row.
     */
    private class platelistadapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Safe to call only once al_rewardlist is set, which holds because the adapter is
            // created after the list is built.
            return al_rewardlist.size();
        }

        @Override
        public Object getItem(int i) {
            MyLog.Write(al_rewardlist.get(i).getPostId());
            // Returns the row's postid for an index in range and null otherwise.
            if ( (i < getCount() ) && ( i >=0) )
                return al_rewardlist.get(i).getPostId();

            return null;
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0.
            return 0;
        }

        @Override
        public android.view.View getView(int position, android.view.View view, android.view.ViewGroup viewGroup) {
            // The entry for this position supplies the text and the tags set below.
            final Rewardinfo rewardinfo=al_rewardlist.get(position);
            ViewHolder viewHolder;
            viewHolder=new RewardAdsActivity.platelistadapter.ViewHolder();
            // A fresh row is inflated on each call.
            view=getLayoutInflater().inflate(R.layout.list_rewardvideo,viewGroup,false);
            viewHolder.tv_rewarddesc=(TextView)view.findViewById(R.id.tv_rewarddesc);
            viewHolder.img_playreward=(ImageView)view.findViewById(R.id.img_playreward);
            viewHolder.tv_rewarddesc.setTag(rewardinfo.getPostId());

            // Logged-in users see the point value for the entry; guests see an invitation to log
            // in.
            if (BaseApplication.M_USER_INFO.getUseropenid() != null)
                viewHolder.tv_rewarddesc.setText("观看 "+rewardinfo.getType()+"\n"+rewardinfo.getDesc()+rewardinfo.getJifen()+"光年");
            else
                viewHolder.tv_rewarddesc.setText("观看 "+rewardinfo.getType()+"\n点击登录后可额外获得光年");
            viewHolder.tv_rewarddesc.setTextColor(0xff13b5e2);
            // The postid and type are stored under two tag keys on the play image, so the click
            // handler reads them from the tapped view.
            viewHolder.img_playreward.setTag(R.id.tag_rewardpostid,rewardinfo.getPostId());
            viewHolder.img_playreward.setTag(R.id.tag_rewardtype,rewardinfo.getType());

            //描述
            viewHolder.tv_rewarddesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLog.Write(TAG,"激励视频类型："+((TextView)v).getText()+" postid"+v.getTag());

                    // Tapping the description does nothing for a logged-in user; for a guest it
                    // opens the login choice dialog.
                    if(BaseApplication.M_USER_INFO.getUseropenid() == null)
                    {
                        selectlogintype();//未登录则直接登录
                    }
                }
            });
            //播放按钮
            viewHolder.img_playreward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLog.Write(TAG,"type= "+v.getTag(R.id.tag_rewardtype)+" postid= "+v.getTag(R.id.tag_rewardpostid));

                    // The type string picks the action: "激励视频" plays a rewarded video in this
                    // activity, "开屏广告" opens the splash activity with the postid as an extra, and
                    // any other type is ignored.
                    switch ((String)v.getTag(R.id.tag_rewardtype))//判断类型
                    {
                        case "激励视频"://激励视频
                            showRewardAd((String)v.getTag(R.id.tag_rewardpostid));
                            break;
                        case "开屏广告"://开屏广告
                            Intent intent = new Intent(RewardAdsActivity.this, UnifiedSplashPortraitActivity.class);
                            intent.putExtra("postid",(String)v.getTag(R.id.tag_rewardpostid));
                            RewardAdsActivity.this.startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });
            return view;
        }

        /**
         * Holds the two views that getView fills for a row.
         */
        class ViewHolder
        {
            public TextView tv_rewarddesc;
            public ImageView img_playreward;
        }
    }

    /**
     * Shows a short toast; callers on worker threads post to the UI thread first, as
     * get_RewardGrant does.
     */
    private void showTip(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
