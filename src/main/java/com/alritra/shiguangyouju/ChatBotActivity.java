/*
 * Lets a signed-in user send a typed question to a remote chat service and plays the reply into a
 * typing-effect view, while spending and showing the energy balance cached in
 * BaseApplication.M_USER_INFO. onCreate wires the views and starts a worker thread that fetches
 * the balance. A click checks login, a balance of at least 100 and a non-empty prompt, then starts
 * a worker thread that calls get_ChatBotTicket, which passes a successful ticket on to do_chat on
 * that same thread. Every request body is form-encoded with each value passed through Ende.encode,
 * and every response body is Ende.decode'd and parsed as JSON carrying a string resp code. Network
 * calls stay on worker threads, and view changes are posted through runOnUiThread, either directly
 * or via show_Dialog and do_inUIthread.
 */
package com.alritra.shiguangyouju;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritra.shiguangyouju.c.TypeTextView;
import com.alritra.shiguangyouju.util.ClipboardHelper;
import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.util.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBotActivity extends AppCompatActivity {

    private final static String TAG = "ChatBotActivity";

    private EditText    edt_promt;
    /**
     * Plays the answer with a typing effect; its listener locks the send button while text is
     * being typed out.
     */
    private TypeTextView mTypeTextView;
    private TextView    tv_jifen;
    /**
     * Shows the energy spent on the last answer; it is hidden while a request runs and shown again
     * when typing finishes.
     */
    private TextView    tv_fat;
    private Button      btn_chat;
    private ScrollView  scview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_bot);

        edt_promt = (EditText) findViewById(R.id.edt_promt);
        tv_jifen  = (TextView) findViewById(R.id.tv_jifen);
        tv_fat    = (TextView) findViewById(R.id.tv_fat);
        scview    = (ScrollView) findViewById(R.id.scview);

        mTypeTextView = (TypeTextView) findViewById(R.id.typedtext) ;
        // While a reply types out, the button and copying are disabled so a new request can't
        // start mid-animation; onTypeOver re-enables both and reveals the cost line that was
        // hidden when the request began.
        mTypeTextView.setOnTypeViewListener(new TypeTextView.OnTypeViewListener() {
            @Override
            public void onTypeStart() {
                btn_chat.setTextColor(Color.GRAY);
                btn_chat.setEnabled(false);
                mTypeTextView.setLongClickable(false);
            }

            @Override
            public void onTypeOver() {
                btn_chat.setTextColor(Color.WHITE);
                btn_chat.setEnabled(true);
                mTypeTextView.setLongClickable(true);
                tv_fat.setVisibility(View.VISIBLE);
            }
        });

        mTypeTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Copies the whole displayed text; returning true consumes the long press so no
                // other long-click handling runs.
                ClipboardHelper.copyClip(getApplicationContext(), mTypeTextView.getText().toString());
                return true;
            }
        });

        // The type listener above only reads btn_chat when typing starts or ends, which happens
        // after this assignment.
        btn_chat = (Button) findViewById(R.id.btn_chat);
        btn_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: login, then balance, then prompt. The 100 threshold is
                // compared with the locally cached balance, which query_user_jifen and do_chat
                // refresh from the server.
                if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
                    do_inUIthread("请先登录", Toast.LENGTH_LONG);
                    finish();
                    return;
                }

                if (BaseApplication.M_USER_INFO.getJifen() < 100) {
                    promo_needcharge_jifen("你的能量不足，是否获取能量");
                    return;
                }

                String promt = edt_promt.getText().toString();
                // Only an exactly empty prompt is rejected; whitespace-only text is sent as is.
                if ("".equals(promt)) {
                    do_inUIthread("请填写你的问题", Toast.LENGTH_SHORT);
                    return;
                }

                // Disabling the button before the thread starts stops repeated clicks from
                // launching parallel requests; the finally block in get_ChatBotTicket enables it
                // again.
                btn_chat.setTextColor(Color.GRAY);
                btn_chat.setEnabled(false);
                edt_promt.clearFocus();

                mTypeTextView.setText("正在连线....请稍等");
                tv_fat.setText("消耗能量：0");
                // INVISIBLE keeps the cost line's layout space, so the view doesn't jump when it
                // reappears.
                tv_fat.setVisibility(View.INVISIBLE);

                // Network calls cannot run on the main thread, so the ticket-and-chat chain runs
                // on a new thread that captures the prompt text as it was at the time of the
                // click.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        get_ChatBotTicket(BaseApplication.M_USER_INFO.getUseropenid(), BaseApplication.M_USER_INFO.getUsertype(), promt);
                    }
                }).start();
            }
        });

        // This check runs after the listeners are attached; when it fails, the activity finishes
        // and the balance query is never started.
        if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
            do_inUIthread("请先登录", Toast.LENGTH_LONG);
            finish();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                query_user_jifen("query_user_jifen");
            }
        }).start();
    }

    /**
     * Posts the action name and the user's openid to the balance endpoint. On resp "0" it caches
     * the returned jifen and shows it; "2" and any other code show a dialog. It is called on a
     * worker thread with a 5-second read timeout, and a non-200 status ends it without any
     * feedback.
     */
    public void query_user_jifen(String action) {
        HttpClient httpClient    = new DefaultHttpClient();
        HttpPost httpPost        = null;

        try
        {
            httpPost        = new HttpPost("https://www.mailserver.example/FutureMail/FutureMail_Takeoutjifen");

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            NameValuePair         param_1 = new BasicNameValuePair("cmdtype",    Ende.encode(action.getBytes("utf-8")));
            NameValuePair         param_3 = new BasicNameValuePair("useropenid", Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")));

            params.add(param_1);
            params.add(param_3);

            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
        }

        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);//设置读取超时5秒钟
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Only HTTP 200 is handled; any other status returns silently.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                byte[] dec = Ende.decode(strResult);
                JSONObject json = new JSONObject(new String(dec, "utf-8"));

                try {
                    switch (json.getString("resp")) {
                        case "0":
                            json.getString("msg");
                            final String jifen = json.getString("jifen");
                            // Caching the server's balance lets the click handler's check use it;
                            // for example, jifen "250" becomes 250 and the next click passes the
                            // 100 check.
                            BaseApplication.M_USER_INFO.setJifen(Integer.valueOf(jifen));

                            // jifen is final so that the posted Runnable can read it on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_jifen.setText("剩余能量：" + jifen);
                                }
                            });

                            break;
                        case "2":
                            show_Dialog("来自黑洞的提示", "没有数据(用户不存在)");
                            break;
                        default :
                            show_Dialog("来自黑洞的提示", "查询操作失败");
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    show_Dialog("来自黑洞的提示", "opps.....出错了");
                }
            }

        } catch (ClientProtocolException | JSONException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.Write("连接服务器异常.....");
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
        }
    }

    /**
     * Requests a chatbot ticket for the user. Only the action name, openid and user type are sent,
     * not the prompt. On resp "0" the ticket and the prompt go to do_chat, which runs
     * synchronously here. Every other code toasts the server's msg. The finally block re-enables
     * the send button on every path, including after do_chat returns.
     */
    private void get_ChatBotTicket(String useropenid, String usertype, String promt) {
        HttpClient httpClient    = new DefaultHttpClient();
        HttpPost httpPost        = null;
        // Only a 4-second connect timeout is set here, unlike the read timeout set in
        // query_user_jifen.
        int timeoutConnection = 4000;

        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);
        httpPost = new HttpPost("https://www.mailserver.example/FutureMail/FutureMail_Action_Ticket");
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        try {
            NameValuePair param_4 = new BasicNameValuePair("action_name", Ende.encode("chatbot".getBytes("utf-8")));

            NameValuePair param_1 = new BasicNameValuePair("user_openid", Ende.encode(useropenid.getBytes("utf-8")));
            NameValuePair param_2 = new BasicNameValuePair("user_type", Ende.encode(usertype.getBytes("utf-8")));

            params.add(param_4);
            params.add(param_1);
            params.add(param_2);

            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                byte[] dec = Ende.decode(strResult);
                JSONObject json = new JSONObject(new String(dec, "utf-8"));

                try {
                    // A response without resp is ignored, leaving only the finally block to run.
                    if (json.has("resp")) {
                        String resp = json.getString("resp");
                        // msg is read before resp is checked, so a response lacking msg ends in
                        // the catch below even when resp is "0".
                        String msg  = json.getString("msg");

                        if ("0".equals(resp)) {
                            String ticket = json.getString("ticket");
                            // The prompt is the field's text at the time of the click. do_chat runs
                            // synchronously on this worker thread before the finally block.
                            do_chat(BaseApplication.M_USER_INFO.getUseropenid(), BaseApplication.M_USER_INFO.getUsertype(), promt, ticket);
                        } else if ("2".equals(resp)) {
                            // Codes 2, 3, 5, 9 and any other code are all handled the same way: a
                            // long toast showing the server's msg.
                            do_inUIthread(msg, Toast.LENGTH_LONG);
                        } else if ("3".equals(resp)) {
                            do_inUIthread(msg, Toast.LENGTH_LONG);
                        } else if ("5".equals(resp)) {
                            do_inUIthread(msg, Toast.LENGTH_LONG);
                        } else if ("9".equals(resp)) {
                            do_inUIthread(msg, Toast.LENGTH_LONG);
                        } else {
                            do_inUIthread(msg, Toast.LENGTH_LONG);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Puts the retry message into the typing view, so its start and end callbacks fire as
            // they do for a real answer.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTypeTextView.start("连接服务器异常.....请重试");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn_chat.setTextColor(Color.WHITE);
                    btn_chat.setEnabled(true);
                }
            });
        }
    }

    /**
     * Sends the ticket and the prompt to the chat endpoint. On resp "0" it plays the answer,
     * caches newjifen as the balance and shows the cost fat. "3" offers the recharge dialog, "9"
     * plays the returned text with a cost of 0, and any other code toasts a system error. Unlike
     * the other requests, a non-200 status shows the retry message. An
     * UnsupportedEncodingException is an IOException, so it reaches get_ChatBotTicket's
     * IOException handler.
     */
    private void do_chat(String useropenid, String usertype, String promot, String ticket) throws UnsupportedEncodingException {

        // The prompt is URL-encoded before Ende.encode, and the form entity encodes the result
        // again; for example, "你好" becomes "%E4%BD%A0%E5%A5%BD" and spaces become "+" at this
        // step.
        String strPromt = URLEncoder.encode(promot, "utf-8");
        HttpClient httpClient    = new DefaultHttpClient();
        HttpPost httpPost        = null;
        final int timeoutConnection = 4000;

        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);
        httpPost = new HttpPost("https://www.mailserver.example/FutureMail/FutureMail_ChatBot_client");
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        try {
            // version, model, echo and max_tokens are fixed strings; only openid, type, ticket and
            // the prompt vary from call to call.
            NameValuePair param_1  = new BasicNameValuePair("version",      Ende.encode("v5".getBytes("utf-8")));
            NameValuePair param_2  = new BasicNameValuePair("user_openid",  Ende.encode(useropenid.getBytes("utf-8")));
            NameValuePair param_3  = new BasicNameValuePair("user_type",    Ende.encode(usertype.getBytes("utf-8")));
            NameValuePair param_4  = new BasicNameValuePair("ticket",       Ende.encode(ticket.getBytes("utf-8")));
            NameValuePair param_5  = new BasicNameValuePair("action_name",  Ende.encode("chatbot".getBytes("utf-8")));
            NameValuePair param_6  = new BasicNameValuePair("quest",        Ende.encode(strPromt.getBytes("utf-8")));
            NameValuePair param_7  = new BasicNameValuePair("model",        Ende.encode("text-davinci-003".getBytes("utf-8")));
            NameValuePair param_8  = new BasicNameValuePair("echo",         Ende.encode("false".getBytes("utf-8")));
            NameValuePair param_9  = new BasicNameValuePair("max_tokens",   Ende.encode("4000".getBytes("utf-8")));

            params.add(param_1);
            params.add(param_2);
            params.add(param_3);
            params.add(param_4);
            params.add(param_5);
            params.add(param_6);
            params.add(param_7);
            params.add(param_8);
            params.add(param_9);

            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                byte[] dec = Ende.decode(strResult);
                JSONObject json = new JSONObject(new String(dec, "utf-8"));

                try {
                    if (json.has("resp")) {
                        String resp = json.getString("resp");

                        if ("0".equals(resp)) {
                            final String airesult = json.getString("text");

                            final String fat = json.getString("fat");
                            final String newjifen = json.getString("newjifen");
                            // The server's newjifen replaces the cached balance, so the next
                            // click's 100 check uses the post-charge value.
                            BaseApplication.M_USER_INFO.setJifen(Integer.valueOf(newjifen));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // replaceFirst drops only the first newline in the text,
                                    // wherever it is; for example, "\n\nHi" becomes "\nHi".
                                    mTypeTextView.start(airesult.replaceFirst("\n", ""));
                                    tv_jifen.setText("剩余能量：" + newjifen);
                                    tv_fat.setText("消耗能量：" + fat);
                                }
                            });
                        } else if ("3".equals(resp)) {
                            // Posted to the UI thread because promo_needcharge_jifen builds and
                            // shows a dialog directly.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    promo_needcharge_jifen("能量不足，是否获取能量");
                                }
                            });
                        } else if ("9".equals(resp)) {
                            // The text is shown with a cost of 0, and the cached balance is left
                            // unchanged.
                            final String airesult = json.getString("text");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTypeTextView.start(airesult.replaceFirst("\n", ""));
                                    tv_fat.setText("消耗能量：0");
                                }
                            });
                        } else {
                            do_inUIthread("系统错误", Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    MyLog.Write("do_chat 解包失败.....");
                    e.printStackTrace();
                }
            } else {
                // A non-200 status shows the same retry message as a connection failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTypeTextView.start("连接服务器异常.....请重试");
                    }
                });
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTypeTextView.start("连接服务器异常.....请重试");
                }
            });
        } catch (JSONException e) {
            MyLog.Write("do_chat 解包失败.....");
            e.printStackTrace();
        }
    }

    /**
     * Posts a one-button alert to the UI thread, so worker threads can call it. It uses the
     * platform AlertDialog rather than the support version used by promo_needcharge_jifen.
     */
    private void show_Dialog(final String title, final String msg) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // 创建提示对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatBotActivity.this);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * runOnUiThread runs the toast immediately on the UI thread and posts it from any other
     * thread; showtime is one of Toast's LENGTH constants.
     */
    private void do_inUIthread(final String msg, final int showtime) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    // UI更新代码
                    Toast.makeText(ChatBotActivity.this, msg, showtime).show();
                }
            });
    }

    /**
     * Shows its dialog directly, so it must run on the UI thread. Cancel does nothing. Confirm
     * opens WebPayActivity with the recharge page address in the urls extra, carrying the openid
     * as a query parameter.
     */
    private void promo_needcharge_jifen(String tips) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setTitle("来自牛郎星的提示").setMessage(tips).setNegativeButton("再想想", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).setPositiveButton("获取能量", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(ChatBotActivity.this, WebPayActivity.class);
                intent.putExtra("urls", "https://www.mailserver.example/FutureMail/logic/charge_query.jsp?useropenid=" + BaseApplication.M_USER_INFO.getUseropenid());
                startActivity(intent);
            }
        }).create().show();
    }
}
