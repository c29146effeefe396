/*
 * Shows the text of one public mail to a user signed in through WeChat, and lets that user like or
 * comment on it. Each server action takes two posts, each made on a new background thread: a
 * get_*Ticket method asks the ticket endpoint for a ticket for the action, and on a "0" reply
 * hands that ticket to the matching do_* method or screen. Reading starts by itself in onCreate,
 * while liking and commenting start from button clicks. View changes made from those threads go
 * through runOnUiThread.
 */
package com.alritra.shiguangyouju;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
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

import java.io.IOException;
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

/**
 * The selected mail arrives as the Serializable Intent extra "pbmailentity" and is read again when
 * the comment screen is opened. A successful read also marks that mail as read in the static list
 * held by PublicMailActivity.
 */
public class ShowMailContentActivity extends AppCompatActivity {
    /**
     * Shows the mail body, and also any server message passed to do_inUIthread; it is looked up
     * only when the Intent is present.
     */
    TextView    tv_showmailcontent;
    /**
     * Like button; it is disabled as soon as it is clicked and enabled again only on failure paths
     * or when the server reports the mail as not yet liked.
     */
    Button      imgbtn_likemail;
    /**
     * Comment button; do_readmail enables it once the mail text has loaded.
     */
    Button      imgbtn_commentmail;
    /**
     * Image that flies up after a like succeeds; do_animatetion shows it while the animation runs
     * and hides it at the end.
     */
    ImageView   img_like_add;
    /**
     * WeChat API handle; it must be registered with the app id before wxlogin can send its
     * request.
     */
    private IWXAPI api;

    /**
     * Order matters here: the WeChat API is registered first, then the login check may end the
     * screen, and only after that are the listeners attached and the read thread started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_mail_content);

        // These two buttons and the image are looked up before the login check, but the text view
        // is looked up later, inside the Intent branch.
        imgbtn_likemail = (Button)findViewById(R.id.imgbtn_likemail);
        imgbtn_commentmail = (Button)findViewById(R.id.imgbtn_commentmail);
        img_like_add = (ImageView)findViewById(R.id.img_like_add);

        /*
        -------------------准备好openapi
         */
        api = WXAPIFactory.createWXAPI(this, null);
        // The handle is created with a null app id and then registered with WX_APP_ID, so any
        // later sendReq goes out under that id.
        api.registerApp(WXEntryActivity.WX_APP_ID);

        // A missing WeChat openid starts the login and closes this screen without going on.
        if (BaseApplication.M_USER_INFO.getUseropenid()==null){ //还没有微信登录
            // The login request is sent first, and the screen is then closed right away, so no
            // listeners or threads are set up for a user without an openid.
            wxlogin();
            finish();
            return;
        }

        //读取pbmailentity
        if (getIntent()!=null){
            // The mail is kept in a final local so the click and read threads below can use its
            // id.
            final PublicMailEntity pbmailentity = (PublicMailEntity)getIntent().getSerializableExtra("pbmailentity");
            MyLog.Write("mailid= "+pbmailentity.getMailid());
            tv_showmailcontent = (TextView)findViewById(R.id.tv_showmailcontent);

            //为点赞按钮注册事件 点赞本邮件
            imgbtn_likemail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击本按钮后,先立即使其无效 即不能再对同一封邮件点赞了!
                    imgbtn_likemail.setEnabled(false);

                    // The network calls block, so each click gets its own thread; disabling the
                    // button first means a second tap cannot start a second like request.
                    Thread likemailThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            get_LikeMailTicket(BaseApplication.M_USER_INFO.getUseropenid(),
                                    BaseApplication.M_USER_INFO.getUsertype(),
                                    pbmailentity.getMailid());
                        }
                    });

                    // The thread ends after get_LikeMailTicket returns; do_likemail then runs on
                    // this same thread when a ticket is granted.
                    likemailThread.start();
                }
            });

            //为点评按钮注册事件 点击本按钮后将启动评论邮件activity
            imgbtn_commentmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button is not disabled here, so each tap starts its own ticket request.
                    MyLog.Write("点击了评论邮件");
                    //取得评论ticket后启动commentmail_activity
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // On a "0" reply this thread itself starts CommentMailActivity; other
                            // codes only show a toast.
                            get_CommentMailTicket(BaseApplication.M_USER_INFO.getUseropenid(),
                                    BaseApplication.M_USER_INFO.getUsertype(),
                                    pbmailentity.getMailid());
                        }
                    }).start();
                }
            });

            /*
             启动readmail 线程
             设置tv_mailcontent的内容
             设置点赞按钮的背景
             设置评论按钮的背景
              */
            Thread readmailThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    get_ReadMailTicket(BaseApplication.M_USER_INFO.getUseropenid(),
                            BaseApplication.M_USER_INFO.getUsertype(),
                            pbmailentity.getMailid());
                }
            });
            // Loading starts straight away: the thread gets a read ticket, then fetches the mail,
            // then fills in the text and button states on the UI thread.
            readmailThread.start();
        }
    }

    /*
    ========================让点赞图片飞起来
     */
    private void do_animatetion(){
        // Passing true makes all three child animations share the set's interpolator. They run
        // together, so the image rises 200 px while growing from 0 to twice its size, and fades
        // from full to none over 2000 ms.
        AnimationSet animationSet = new AnimationSet(true);
        // The only movement is along y, from 0 to -200 px, which moves the image upward.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, -200f);
        translateAnimation.setDuration(1500);
        // The scale runs from 0 to 2 on both axes, pivoting on the image's own centre (0.5, 0.5
        // relative to self), so the image grows outward from its middle.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0f, 2f,
                0f, 2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1500);

        // The fade lasts 2000 ms, longer than the 1500 ms move and scale, so for the last 500 ms
        // the image stays at its final place and size while it finishes fading.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(2000);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        img_like_add.startAnimation(animationSet);

        // The listener makes the image visible only while the set runs and sets it back to
        // INVISIBLE when the set ends.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                MyLog.Write("动画开始");
                img_like_add.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MyLog.Write("动画结束");
                img_like_add.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /*
        点赞本封信
     */
    private void do_likemail(String user_openid,
                             String user_type,
                             int mailid,
                             String mailticket) {
        // This is the second step of a like. It sends the ticket from get_LikeMailTicket along
        // with version "v5", the user's identity, the action name "likemail" and the mail id, each
        // encoded as UTF-8 bytes through Ende.encode.
        HttpClient httpClient = new DefaultHttpClient();
        // Only the connect timeout is set, at 4000 ms; how long the reply may take to read is left
        // to the client's default.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        HttpPost httpPost = new HttpPost("https://mail-service.example/FutureMail/FutureMail_LikeMail");
        List<NameValuePair> pairs = new ArrayList<>();
        try {
            NameValuePair version_pair = new BasicNameValuePair("version", Ende.encode("v5".getBytes("utf-8")));
            NameValuePair user_openid_pair = new BasicNameValuePair("user_openid", Ende.encode(user_openid.getBytes("utf-8")));
            NameValuePair user_type_pair = new BasicNameValuePair("user_type", Ende.encode(user_type.getBytes("utf-8")));
            NameValuePair mailticket_pair = new BasicNameValuePair("ticket", Ende.encode(mailticket.getBytes("utf-8")));
            NameValuePair action_name_pair = new BasicNameValuePair("action_name", Ende.encode("likemail".getBytes("utf-8")));
            NameValuePair mailid_pair = new BasicNameValuePair("mailid", Ende.encode(String.valueOf(mailid).getBytes("utf-8")));
            pairs.add(version_pair);
            pairs.add(user_openid_pair);
            pairs.add(user_type_pair);
            pairs.add(mailticket_pair);
            pairs.add(action_name_pair);
            pairs.add(mailid_pair);
            // The encoded values are then form-encoded as UTF-8, so each field goes through two
            // layers of encoding.
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
            HttpResponse response = httpClient.execute(httpPost);
            // A non-200 status skips everything below with no message and no change to the button.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                //1.http response ok ...这个时候并不代表resp是0
                HttpEntity httpEntity = response.getEntity();
                String strresponse = EntityUtils.toString(httpEntity, "utf-8");
                // The reply body is itself encoded; it is decoded back to bytes and read as UTF-8
                // JSON before any field is checked.
                byte[] plainresponse = Ende.decode(strresponse);
                JSONObject jsonObject = new JSONObject(new String(plainresponse, "utf-8"));
                // This inner catch handles a missing or mistyped "resp" field, while the outer
                // catch handles a body that is not JSON at all; both enable the button again so
                // the user can try once more.
                try {
                    if (jsonObject.has("resp")) {
                        String strresp = jsonObject.getString("resp");
                        // Only "0" counts as a like. For example, "resp":"0" swaps in the filled
                        // heart icon, keeps the button disabled and starts the flying-heart
                        // animation on the UI thread.
                        if ("0".equals(strresp)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //更换成已经点过赞的图标
                                    imgbtn_likemail.setBackgroundResource(R.drawable.likemail_full_50px);
                                    //设置已经点击过赞了
                                    imgbtn_likemail.setEnabled(false);

                                    //执行赞动画
                                    do_animatetion();
                                }
                            });
                        } else {
                            //未知的系统错误
                            do_inUIthread("系统错误",Toast.LENGTH_SHORT);
                            // Any other code writes an error message into the text view and lets
                            // the user tap like again.
                            setImgbtn_likemail(true);
                        }
                    }
                }catch (JSONException ex){
                    MyLog.Write("do_likemail 解包失败.....");
                    setImgbtn_likemail(true);
                    ex.printStackTrace();
                }
            }
        } catch (ClientProtocolException ex) {
            // Network and protocol failures also enable the button again, from the background
            // thread through setImgbtn_likemail.
            setImgbtn_likemail(true);
            ex.printStackTrace();
        } catch (IOException ex) {
            setImgbtn_likemail(true);
            ex.printStackTrace();
        } catch (JSONException ex){
            MyLog.Write("do_likemail 解包失败.....");
            setImgbtn_likemail(true);
            ex.printStackTrace();
        }
    }

    //从服务端取得邮件的信息
    private void do_readmail(String user_openid,
                             String user_type,
                             int mailid,
                             String mailticket){
        // This is the second step of a read. It posts the read ticket with version "v5", the user
        // fields, the action "readmail" and the mail id, all Ende-encoded and then sent as a UTF-8
        // form, the same way do_likemail does.
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        HttpPost httpPost = new HttpPost("https://mail-service.example/FutureMail/FutureMail_ReadMail");
        List<NameValuePair> pairs = new ArrayList<>();
        try {
            NameValuePair version_pair = new BasicNameValuePair("version", Ende.encode("v5".getBytes("utf-8")));
            NameValuePair user_openid_pair = new BasicNameValuePair("user_openid", Ende.encode(user_openid.getBytes("utf-8")));
            NameValuePair user_type_pair = new BasicNameValuePair("user_type", Ende.encode(user_type.getBytes("utf-8")));
            NameValuePair mailticket_pair = new BasicNameValuePair("ticket", Ende.encode(mailticket.getBytes("utf-8")));
            NameValuePair action_name_pair = new BasicNameValuePair("action_name", Ende.encode("readmail".getBytes("utf-8")));
            NameValuePair mailid_pair = new BasicNameValuePair("mailid", Ende.encode(String.valueOf(mailid).getBytes("utf-8")));
            pairs.add(version_pair);
            pairs.add(user_openid_pair);
            pairs.add(user_type_pair);
            pairs.add(mailticket_pair);
            pairs.add(action_name_pair);
            pairs.add(mailid_pair);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                //1.http response ok ...这个时候并不代表resp是0
                HttpEntity httpEntity = response.getEntity();
                String strresponse = EntityUtils.toString(httpEntity, "utf-8");
                byte[] plainresponse = Ende.decode(strresponse);
                JSONObject jsonObject = new JSONObject(new String(plainresponse, "utf-8"));
                try {
                    if (jsonObject.has("resp")) {
                        String strresp =jsonObject.getString("resp");
                        // Only "0" counts as success; any other code writes an error message into
                        // the text view and leaves both buttons as they are.
                        if ("0".equals(strresp)){
                            /*
                            首先更新已读邮件队列中的对应项
                             */
                            update_al_pbmails(mailid);

                            // Both "mailcontent" and "alreadylike" must be present; if either is
                            // missing, the JSONException goes to the inner catch and the screen is
                            // not updated, even though the mail has already been marked as read.
                            final String mailcontent = jsonObject.getString("mailcontent");
                            // Only the exact string "no" means the user has not liked the mail
                            // yet. For example, "alreadylike":"yes" gives needlike false, so the
                            // filled icon is shown and the like button is not enabled here.
                            final boolean needlike = "no".equals(jsonObject.getString("alreadylike"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The like button is enabled only in the not-yet-liked case,
                                    // which is what stops a second like from the same screen.
                                    if (needlike) {
                                        imgbtn_likemail.setEnabled(true);
                                    } else{
                                        imgbtn_likemail.setBackgroundResource(R.drawable.likemail_full_50px);
                                    }
                                    tv_showmailcontent.setText(mailcontent);
                                    imgbtn_commentmail.setEnabled(true);
                                }
                            });
                        }else{
                            do_inUIthread("系统错误",Toast.LENGTH_SHORT);
                        }
                    }
                }catch (JSONException ex){
                    // All failures in this method are only printed, so the screen keeps whatever
                    // text and button states it had before.
                    ex.printStackTrace();
                }
            }

        }catch (ClientProtocolException ex){
            ex.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }catch (JSONException ex1){
            ex1.printStackTrace();
        }
    }

    //取得评论邮件的ticket 成功后启动评论邮件activity
    private void get_CommentMailTicket(String user_openid, String user_type,int mailid){
        // This is the first step of a comment. Unlike the read and like ticket requests, the form
        // values here are sent without Ende.encode, and the reply is parsed as JSON directly,
        // without Ende.decode.
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        HttpPost httpPost = new HttpPost("https://mail-service.example/FutureMail/FutureMail_Action_Ticket");
        List<NameValuePair> pairs = new ArrayList<>();
        try {
            NameValuePair action_name_pair = new BasicNameValuePair("action_name","commenmail");
            NameValuePair user_openid_pair = new BasicNameValuePair("user_openid", user_openid);
            NameValuePair user_type_pair = new BasicNameValuePair("user_type",user_type);
            pairs.add(action_name_pair);
            pairs.add(user_openid_pair);
            pairs.add(user_type_pair);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs,"utf-8"));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                String str_response = EntityUtils.toString(entity, "utf-8");
                JSONObject jsonObject = new JSONObject(str_response);
                try {
                    if (jsonObject.has("resp")){
                        String strresp = jsonObject.getString("resp");
                        if ("0".equals(strresp)){
                            String strmailticket = jsonObject.getString("ticket");
                            Intent intent = new Intent(ShowMailContentActivity.this,CommentMailActivity.class);
                            // The mail id, the ticket and the mail's link, taken from the same
                            // "pbmailentity" extra as in onCreate, are passed to the comment
                            // screen as extras.
                            intent.putExtra("mailid", mailid);
                            intent.putExtra("ticket", strmailticket);
                            intent.putExtra("commentUrl", ((PublicMailEntity)getIntent().getSerializableExtra("pbmailentity")).getLink_url());
                            // On success this starts CommentMailActivity with the mail id, link and
                            // ticket, called from the thread that ran this method.
                            startActivity(intent);
                        }
                        else if ("3".equals(strresp)){
                            // Codes "3" and "9" show the same "too fast, try again in a minute"
                            // toast; any other non-zero code shows a generic system-error toast.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ShowMailContentActivity.this,"手速太快了，请一分钟后再试",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else if ("9".equals(strresp)){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ShowMailContentActivity.this,"手速太快了，请一分钟后再试",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ShowMailContentActivity.this,"系统错误",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }catch (JSONException ex){
                    // Nothing here enables or disables the comment button, so after a failure the
                    // user can simply tap again.
                    ex.printStackTrace();
                }
            }

        }catch (ClientProtocolException ex){
            ex.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }catch (JSONException ex2){
            ex2.printStackTrace();
        }
    }

    //读邮件之前需要取得 readmailticket
    private void get_ReadMailTicket(String user_openid, String user_type,int mailid){
        // This is the first step of reading a mail: it asks the ticket endpoint for a "readmail"
        // ticket, with the action and user fields Ende-encoded, and decodes the reply the same way
        // do_likemail does.
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        HttpPost httpPost = new HttpPost("https://mail-service.example/FutureMail/FutureMail_Action_Ticket");
        List<NameValuePair> pairs = new ArrayList<>();
        try {
            NameValuePair action_name_pair = new BasicNameValuePair("action_name", Ende.encode("readmail".getBytes("utf-8")));
            NameValuePair user_openid_pair = new BasicNameValuePair("user_openid", Ende.encode(user_openid.getBytes("utf-8")));
            NameValuePair user_type_pair = new BasicNameValuePair("user_type", Ende.encode(user_type.getBytes("utf-8")));
            pairs.add(action_name_pair);
            pairs.add(user_openid_pair);
            pairs.add(user_type_pair);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs,"utf-8"));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                String str_response = EntityUtils.toString(entity, "utf-8");
                // The body is decoded with Ende.decode and read as UTF-8 before parsing; a body
                // that is not JSON goes to the outer JSONException catch.
                JSONObject jsonObject = new JSONObject(new String(Ende.decode(str_response),"utf-8"));
                try {
                    if (jsonObject.has("resp")){
                        String strresp = jsonObject.getString("resp");
                        // "msg" is read before the code is checked, so a reply without "msg"
                        // throws into the inner catch even when "resp" is "0", and the mail is
                        // then never fetched.
                        String strmsg = jsonObject.getString("msg");
                        if ("0".equals(strresp)){
                            String strmailticket = jsonObject.getString("ticket");
                            // With a ticket in hand, do_readmail runs on this same background
                            // thread; it uses the user fields from BaseApplication again rather
                            // than this method's parameters.
                            do_readmail(BaseApplication.M_USER_INFO.getUseropenid(),
                                        BaseApplication.M_USER_INFO.getUsertype(),
                                        mailid,
                                        strmailticket);
                        }
                        else if ("2".equals(strresp)){
                            //给客户端提示.
                            do_inUIthread(strmsg,Toast.LENGTH_LONG);
                        }
                        else if ("3".equals(strresp)){
                            //给客户端提示.
                            do_inUIthread(strmsg,Toast.LENGTH_LONG);
                        }
                        else if ("5".equals(strresp)){
                            //给客户端提示.
                            do_inUIthread(strmsg,Toast.LENGTH_LONG);
                        }
                        else if ("9".equals(strresp)){
                            //给客户端提示.
                            do_inUIthread(strmsg,Toast.LENGTH_LONG);
                        }
                        else{
                            //给客户端提示.
                            do_inUIthread(strmsg,Toast.LENGTH_LONG);
                        }
                    }
                }catch (JSONException ex){
                    // Failures here are only printed; the mail view stays empty and both buttons
                    // stay as they were.
                    ex.printStackTrace();
                }
            }

        }catch (ClientProtocolException ex){
            ex.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }catch (JSONException ex2){
            ex2.printStackTrace();
        }
    }

    //调用mailticket 请求对邮件点赞
    private void get_LikeMailTicket(String user_openid, String user_type,final int mailid) {
        // This is the first step of a like, run from the click thread: it asks for a "likemail"
        // ticket and, on "0", hands it to do_likemail on the same thread.
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        HttpPost httpPost = new HttpPost("https://mail-service.example/FutureMail/FutureMail_Action_Ticket");
        List<NameValuePair> pairs = new ArrayList<>();
        try {
            NameValuePair action_name_pair = new BasicNameValuePair("action_name", Ende.encode("likemail".getBytes("utf-8")));
            NameValuePair user_openid_pair = new BasicNameValuePair("user_openid", Ende.encode(user_openid.getBytes("utf-8")));
            NameValuePair user_type_pair = new BasicNameValuePair("user_type", Ende.encode(user_type.getBytes("utf-8")));
            pairs.add(action_name_pair);
            pairs.add(user_openid_pair);
            pairs.add(user_type_pair);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs,"utf-8"));
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                String str_response = EntityUtils.toString(entity, "utf-8");
                JSONObject jsonObject = new JSONObject(new String(Ende.decode(str_response),"utf-8"));
                try {
                     if (jsonObject.has("resp")){
                         String strresp = jsonObject.getString("resp");
                         // As in get_ReadMailTicket, a missing "msg" sends even a "0" reply to the
                         // inner catch, which enables the like button again.
                         String strmsg = jsonObject.getString("msg");
                         if ("0".equals(strresp)){
                             //获得ticket
                             String strmailticket = jsonObject.getString("ticket");
                             do_likemail(BaseApplication.M_USER_INFO.getUseropenid(),
                                     BaseApplication.M_USER_INFO.getUsertype(),
                                     mailid,
                                     strmailticket);
                         }
                         else if ("2".equals(strresp)){
                             //给客户端提示.
                             do_inUIthread(strmsg,Toast.LENGTH_LONG);
                         }
                         else if ("3".equals(strresp)){
                             //给客户端提示.
                             do_inUIthread(strmsg,Toast.LENGTH_LONG);
                         }
                         else if ("5".equals(strresp)){
                             //给客户端提示.
                             do_inUIthread(strmsg,Toast.LENGTH_LONG);
                         }
                         else if ("9".equals(strresp)){
                             //给客户端提示.
                             do_inUIthread(strmsg,Toast.LENGTH_LONG);
                         }
                         else{
                             //给客户端提示.
                             do_inUIthread(strmsg,Toast.LENGTH_LONG);
                         }
                     }
                }catch (JSONException ex){
                     // Parse, network and protocol failures all enable the like button again from
                     // this thread, so the user can retry.
                     setImgbtn_likemail(true);
                     ex.printStackTrace();
                }
            }

        }catch (ClientProtocolException ex){
            setImgbtn_likemail(true);
            ex.printStackTrace();
        }catch (IOException ex){
            setImgbtn_likemail(true);
            ex.printStackTrace();
        }catch (JSONException ex2){
            setImgbtn_likemail(true);
            ex2.printStackTrace();
        }


    }

    /**
     * Sends an authorization request to WeChat. Any reply arrives through the WeChat SDK's
     * callback, not here, and onCreate closes this screen right after calling this method.
     */
    private void wxlogin(){
        /*
        step 1 调用wxapi开启微信如果没有登录则登录
         */
        SendAuth.Req req = new SendAuth.Req();
        // "snsapi_userinfo" asks WeChat for permission to read the user's profile as well as the
        // openid.
        req.scope = "snsapi_userinfo";
        // WeChat sends the state string back unchanged with its reply, so the receiving side can
        // match the reply to this request.
        req.state = "shiguangyouju_weixin_login";
        api.sendReq(req);
    }

    /**
     * Marks the mail as read in the list held by PublicMailActivity, so that screen can show it as
     * read; it is called from the read thread right after a "0" read reply.
     */
    private void update_al_pbmails(int mailid){
        // This is a linear search that stops at the first entry with a matching id; if no entry
        // matches, nothing changes.
        for (int i = 0; i< PublicMailActivity.al_pbmails.size();i++){
            if (PublicMailActivity.al_pbmails.get(i).getMailid()==mailid){
                PublicMailActivity.al_pbmails.get(i).setIsread(true);
                break;
            }
        }
    }

    //----------------------------------解决一堆在子线程中修改UI的函数
    private void setImgbtn_likemail(final boolean setenable){
        // Background threads must not touch views, so the new enabled state is posted to the UI
        // thread and applied there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgbtn_likemail.setEnabled(setenable);
            }
        });
    }

    /**
     * Does the same as setImgbtn_likemail, but for the comment button.
     */
    private void setImgbtn_commentmail(final boolean setenable){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgbtn_commentmail.setEnabled(setenable);
            }
        });
    }

    /**
     * Shows a server or error message by posting it to the UI thread and writing it into the mail
     * text view, replacing whatever text was there.
     */
    private void do_inUIthread(final String show_msg, final int lengthtype){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_showmailcontent.setText(show_msg);
            }
        });
    }


}
