/*
 * Records a voice clip while a button is held, plays it back, and uploads it after a paid
 * server-side step. Holding the record button drives the recorder and the microphone level image.
 * A tap on the playback image plays the file that the recorder leaves under /record/. The upload
 * button checks login and the attachment state kept by CheckAttchement, then picks one of three
 * paths: confirm a second charge, upload under a stored serial, or query and charge first.
 * query_jifen, takeout_uploadserial and the th_upload_audio thread do the network work off the UI
 * thread, so they reach the views only through show_Dialog, promo_upload_dialog,
 * set_btn_uploadaudio and runOnUiThread.
 */
package com.alritra.shiguangyouju;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritra.shiguangyouju.c.AudioRecoderUtils;
import com.alritra.shiguangyouju.c.CheckAttchement;
import com.alritra.shiguangyouju.c.Getuploadsrv;
import com.alritra.shiguangyouju.c.Uploadaudio;
import com.alritra.shiguangyouju.m.UploadResult;
import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordActivity extends AppCompatActivity  {
    private static final String TAG = "AudioRecordActivity";
    private ImageView imv_microphone,img_luyinji;
    private TextView tv_showrecordtime;
    private Button btn_startrecord,btn_uploadaudio;
    private static boolean show_permission_dialog = false;
    /**
     * Assigned only by init_mediarecorder, which runs once every requested permission is granted.
     */
    private AudioRecoderUtils mAudioRecoderUtils;
    /**
     * Built lazily on the first playback tap; onPause releases it and sets it back to null, so the
     * next tap after a pause builds a fresh player.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Both permissions are checked one by one, but the whole array is requested whenever at least
     * one of them is missing.
     */
    String[] permissions ={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Built on the first denial and kept, so later denials show the same dialog again.
     */
    AlertDialog mPermissionDialog;
    /**
     * Rebuilt on each requestPermissions call and holds only the permissions not yet granted; its
     * size decides between asking and setting up the recorder.
     */
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Request code that onRequestPermissionsResult compares against so that it ignores results for
     * other requests.
     */
    private final int mRequestCode = 1002;
    /**
     * Used to build the package: URI that opens this app's page in the system settings.
     */
    String mPackName = "com.alritra.shiguangyouju";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record);
        // The recorder may be set up here, before the views below are looked up; its listener
        // reaches those views only while a recording runs, which needs the touch listener set
        // further down.
        requestPermissions();
        imv_microphone = (ImageView)findViewById(R.id.imv_microphone);
        tv_showrecordtime = (TextView)findViewById(R.id.tv_showrecordtime);
        btn_startrecord = (Button)findViewById(R.id.btn_startrecord);
        btn_startrecord.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only press and release are handled, and the listener returns true for every
                // event, so the button never gets a normal click.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        btn_startrecord.setText("松开结束录音，向上滑动取消");
                        mAudioRecoderUtils.startRecord();    //开始录音
                        imv_microphone.setImageLevel(0);
                        // Both press coordinates are stored, but only downY is compared on
                        // release.
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float moveY = event.getY();
                        // A vertical move of more than 100 pixels in either direction cancels the
                        // clip. For example, a press at y=300 released at y=180 moves 120 and
                        // cancels, while a release at y=250 moves 50 and keeps the clip.
                        if((Math.abs(moveY - downY) > 100)){
                            imv_microphone.setImageLevel(0);
                            btn_startrecord.setText("按住说话录音");
                            tv_showrecordtime.setText("录音取消了");
                            mAudioRecoderUtils.cancelRecord();
                            // The cancel branch has already reset the label and image, so it
                            // leaves the case here and skips the shared reset below.
                            break;
                        }else{
                            // Stopping keeps the recording file that playback and upload read.
                            mAudioRecoderUtils.stopRecord();
                        }
                        btn_startrecord.setText("按住说话录音");
                        imv_microphone.setImageLevel(0);

                }
                return true;
            }
        });

        img_luyinji = (ImageView)findViewById(R.id.img_luyinji);
        img_luyinji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(mMediaPlayer == null) {
                        mMediaPlayer = new MediaPlayer();
                    }
                    // The same folder and file name that th_upload_audio reads for the upload.
                    String paths = Environment.getExternalStorageDirectory() + "/record/";
                    // setDataSource needs the idle state. reset puts the player back there, also
                    // when a tap comes while the recording still plays.
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(paths + "output_audiorecord.aac");
                    mMediaPlayer.prepare();
                    // Resetting on completion returns the player to the idle state, so a later tap
                    // can load the file again.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer arg0) {
                            mMediaPlayer.reset();
                        }
                    });

                    mMediaPlayer.start();
                }catch (IOException e){
                    show_Dialog("来自海王星的提示","还没有录音数据");

                    e.printStackTrace();
                }catch (Exception e1){
                    e1.printStackTrace();
                    show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                }
            }
        });

        btn_uploadaudio = (Button)findViewById(R.id.btn_uploadaudio);
        btn_uploadaudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null openid means no user is logged in, and the upload stops before any check
                // of local attachment state.
                if(BaseApplication.M_USER_INFO.getUseropenid() == null){
                    show_Dialog("来自天王星的提示","您还没有登录");
                    return;
                }
                // Checks run in order: no clip, then an attcheserial left by an earlier successful
                // upload, then an uploadserial that was paid for but not used. Only when none of
                // these apply does the code query and charge.
                if(CheckAttchement.checkhas_audio(AudioRecordActivity.this) == false){
                    show_Dialog("来自海王星的提示","请先录音");
                    return;
                }
                else{
                    if(CheckAttchement.checkhas_audio_attcheserial(AudioRecordActivity.this) != null){
                        //上传成功 重新上传需要扣除光年
                        promo_retakeout_jifen("重新上传录音需要再次扣除光年哦，是否继续？");
                        return;
                    }
                    if(CheckAttchement.checkhas_audio_uploadserial(AudioRecordActivity.this) != null){
                        upload_audio_useserial();
                    }
                    else{
                        upload_audio_noserial();
                    }

                }

            }
        });
    }

    /**
     * The charge has already been made, so this goes straight to the upload thread, which reads
     * the stored uploadserial itself. The button stays disabled until that thread ends.
     */
    private void upload_audio_useserial(){
        set_btn_uploadaudio(false);
        Thread th_upload_audio = new th_upload_audio();
        th_upload_audio.start();
    }


    /**
     * Disables the button first so a second tap cannot start a parallel query, then runs the query
     * on a worker thread because it makes a network call.
     */
    private void upload_audio_noserial(){
        set_btn_uploadaudio(false);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                query_jifen("query_upload_audio_jifen");
            }
        };

        Thread PromoThread = new Thread(runnable);
        PromoThread.start();
    }

    /**
     * Runs on a worker thread. It posts cmdtype and useropenid, each passed through Ende.encode,
     * as a UTF-8 form, then runs the reply body through Ende.decode and parses it as JSON. resp
     * "0" asks the user to confirm the charge and shows the server's msg, "2" reports a missing
     * user, and any other value reports failure. Each failure path turns the upload button back
     * on.
     */
    public void query_jifen(String cmdtype){
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://www.mailservice.example/FutureMail/FutureMail_Takeoutjifen");
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        try {
            BasicNameValuePair basicNameValuePair_cmdtype = new BasicNameValuePair("cmdtype", Ende.encode(cmdtype.getBytes("utf-8")));
            BasicNameValuePair basicNameValuePair = new BasicNameValuePair("useropenid", Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")));
            list.add(basicNameValuePair_cmdtype);
            list.add(basicNameValuePair);
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(list, "utf-8");
            httpPost.setEntity(urlEncodedFormEntity);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            set_btn_uploadaudio(true);
        }
        // Sets a 5000 ms socket read timeout for this query; takeout_uploadserial sets no timeout
        // of its own.
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,5000);

        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String httpEntityStr = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
                JSONObject jsonObject = new JSONObject(new String(Ende.decode(httpEntityStr),"utf-8"));
                try {
                    switch(jsonObject.getString("resp")){
                        case "0":
                            String strmsg = jsonObject.getString("msg");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog has to be built on the UI thread, so it sits
                                    // inside runOnUiThread. The button stays disabled while the
                                    // dialog is open and is turned back on only if the user
                                    // declines.
                                    new android.support.v7.app.AlertDialog.Builder(AudioRecordActivity.this).setTitle("来自织女星的提示").setMessage("上传附件需要使用光年哦，是否上传？\n\n"+strmsg)
                                            .setNegativeButton("再想想",new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    set_btn_uploadaudio(true);
                                                }
                                            })
                                            .setPositiveButton("确定上传",new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Both callers in this class pass
                                                    // query_upload_audio_jifen, so confirming leads to
                                                    // the charge step.
                                                    if("query_upload_audio_jifen".equals(cmdtype)){
                                                        set_btn_uploadaudio(false);

                                                        // The charge is a network call, so it runs on a
                                                        // worker thread.
                                                        Runnable runnable_upload_text = () -> takeout_uploadserial("upload_audio");
                                                        new Thread(runnable_upload_text).start();
                                                    }
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            });

                            break;
                        case "2":
                            show_Dialog("来自黑洞的提示","没有数据(用户不存在)");
                            set_btn_uploadaudio(true);
                            break;
                        default:
                            show_Dialog("来自黑洞的提示","查询光年操作失败");
                            set_btn_uploadaudio(true);
                            break;

                    }
                }catch(JSONException jex){
                    jex.printStackTrace();
                    show_Dialog("来自黑洞的提示","opps.....出错了");
                    set_btn_uploadaudio(true);
                }

            }else{
                show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                set_btn_uploadaudio(true);
            }
        }catch(ClientProtocolException e){
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            set_btn_uploadaudio(true);
        }catch(IOException e){
            e.printStackTrace();
            MyLog.Write("连接服务器异常.....");
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            set_btn_uploadaudio(true);
        } catch (JSONException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            set_btn_uploadaudio(true);
        }

    }

    /**
     * Runs on a worker thread and sends the same request shape as query_jifen, this time with a
     * charging cmdtype. On resp "0" it stores the returned uploadserial and the new jifen before
     * it starts the upload. A failed upload therefore leaves a paid serial behind, and the next
     * button press takes the no-charge path through upload_audio_useserial.
     */
    public void takeout_uploadserial(String cmdtype){
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://www.mailservice.example/FutureMail/FutureMail_Takeoutjifen");
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        try {
            BasicNameValuePair basicNameValuePair_cmdtype = new BasicNameValuePair("cmdtype", Ende.encode(cmdtype.getBytes("utf-8")));
            BasicNameValuePair basicNameValuePair = new BasicNameValuePair("useropenid", Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")));
            list.add(basicNameValuePair_cmdtype);
            list.add(basicNameValuePair);
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(list, "utf-8");
            httpPost.setEntity(urlEncodedFormEntity);
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            set_btn_uploadaudio(true);
        }
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String httpEntityStr = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
                JSONObject jsonObject = new JSONObject(new String(Ende.decode(httpEntityStr),"utf-8"));
                try {
                    switch(jsonObject.getString("resp")){
                        case "0":
                            String upload_serial_msg = jsonObject.getString("uploadserial");
                            // getInt throws JSONException when newjifen is missing. That happens
                            // before anything is saved, so the inner catch reports the error with
                            // no serial stored.
                            int new_jifen = jsonObject.getInt("newjifen");
                            //保存上传流水号
                            CheckAttchement.save_audio_uploadserial(getApplicationContext(),upload_serial_msg);
                            //更新全局光年
                            BaseApplication.M_USER_INFO.setJifen(new_jifen);

                            // Only the upload_audio command goes on to the upload; the button
                            // stays disabled because th_upload_audio turns it back on when it
                            // ends.
                            if("upload_audio".equals(cmdtype)){
                                Thread th_upload_audio = new th_upload_audio();
                                th_upload_audio.start();
                            }

                            break;
                        case "2":
                            show_Dialog("来自黑洞的提示",jsonObject.getString("msg"));
                            set_btn_uploadaudio(true);
                            break;
                        // resp "3" is answered with the server's msg in promo_needcharge_jifen.
                        // That method builds its dialog directly, so it is posted to the UI thread
                        // here.
                        case "3":
                            String needjifen_msg = jsonObject.getString("msg");
                            int new_jifen_3 = jsonObject.getInt("newjifen");
                            runOnUiThread(() -> promo_needcharge_jifen(needjifen_msg));
                            set_btn_uploadaudio(true);
                            break;
                        default:
                            show_Dialog("来自黑洞的提示","扣除光年操作失败");
                            set_btn_uploadaudio(true);
                            break;

                    }
                }catch(JSONException jex){
                    jex.printStackTrace();
                    show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                    set_btn_uploadaudio(true);
                }

            }else{
                show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                set_btn_uploadaudio(true);
            }
        }catch(ClientProtocolException e){
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            set_btn_uploadaudio(true);
        }catch(IOException e){
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            set_btn_uploadaudio(true);
        } catch (JSONException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            set_btn_uploadaudio(true);
        }

    }





    /**
     * Checks that the recording file can be read, asks GetUploadSrv for an upload address, sends
     * the file there with the stored uploadserial, then reads the server's reply. The exits shown
     * turn the upload button back on; some of them show no dialog.
     */
    private class th_upload_audio extends Thread{
        @Override
        public void run(){
            try {
                // The server receives the name openid_currentMillis.amr while the local file keeps
                // its fixed .aac name; for example openid u1 at 1234 ms gives u1_1234.amr.
                String fileName = BaseApplication.M_USER_INFO.getUseropenid()+"_"+System.currentTimeMillis()+".amr";
                File file = new File(Environment.getExternalStorageDirectory() + "/record/", "output_audiorecord.aac");
                // canRead is false when the file does not exist, and the thread then ends quietly
                // with the button enabled.
                if(file.canRead() == false){
                    set_btn_uploadaudio(true);
                    return;
                }
                String getuploadsrv_url = "https://www.mailservice.example/FutureMail/GetUploadSrv?para1=getsrv";
                String get_uploadsrv_ret = Getuploadsrv.getuploadsrv(getuploadsrv_url);
                if(get_uploadsrv_ret == null){
                    set_btn_uploadaudio(true);
                    return;
                }
                JSONObject jsonObject_get_uploadsrv = new JSONObject(get_uploadsrv_ret);
                // Both retcode and para1 must be present; otherwise the thread ends without a
                // message.
                if((jsonObject_get_uploadsrv.has("retcode")&jsonObject_get_uploadsrv.has("para1")) == false){
                    set_btn_uploadaudio(true);
                    return;
                }

                // optInt falls back to -1 when retcode is missing or not a number. Codes other
                // than 0 end the thread without a dialog and turn the button back on.
                switch(jsonObject_get_uploadsrv.optInt("retcode",-1)){
                    case 0:
                        UploadResult uploadResult = Uploadaudio.do_uploadaudio(jsonObject_get_uploadsrv.getString("para1")+"?uploadserial="+CheckAttchement.checkhas_audio_uploadserial(AudioRecordActivity.this.getApplicationContext()),file,fileName);
                        if(uploadResult == null){
                            show_Dialog("来自黑洞的提示","上传文件错误!");
                            set_btn_uploadaudio(true);
                            return;
                        }
                        // On HTTP 200 the stored serial and audio state are cleared before the
                        // reply is parsed, so a later press starts again from the checks in the
                        // button handler.
                        if(uploadResult.respcode == HttpURLConnection.HTTP_OK){
                            CheckAttchement.delete_audio_uploadserial(AudioRecordActivity.this.getApplicationContext());
                            CheckAttchement.delete_audio(AudioRecordActivity.this.getApplicationContext());
                            JSONObject jsonObject_uploadret = new JSONObject(new String(Ende.decode(uploadResult.respstr),"utf-8"));
                            // optString returns null when resp is absent, so only an explicit "2"
                            // is treated as a failed upload.
                            if("2".equals(jsonObject_uploadret.optString("resp",null))){
                                //上传附件失败
                                CheckAttchement.delete_audio_uploadserial(AudioRecordActivity.this.getApplicationContext());
                                show_Dialog("来自黑洞的提示","上传文件错误，请重试");
                                set_btn_uploadaudio(true);
                                return;
                            }

                            // Storing attcheserial makes the next upload press ask before charging
                            // again.
                            if(jsonObject_uploadret.optString("attcheserial",null) != null){
                                CheckAttchement.save_audio_attcheserial(AudioRecordActivity.this.getApplicationContext(),jsonObject_uploadret.getString("attcheserial"));
                                promo_upload_dialog("上传录音附件成功");
                            }

                        }else if(uploadResult.respcode == 509){
                            show_Dialog("来自黑洞的提示","服务器繁忙请稍后再试");
                        }else if(uploadResult.respcode == 412){
                            show_Dialog("来自黑洞的提示","上传文件过大请重新选择后再试");
                        }
                        else{
                            show_Dialog("来自黑洞的提示","上传文件错误!");
                        }
                        // Reached after every response code except the two early returns above,
                        // and turns the button back on.
                        set_btn_uploadaudio(true);
                        break;
                    // -1 is the optInt fallback for a retcode that is missing or not a number;
                    // these codes end without a dialog.
                    case -1:
                    case 1:
                    case 2:
                    case 3:
                        set_btn_uploadaudio(true);
                        break;
                    default:
                        // Unknown codes are only logged, with retcode and the optional retmsg
                        // joined together.
                        Log.e(TAG,"retcode = "+jsonObject_get_uploadsrv.optInt("retcode")+jsonObject_get_uploadsrv.optString("retmsg",""));
                        set_btn_uploadaudio(true);
                        break;

                }
            }catch(IOException ioEx){
                set_btn_uploadaudio(true);
                show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                ioEx.printStackTrace();
            }catch(JSONException jsonEx){
                set_btn_uploadaudio(true);
                show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                jsonEx.printStackTrace();

            }

        }
    }





    /**
     * Must run on the UI thread; its only caller here posts it through runOnUiThread. The positive
     * button opens WebPayActivity with a charge page URL that carries the user's openid. The
     * caller has already turned the upload button back on.
     */
    private void promo_needcharge_jifen(String msg){
        new android.support.v7.app.AlertDialog.Builder(AudioRecordActivity.this).setTitle("来自牛郎星的提示").setMessage(msg)
                .setNegativeButton("再想想",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        set_btn_uploadaudio(true);
                    }
                })
                .setPositiveButton("获取光年",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent_web_pay = new Intent();
                        intent_web_pay.setClass(AudioRecordActivity.this,WebPayActivity.class);
                        intent_web_pay.putExtra("urls","https://www.mailservice.example/FutureMail/logic/charge_query.jsp?useropenid="+BaseApplication.M_USER_INFO.getUseropenid());
                        startActivity(intent_web_pay);
                    }
                })
                .create()
                .show();
    }

    /**
     * Posts itself to the UI thread, so th_upload_audio can call it directly.
     */
    private void promo_upload_dialog(String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new android.support.v7.app.AlertDialog.Builder(AudioRecordActivity.this).setTitle("来自太阳的提示").setMessage(msg)
                        .setPositiveButton("知道了",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Called from the upload click handler on the UI thread, with the button still enabled.
     * Continuing runs query_jifen on a new thread, which shows its own charge dialog; declining
     * just turns the button back on.
     */
    private void promo_retakeout_jifen(String msg){
        new android.support.v7.app.AlertDialog.Builder(AudioRecordActivity.this).setTitle("来自牛郎星的提示").setMessage(msg)
                .setNegativeButton("再想想",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        set_btn_uploadaudio(true);
                    }
                })
                .setPositiveButton("继续",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable runnable_query_jifen = new Runnable() {
                            @Override
                            public void run() {
                                query_jifen("query_upload_audio_jifen");

                            }
                        };
                        Thread th_query_jifen = new Thread(runnable_query_jifen);
                        th_query_jifen.start();

                    }
                })
                .create()
                .show();
    }


    /**
     * Posts to the UI thread, so the worker threads can call it. It uses the framework
     * AlertDialog, while the other prompts use the support-library one.
     */
    public void show_Dialog(String title,String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AudioRecordActivity.this);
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
     * Creates the recorder helper and attaches a listener that updates the elapsed time and the
     * microphone image while recording runs.
     */
    private void init_mediarecorder(){
        mAudioRecoderUtils = new AudioRecoderUtils();
        //录音回调
        mAudioRecoderUtils.setOnAudioStatusUpdateListener(new AudioRecoderUtils.OnAudioStatusUpdateListener() {

            //录音中....db为声音分贝，time为录音时长
            @Override
            public void onUpdate(double db, long time) {
                // Integer division drops the milliseconds, so 60999 ms reads as 60 and recording
                // stops once time reaches 61000 ms.
                int time_sec = (int)(time/1000);
                if(time_sec >= 61){
                    Toast.makeText(AudioRecordActivity.this,"录音达到最大时长",Toast.LENGTH_LONG).show();
                    mAudioRecoderUtils.stopRecord();
                    return;
                }
                //--- 根据分贝值来设置录音时话筒图标的大小
                int level = (int)(db - 10);
                if(level < 0){
                    level = 0;
                }
                if(level > 100){
                    level = 100;
                }
                imv_microphone.setImageLevel(level);

                tv_showrecordtime.setText("录音时长："+time_sec + " 秒");
            }

            //录音结束，filePath为保存路径
            @Override
            public void onStop(String filePath) {
            }
        });

    }
    /**
     * Written on press; only downY is read again on release, to detect the cancel gesture.
     */
    private float downX;
    private float downY;

    /**
     * Posts the change to the UI thread because most callers are worker threads or their error
     * paths.
     */
    final void set_btn_uploadaudio(final boolean enable_true_disable_false){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_uploadaudio.setEnabled(enable_true_disable_false);
            }
        });

    }

    /**
     * Sets up the recorder at once only when nothing is missing; otherwise setup waits for
     * onRequestPermissionsResult.
     */
    public void requestPermissions(){
        //逐个判断你需要的权限是否已经通过
        mPermissionList.clear();
        for(int i = 0;i < permissions.length;i++){
            if(ContextCompat.checkSelfPermission(this,permissions[i]) != PackageManager.PERMISSION_GRANTED){
                mPermissionList.add(permissions[i]);
            }
        }
        //申请权限
        if(mPermissionList.size() > 0){
            ActivityCompat.requestPermissions(this,permissions,mRequestCode);
        }else{
            init_mediarecorder();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if (mRequestCode == requestCode) {
            boolean hasPermissionDismiss = false;//有权限没有通过
            // A single denied entry is enough to show the settings dialog instead of setting up
            // the recorder.
            for (int i = 0; i < grantResults.length; ++i) {
                // An empty result array finds no denial and goes on to set up the recorder.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            //如果有权限没有被允许
            if (hasPermissionDismiss) {
                showPermissionDialog();
            } else {
                //权限已被允许
                init_mediarecorder();
            }
        }
    }


    /**
     * 权限被拒绝时的展示对话框
     */
    private void showPermissionDialog() {
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this).setTitle("授权通知").setMessage("已禁用权限，请前往设置->应用->时光邮局->权限中打开相关权限，否则功能无法正常运行！").setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelPermissionDialog();
                    // Opens the system details page for this package so the user can grant the
                    // permissions there.
                    Uri packageURI = Uri.parse("package:" + mPackName);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    startActivity(intent);
                    // The activity is closed after the settings page opens, so returning from
                    // settings does not land back here.
                    finish();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelPermissionDialog();
                }
            }).create();
        }
        mPermissionDialog.show();
    }
    /**
     * Both dialog buttons pass through here, so dismissing the permission dialog always closes the
     * activity.
     */
    private void cancelPermissionDialog() {
        mPermissionDialog.cancel();
        finish();
    }







    @Override
    protected void onPause(){
        // The player is reset and released on every pause, which stops playback, and set to null
        // so the playback tap builds a new one.
        if(mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onPause();
    }



}
