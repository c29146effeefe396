package com.alritra.shiguangyouju;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.util.MyLog;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAd;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAdListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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
import org.json.JSONException;
import org.json.JSONObject;

public class UnifiedSplashPortraitActivity extends BaseActivity {
    protected static final String TAG = "SplashLandscapeActivity";
    private UnifiedVivoSplashAd splashAd;
    private AdParams adParams;
    private ViewGroup mContainerView;
    private View adView;
    private boolean isShow;
    private String grant_serial;
    private Thread serial_thread;
    private static final String HTTPSERVER =  "https://api.mailservice.example/FutureMail";
    private static final boolean ISDEBUG = false;
    private String postid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // postid must be read before initAdParams runs, because initPortraitParams builds the
        // AdParams from it.
        Intent intent=getIntent();
        if(intent!=null)
        {
            postid=intent.getStringExtra("postid");
        }
        Log.e(TAG, postid);
        super.onCreate(savedInstanceState);
        initView();
        initAdParams();
        loadAd();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_splash_new;
    }

    @Override
    protected void initAdParams() {
        initPortraitParams();
    }

    protected void initView() {
        Button loadAdBtn = (Button)findViewById(R.id.btn_load);
        Button showAdBtn = (Button)findViewById(R.id.btn_show);
        if (loadAdBtn != null) {
            loadAdBtn.setOnClickListener(this);
        }
        if (showAdBtn != null) {
            showAdBtn.setOnClickListener(this);
        }
        mContainerView = (ViewGroup)findViewById(R.id.container_splash_ad_view);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_load:
            {
                break;
            }
            case R.id.btn_show:
            {

                break;
            }
        }
    }

    @Override
    protected void loadAd() {
        // Releases any previous ad before replacing it, so only one instance reports to the
        // listener.
        if (splashAd != null) {
            splashAd.destroy();
        }
        splashAd = new UnifiedVivoSplashAd(this, unifiedVivoSplashAdListener, adParams);
        splashAd.loadAd();
    }

    private UnifiedVivoSplashAdListener unifiedVivoSplashAdListener = new UnifiedVivoSplashAdListener() {
        @Override
        public void onAdShow() {
            isShow = true;
            Log.d(TAG, "onAdShow");
        }

        @Override
        public void onAdFailed(@NonNull VivoAdError vivoAdError) {
            Log.d(TAG, "onAdFailed");
        }

        @Override
        public void onAdReady(@NonNull View view) {
            Log.d(TAG, "onAdReady");
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                serial_thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a worker thread because the HTTP call blocks. The result lands
                        // in grant_serial, which onAdSkip later sends with the grant request. The
                        // ad position ID is passed in as the "postid" field.
                        grant_serial = get_RewardSerial(BaseApplication.M_USER_INFO.getUseropenid(), BaseApplication.M_USER_INFO.getUsertype(), "reward_serial", adParams.getPositionId(), "开屏视频");
                    }
                });
                serial_thread.start();
            }
            // showAd does nothing until adView is set, so this assignment must come first.
            adView = view;
            showAd();
        }

        @Override
        public void onAdClick() {
            Log.d(TAG, "onAdClick");
        }

        // Removes the ad view, re-enables back navigation, then asks the server to grant the
        // reward for this view.
        @Override
        public void onAdSkip() {
            Log.d(TAG, "onAdSkip");
            removeAdView();
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Waits for the serial thread from onAdReady, as the skip can come first.
                        // get_RewardSerial stores an empty string there when the server returned
                        // no serial.
                        try {
                            serial_thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        get_RewardGrant(BaseApplication.M_USER_INFO.getUseropenid(), BaseApplication.M_USER_INFO.getUsertype(), "reward_grant", adParams.getPositionId(), "开屏视频", grant_serial);
                    }
                }).start();
            }
        }

        @Override
        public void onAdTimeOver() {
            Log.d(TAG, "onAdTimeOver");
            removeAdView();
        }
    };

    /**
     * 展示广告
     */
    @Override
    protected void showAd() {
        if (adView != null) {
            mContainerView.setVisibility(View.VISIBLE);
            // Clears earlier children so the container holds only the current ad.
            mContainerView.removeAllViews();
            mContainerView.addView(adView);
        }
    }

    /**
     * Takes the ad view off the screen and lets back through again, once the ad is skipped or over.
     */
    private void removeAdView() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            mContainerView.removeView(adView);
            mContainerView.setVisibility(View.GONE);
            adView = null;
        }
        isShow = false;
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed while the ad is on screen. isShow is set in onAdShow and
        // cleared in onAdSkip and onAdTimeOver.
        if (!isShow) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // splashAd is null if loadAd never ran.
        if (splashAd != null) {
            splashAd.destroy();
        }
    }

    private void initPortraitParams() {
        AdParams.Builder builder = new AdParams.Builder(postid);
        // 设置开屏超时时间 单位ms
        builder.setFetchTimeout(5000);

        // 设置Logo标题
        builder.setAppTitle("时光邮局");
        // 设置Logo描述信息
        builder.setAppDesc("给10年后的自己写封信");

        // 设置横竖屏方向（竖屏）
        builder.setSplashOrientation(1);

        // adParams must exist before loadAd, which passes it to the ad constructor.
        adParams = builder.build();
    }

    /**
     * Request a reward serial number from the server
     *
     * @return The grant serial, or an empty string if none was received
     */
    private String get_RewardSerial(String user_openid, String user_type, final String cmd_type, String postid, String video_type) {
        final HttpClient httpClient = new DefaultHttpClient();
        String grantSerial = "";
        // Create RequestDatas
        final HttpPost httpPost = new HttpPost(HTTPSERVER + "/RewardVideo");
        List<NameValuePair> params = new ArrayList<>();
        try {
            // before connect to server
            NameValuePair user_openidDate = null;
            NameValuePair user_typeDate = null;
            // Branches on the current global login, not on the user_openid argument. Without a
            // login, fixed placeholder values are sent instead.
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                user_openidDate = new BasicNameValuePair("user_openid", Ende.encode(user_openid.getBytes("utf-8")));
                user_typeDate = new BasicNameValuePair("user_type", Ende.encode(user_type.getBytes("utf-8")));
            } else {
                user_openidDate = new BasicNameValuePair("user_openid", Ende.encode("no_login".getBytes("utf-8")));
                user_typeDate = new BasicNameValuePair("user_type", Ende.encode("no_type".getBytes("utf-8")));
            }
            NameValuePair cmd_typeDate = new BasicNameValuePair("cmd_type", Ende.encode(cmd_type.getBytes("utf-8")));
            NameValuePair postidDate = new BasicNameValuePair("postid", Ende.encode(postid.getBytes("utf-8")));
            NameValuePair viedo_typeDate =
                    new BasicNameValuePair("video_type", Ende.encode(video_type.getBytes("utf-8")));
            params.add(user_openidDate);
            params.add(user_typeDate);
            params.add(cmd_typeDate);
            params.add(postidDate);
            params.add(viedo_typeDate);
            final UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(params, "utf-8");
            httpPost.setEntity(urlEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Set connect timeout
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        // After connect to server
        try {
            final HttpResponse httpResponse = httpClient.execute(httpPost);
            // Any status other than 200 leaves the returned serial empty.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final HttpEntity entity = httpResponse.getEntity();
                // The body is Ende-encoded text. It is decoded to UTF-8 bytes before JSON parsing,
                // mirroring how every request field is Ende-encoded before form encoding.
                final String response = EntityUtils.toString(entity, "utf-8");
                JSONObject jsonObject =
                        new JSONObject(new String(Ende.decode(response), "utf-8"));
                try {
                    // Only resp "0" carries a serial. Every other code leaves the result empty.
                    switch (jsonObject.getString("resp")) {
                        case "0":
                            grantSerial = jsonObject.getString("grantserial");
                            break;
                        case "1":
                            break;
                        case "2":
                            break;
                        default:
                            break;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (final ClientProtocolException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
            MyLog.Write("连接服务器异常.....");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Empty when encoding, the network, the status code or the JSON failed, or when the server
        // declined.
        return grantSerial;
    }

    /**
     * Blocking call, so it is only started from a worker thread. Same fields as the serial request
     * plus grant_serial. On resp "0" it updates the points total and shows the server message.
     */
    private void get_RewardGrant(String user_openid, String user_type, final String cmd_type, String postid, String video_type, String grantserial) {
        final HttpClient httpClient = new DefaultHttpClient();
        // Create RequestDatas
        final HttpPost httpPost = new HttpPost(HTTPSERVER + "/RewardVideo");
        List<NameValuePair> params = new ArrayList<>();
        try {
            final NameValuePair postidDate = new BasicNameValuePair("postid", Ende.encode(postid.getBytes("utf-8")));
            final NameValuePair viedo_typeDate =
                    new BasicNameValuePair("video_type", Ende.encode(video_type.getBytes("utf-8")));
            NameValuePair cmd_typeDate = new BasicNameValuePair("cmd_type", Ende.encode(cmd_type.getBytes("utf-8")));
            NameValuePair user_openidDate = null;
            NameValuePair user_typeDate = null;
            NameValuePair serialnumber = null;
            // before connect to server
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                user_openidDate = new BasicNameValuePair("user_openid", Ende.encode(user_openid.getBytes("utf-8")));
                user_typeDate = new BasicNameValuePair("user_type", Ende.encode(user_type.getBytes("utf-8")));
                serialnumber =
                        new BasicNameValuePair("grant_serial", Ende.encode(grantserial.getBytes("utf-8")));
            } else {
                user_openidDate = new BasicNameValuePair("user_openid", Ende.encode("no_login".getBytes("utf-8")));
                user_typeDate = new BasicNameValuePair("user_type", Ende.encode("no_type".getBytes("utf-8")));
                // Without a login the placeholder "no_serial" is sent regardless of the
                // grantserial argument.
                serialnumber =
                        new BasicNameValuePair("grant_serial", Ende.encode("no_serial".getBytes("utf-8")));
            }
            params.add(user_openidDate);
            params.add(user_typeDate);
            params.add(cmd_typeDate);
            params.add(postidDate);
            params.add(viedo_typeDate);
            params.add(serialnumber);
            final UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(params, "utf-8");
            httpPost.setEntity(urlEntity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Set connect timeout
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        // After connect to server
        try {
            final HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final HttpEntity entity = httpResponse.getEntity();
                final String response = EntityUtils.toString(entity, "utf-8");
                JSONObject jsonObject =
                        new JSONObject(new String(Ende.decode(response), "utf-8"));
                try {
                    switch (jsonObject.getString("resp")) {
                        case "0":
                            int newjifen = jsonObject.getInt("newjifen");
                            final String msg = jsonObject.getString("msg");
                            // Written from this worker thread. Only the tip is moved to the UI
                            // thread.
                            BaseApplication.M_USER_INFO.setJifen(newjifen);
                            // showTip touches views, so it is posted to the UI thread. msg is
                            // final so the Runnable can capture it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showTip(msg);
                                }
                            });
                            break;
                        case "1":
                            break;
                        case "2":
                            break;
                        case "3":
                            break;
                        default:
                            break;
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (final ClientProtocolException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
            MyLog.Write("连接服务器异常.....");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
