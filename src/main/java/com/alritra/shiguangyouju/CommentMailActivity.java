/*
 * Shows a mail's comment page in a WebView. The page address is the commentUrl extra with the
 * user's openid, user type, mail id and ticket appended as query parameters. A user who is not
 * signed in gets a WeChat SDK authorization request with scope snsapi_userinfo, and the activity
 * closes. A progress bar follows page loading.
 */
package com.alritra.shiguangyouju;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alritra.shiguangyouju.util.MyLog;
import com.alritra.shiguangyouju.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class CommentMailActivity extends AppCompatActivity {
    private IWXAPI api;
    private ProgressBar bar;

    private WebView  webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_mail);

        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        // The app must be registered before wxlogin's sendReq, so this runs ahead of the login
        // check.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(WXEntryActivity.WX_APP_ID);

        if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
            wxlogin();
            finish();
            return;
        }

        Intent calling_intent = getIntent();
        if (calling_intent != null) {
            // mailid falls back to 10000 when the intent carries no such extra.
            String url = getIntent().getStringExtra("commentUrl")
                    + "?user_openid="
                    + BaseApplication.M_USER_INFO.getUseropenid()
                    + "&user_type="
                    + BaseApplication.M_USER_INFO.getUsertype()
                    + "&mailid="
                    + getIntent().getIntExtra("mailid", 10000);
            // 票据不写入日志
            MyLog.Write(url);
            // The ticket is appended only after the address has been logged.
            url = url
                    + "&ticket="
                    + getIntent().getStringExtra("ticket");

            init_webview(url);
        }
    }

    private void init_webview(String url) {
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript and DOM storage are turned on for the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again and sets its progress,
                // so a follow-up navigation brings it back.
                if(newProgress == 100){
                    bar.setVisibility(View.INVISIBLE);
                }else{
                    if(View.INVISIBLE == bar.getVisibility()){
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);//设置加载进度
                }
                super.onProgressChanged(view, newProgress);

            }

        });
        webView.loadUrl(url);
    }

    private void wxlogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "shiguangyouju_weixin_login";
        api.sendReq(req);
    }
}
