/*
 * Runs a music list screen that keeps a list of MusicInfo entries in shared static state. It
 * merges a locally saved copy of that list with one fetched from the server, lets the user pay for
 * and download entries, and plays downloaded files through a bound service. Playback goes through
 * iMusicPlay, the binder received in onServiceConnected, so play, pause and stop work only after
 * onStart has bound MusicService. A download runs as a chain: downloadmusic starts
 * query_music_jifen on a worker thread, the confirm dialog leads to takeout_downmusic_jifen, and a
 * successful reply starts Th_download_music, which saves the file and marks the entry downloaded.
 * Network work runs on background threads, and view or dialog changes are posted back with
 * runOnUiThread; list rows are found later through view tags, the play image carrying the serial
 * and the name text carrying "name_" plus the serial.
 */
package com.alritra.shiguangyouju;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritra.shiguangyouju.c.MusicService;
import com.alritra.shiguangyouju.m.CustomDialog;
import com.alritra.shiguangyouju.m.IMusicPlay;
import com.alritra.shiguangyouju.m.MusicInfo;
import com.alritra.shiguangyouju.m.PlayType;
import com.alritra.shiguangyouju.util.CircleImageView;
import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.util.MyLog;
import com.alritra.shiguangyouju.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.qqsdk.QQEntryActivity;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayMusicActivity extends Activity implements View.OnClickListener {

    private final String TAG = "PlayMusicActivity";
    /**
     * Assigned on the UI thread by Th_download_music when its progress dialog is created, and
     * hidden and dismissed later by close_download_dialog.
     */
    Dialog download_dialog = null;
    /**
     * The buttons, list, adapter and binder are static so that the static get_nextmusic and
     * play_nextmusic can reach them without an activity instance.
     */
    private static Button btPausedContinue;
    private static Button btStop,btn_playtype;
    private static ListView lv_musiclist;
    private static platelistadapter m_datasetadpter;
    /**
     * Binder from MusicService; it stays null until onServiceConnected runs, which is why onClick
     * and onKeyDown check it before any use.
     */
    private static IMusicPlay iMusicPlay;
    /**
     * Percentage of the running download, computed from bytes read over Content-Length and reset
     * to 0 when a download starts.
     */
    private static int progessperct;
    /**
     * Ends the read loop in Th_download_music when set; that loop also sets it itself once the
     * percentage reaches 100.
     */
    private static boolean canceldownload;
    private static String MUSIC_PATH_02 = Environment.getExternalStorageDirectory() + "/Music/sleepaway.dat";
    private static String MUSIC_PATH_01;
    /**
     * Shared playlist: replaced whole in load_local_musiclist, extended by set_musiclist, and read
     * by the adapter, whose positions index it directly.
     */
    public static ArrayList<MusicInfo> al_musiclist;
    /**
     * Entry now playing; a MusicInfo whose serial is null means nothing is selected, which
     * get_nextmusic, getView, the stop button and the row click all check.
     */
    public static MusicInfo currentmusic;
    /**
     * Play mode flipped between LOOP and FORWORD by btn_playtype; onCreate starts it at FORWORD.
     */
    public static PlayType playtype;
    /**
     * ISPLAY and ISPREPARED decide what the pause/continue button does in onClick; neither is
     * written in this class.
     */
    public static boolean ISPREPARED;
    public static boolean ISPLAY;
    /**
     * Static, so it survives the activity being created again: once a logged-in fetch has been
     * sent, load_remote_musiclist skips later fetches unless a failure path in get_musiclist sets
     * it back to true.
     */
    private static boolean refresh_musiclist = true;
    /**
     * Created once in onCreate and then shared by later instances because it is static.
     */
    public static Tencent mTencent;
    private IWXAPI api;
    public static CircleImageView imbtn_userhead;
    /**
     * Internal files directory with a trailing slash; download targets and playback paths are
     * built by appending a name to it.
     */
    public static String savefilepath;
    /**
     * Permissions checked by requestPermissions; mPermissionList is refilled with the ones not yet
     * granted on each check.
     */
    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private List<String> mPermissionList = new ArrayList<>();
    private final int mRequestCode = 1002;// 权限请求码
    /**
     * Binds this activity to MusicService; the cast below throws ClassCastException unless the
     * returned binder implements IMusicPlay.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iMusicPlay = (IMusicPlay) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_music);
        MyLog.Write("PlayMusicActivity onCreate..........");
        // The permission prompt answers asynchronously, so the rest of setup carries on without
        // waiting for it.
        requestPermissions();
        // initView must run before initListener, which attaches this activity as click listener to
        // the views initView looks up.
        initView();
        initListener();
        // currentmusic must be an empty MusicInfo before any row is drawn, because getView calls
        // currentmusic.getMusic_serial() on every row.
        initData();
        playtype = PlayType.FORWORD;
        // Must be set before any play or download builds a file path from it.
        savefilepath=getApplicationContext().getFilesDir().getPath()+"/";
        // The local list is loaded first: the remote merge appends into the al_musiclist created
        // here and skips serials already present in it.
        load_local_musiclist();
        // The fetch runs on its own thread and posts its merge to the UI thread; onCreate itself
        // runs there, so that post cannot run before show_musiclist below has created
        // m_datasetadpter.
        load_remote_musiclist();
        check_local_musicfile();
        show_musiclist();
        // This api object is the one later used by selectlogintype and wxlogin.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(WXEntryActivity.WX_APP_ID);
        // permitAll removes the StrictMode thread checks for the thread running onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if( null==mTencent){
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", PlayMusicActivity.this);
        }
    }

    /**
     * Starts from an empty list so al_musiclist is not left unset when nothing is saved; a stored
     * JSON string, read from the key save_musiclist writes, replaces the list whole.
     */
    private void load_local_musiclist() {
        al_musiclist = new ArrayList<>();
        SharedPreferences settings = getSharedPreferences("musicarray", MODE_PRIVATE);
        String preferjsonStr = settings.getString("musicarrayList", "");
        if (!preferjsonStr.equals("")) {
            al_musiclist = new Gson().fromJson(preferjsonStr,
                    new TypeToken<ArrayList<MusicInfo>>() {
                    }.getType());
            if (al_musiclist.size() > 0)
                MyLog.Write("PlayMusicActivity", "读入本地音乐列表数： " + al_musiclist.size() + "个");
        }
    }

    /**
     * Creates a new adapter over the static list; later changes to al_musiclist show up only after
     * notifyDataSetChanged.
     */
    private void show_musiclist() {
        m_datasetadpter = new platelistadapter();
        lv_musiclist.setAdapter(m_datasetadpter);
    }

    /**
     * Skips the network call while refresh_musiclist is false, so a fetch already sent for a
     * logged-in user is not repeated.
     */
    private void load_remote_musiclist() {
        if (refresh_musiclist) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Passes the stored openid; get_musiclist sends the fixed "nologin" value
                    // instead when it is null.
                    get_musiclist(BaseApplication.M_USER_INFO.getUseropenid(), "music_list");
                }
            }).start();
        }
    }

    /**
     * Stores the whole list as Gson JSON under the key load_local_musiclist reads. The first
     * commit empties the preference file and the second writes the new value; both commits are
     * synchronous.
     */
    private void save_musiclist() {
        SharedPreferences pre = PlayMusicActivity.this.getSharedPreferences("musicarray", MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.clear().commit();
        String jsonStr = new Gson().toJson(al_musiclist);
        editor.putString("musicarrayList", jsonStr);
        editor.commit();
        MyLog.Write( "本地音乐列表保存成功");
    }

    /**
     * Returns false and shows the not-logged-in dialog when no openid is stored; callers then skip
     * their network work.
     */
    private boolean islogin() {
        if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
            show_Dialog("来自天王星的提示", "您还没有登录");
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onStart() {
        // Binding here pairs with unbindService in onDestroy; BIND_AUTO_CREATE creates the service
        // if it is not already running.
        super.onStart();
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    private void initView() {
        imbtn_userhead = (CircleImageView) findViewById(R.id.img_userhead);
        btPausedContinue = (Button) findViewById(R.id.bt_paused_continue);
        btStop = (Button) findViewById(R.id.bt_stop);
        btn_playtype = (Button) findViewById(R.id.btn_playtype);
        // Each tap flips the mode and sets the label to the mode just chosen: LOOP becomes
        // FORWORD, anything else becomes LOOP.
        btn_playtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playtype == PlayType.LOOP) {
                    playtype = PlayType.FORWORD;
                    btn_playtype.setText("列表循环");
                } else {
                    playtype = PlayType.LOOP;
                    btn_playtype.setText("单曲循环");
                }
            }
        });
        lv_musiclist = (ListView) findViewById(R.id.lv_musiclist);
        ImageView img_pl01 = (ImageView) findViewById(R.id.img_pl01);
        // The serial is stored as the view's tag before the download chain starts, because
        // save_download and Th_download_music read the serial back from that tag.
        img_pl01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicInfo dm = new MusicInfo("JKNVJAWE7F7834GALK", "", "", 1, false);
                view.setTag(dm.getMusic_serial());
                downloadmusic(dm.getMusic_serial(), view);
            }
        });
        ImageView img_pl02 = (ImageView) findViewById(R.id.img_pl02);
        img_pl02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicInfo dm = new MusicInfo("BNIKD893HDWKOJHWOK", "", "", 2, false);
                view.setTag(dm.getMusic_serial());
                downloadmusic(dm.getMusic_serial(), view);
            }
        });
    }

    /**
     * Header image, pause/continue and stop all go through onClick; btn_playtype and the two fixed
     * images were given their own listeners in initView.
     */
    private void initListener() {
        imbtn_userhead.setOnClickListener(this);
        btPausedContinue.setOnClickListener(this);
        btStop.setOnClickListener(this);
    }

    private void initData() {
        currentmusic = new MusicInfo();
    }

    /**
     * Picks and plays the entry after currentmusic. With nothing selected and a non-empty list it
     * plays index 0. Otherwise it scans for currentmusic's serial and, from the match at index m,
     * plays the first later entry whose isDowned is true. Example: list A (downloaded), B (not), C
     * (downloaded) with A current: m=0 matches, B is skipped, C plays. With C current, m=0 and m=1
     * do not match, m=2 is the last index, so the button shows the play icon and nothing new
     * starts.
     */
    public static void get_nextmusic() {
        if (currentmusic.getMusic_serial() == null && al_musiclist.size() > 0) {
            currentmusic = al_musiclist.get(0);
            play_nextmusic();
        } else {
            for (int m = 0; m < al_musiclist.size(); m++) {
                MyLog.Write("al_musiclist-> " + m);
                // The last index stops the scan before its entry is compared, so a match there
                // never reaches the forward search.
                if (m == al_musiclist.size() - 1) {//最后一个
                    btPausedContinue.setBackgroundResource(R.drawable.btn_play);
                    break;
                }
                MusicInfo mi = al_musiclist.get(m);
                boolean isplaying_exist = true;
                // A null current serial makes the match test below false for every entry.
                if (currentmusic.getMusic_serial() == null)
                    isplaying_exist = false;
                if (mi.getMusic_serial().equals(currentmusic.getMusic_serial()) & isplaying_exist) {//找到列表中的播放音乐项 m
                    // n starts at 1 and keeps m + n below the list size, so only entries after the
                    // match are tried, in list order.
                    for (int n = 1; n < al_musiclist.size() - m; n++) {//向后寻找第一个下载音乐
                        if (al_musiclist.get(m + n).isDowned()) {//找到下一个
                            currentmusic = al_musiclist.get(m + n);
                            play_nextmusic();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the same savefilepath + serial + ".dat" path the row click uses, switches the button
     * to the pause icon and hands the path to the service; iMusicPlay must already be bound.
     */
    private static void play_nextmusic() {
        String path = savefilepath+currentmusic.getMusic_serial()+".dat";
        btPausedContinue.setBackgroundResource(R.drawable.btn_pause);
        iMusicPlay.playMusic(path);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // connection is assigned where it is declared, so unbindService runs on every destroy,
        // matching the bindService call in onStart.
        if (connection != null) {
            unbindService(connection);
        }
    }

    /**
     * Runs on a worker thread. Posts useropenid and query_type, each run through Ende.encode, with
     * a 4-second connect timeout, then runs the body through Ende.decode and parses the bytes as
     * UTF-8 JSON. On resp "0" the merge, save and adapter refresh are posted to the UI thread. A
     * non-200 status, a body without resp, or any protocol, I/O or JSON exception sets
     * refresh_musiclist back to true so the next onCreate fetches again; a resp other than "0"
     * leaves the flag as it was.
     */
    private void get_musiclist(String useropenid, String query_type) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
        HttpPost httpPost = new HttpPost("https://server.example/FutureMail/FutureMail_QueryURI");
        List<BasicNameValuePair> params = new ArrayList<>();
        BasicNameValuePair bPair_01;
        BasicNameValuePair bPair_02;
        try {
            // A logged-in request clears refresh_musiclist before sending; a logged-out one sends
            // "nologin" and leaves the flag true, so a later onCreate after login still fetches.
            if (BaseApplication.M_USER_INFO.getUseropenid() != null) {
                bPair_01 = new BasicNameValuePair("useropenid", Ende.encode(useropenid.getBytes("utf-8")));
                bPair_02 = new BasicNameValuePair("query_type", Ende.encode(query_type.getBytes("utf-8")));
                refresh_musiclist = false;
            } else {
                bPair_01 = new BasicNameValuePair("useropenid", Ende.encode("nologin".getBytes("utf-8")));
                bPair_02 = new BasicNameValuePair("query_type", Ende.encode("music_list".getBytes("utf-8")));
            }

            /* 添加请求参数到请求对象 */
            params.add(bPair_01);
            params.add(bPair_02);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            /* 发送请求并等待响应 */
            HttpResponse httpResponse = httpClient.execute(httpPost);
            /* 若状态码为200 ok */
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(
                        httpResponse.getEntity(), "utf-8");
                JSONObject jsonobject;
                byte[] raw_info = Ende.decode(strResult);
                jsonobject = new JSONObject(new String(raw_info, "utf-8"));
                try {
                    String resp = "";
                    if (jsonobject.has("resp")) {
                        resp = jsonobject.getString("resp");
                        String msg = jsonobject.getString("msg");
                        if ("0".equals(resp)) {
                            MyLog.Write("获取远程音乐列表成功");
                            // The list view reads al_musiclist on the UI thread, so the merge
                            // and the adapter refresh run there together.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        set_musiclist(jsonobject);
                                        save_musiclist();
                                    } catch (JSONException e) {
                                        // A malformed list keeps the entries merged before the
                                        // error in memory, skips save_musiclist, and still
                                        // refreshes the adapter below.
                                        refresh_musiclist = true;
                                        e.printStackTrace();
                                    }
                                    m_datasetadpter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        refresh_musiclist = true;
                    }
                } catch (JSONException e) {
                    refresh_musiclist = true;
                    e.printStackTrace();
                }
            } else {
                refresh_musiclist = true;
            }
        } catch (ClientProtocolException e) {
            refresh_musiclist = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            refresh_musiclist = true;
        } catch (JSONException e) {
            refresh_musiclist = true;
            e.printStackTrace();
        }
    }

    /**
     * Merges the server list into al_musiclist by serial: entries whose serial is already present
     * are left untouched, new ones are appended in server order. Then each serial in user_downlist
     * marks the matching entry downloaded, and serials not in the list are ignored. Example: local
     * [A], musiclist [A, B], user_downlist [B] gives [A, B] with B downloaded, and A keeps its
     * local name and detail. A downloaded flag already set is not cleared here.
     */
    private void set_musiclist(JSONObject jsonobject) throws JSONException {
        JSONArray jsonArray_musiclist = jsonobject.getJSONArray("musiclist");
        MyLog.Write("jsonArray_musiclist: " + jsonArray_musiclist);
        for (int i = 0; i < jsonArray_musiclist.length(); i++) {
            JSONObject jsonobjectitem = (JSONObject) jsonArray_musiclist.get(i);
            // Built before the duplicate check and dropped when the serial already exists in the
            // list.
            MusicInfo m = new MusicInfo();
            m.setMusic_serial(jsonobjectitem.getString("music_serial"));
            m.setMusic_name(jsonobjectitem.getString("music_name"));
            m.setMusic_order(jsonobjectitem.getInt("music_order"));
            m.setMusic_detail(jsonobjectitem.getString("music_detail"));
            int res = 1;//不相等
            for (MusicInfo mil : al_musiclist) {
                if (jsonobjectitem.getString("music_serial").equals(mil.getMusic_serial())) {
                    res = 0;//相等
                    break;
                }
            }
            if (res == 1) {//不相等
                al_musiclist.add(m);
            }
        }
        JSONArray jsonArray_user_downlist = jsonobject.getJSONArray("user_downlist");
        MyLog.Write("jsonArray_user_downlist: " + jsonArray_user_downlist);
        for (int i = 0; i < jsonArray_user_downlist.length(); i++) {
            JSONObject jsonobjectitem = (JSONObject) jsonArray_user_downlist.get(i);
            String music_serial = jsonobjectitem.getString("music_serial");
            for (MusicInfo mil : al_musiclist) {
                if (music_serial.equals(mil.getMusic_serial())) {
                    MyLog.Write("find already download music: " + music_serial);
                    mil.setDowned(true);
                    break;
                }
            }
        }
    }

    /**
     * Entry point of a paid download. Without an openid it only shows the login dialog; otherwise
     * the cost query runs on a new thread, carrying the clicked view so later steps can read its
     * serial tag and enable it again.
     */
    private void downloadmusic(final String musicserial, final View view) {
        if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
            show_Dialog("来自天王星的提示", "您还没有登录");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    query_music_jifen(musicserial, view);
                }
            }).start();
        }
    }

    @Override
    public void onClick(View view) {
        // Every case below, the header image included, needs the service binder; until
        // onServiceConnected has run, a tap only shows a toast.
        if ( iMusicPlay == null) {
            Toast.makeText(this, "音乐播放失败，请退出重试", Toast.LENGTH_LONG).show();
            return;
        }
        Log.e(TAG, "vid: "+view.getId());
        switch (view.getId()) {
            case R.id.img_userhead:
                // Without an openid the login chooser opens; with one, the login flow matching the
                // stored user type starts again.
                if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
                    selectlogintype();
                } else {
                    if ("WX".equals(BaseApplication.M_USER_INFO.getUsertype())) {
                        wxlogin();
                    } else if ("QQ".equals(BaseApplication.M_USER_INFO.getUsertype())) {
                        qqlogin();
                    }
                }
                break;
            case R.id.bt_paused_continue:
                // ISPLAY is tested before ISPREPARED, so a playing track pauses and a prepared,
                // paused one resumes; with neither set the tap does nothing.
                if (ISPLAY) {
                    iMusicPlay.pausedPlay();
                    btPausedContinue.setBackgroundResource(R.drawable.btn_play);
                } else if (ISPREPARED) {
                    iMusicPlay.continuePlay();
                    btPausedContinue.setBackgroundResource(R.drawable.btn_pause);
                }
                break;
            case R.id.bt_stop:
                // Stop restores the current row's look, then replaces currentmusic with an empty
                // MusicInfo so get_nextmusic and getView see nothing selected.
                iMusicPlay.stopPlay();
                btPausedContinue.setBackgroundResource(R.drawable.btn_play);
                if (currentmusic.getMusic_serial() != null) {
                    if (currentmusic.isDowned()) {//已经下载
                        // The same text color that getView gives downloaded rows.
                        listlitm_setting(currentmusic.getMusic_serial(), R.drawable.shape_nobg_corner, R.color.music_list_blue);
                    }
                }
                currentmusic = new MusicInfo();
                break;
        }
    }

    /**
     * Runs on a worker thread and asks the server what downloading musicserial costs. On resp "0"
     * a confirm dialog shows the server's msg: confirming disables the clicked view and starts
     * takeout_downmusic_jifen on another thread, declining enables it again. resp "2", any other
     * resp and the caught exceptions show a dialog and enable the view again. obj must be a View,
     * since set_btn_enable_or_disable casts it.
     */
    public void query_music_jifen(String musicserial, Object obj) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://server.example/FutureMail/FutureMail_Takeoutjifen");
        List<BasicNameValuePair> params = new ArrayList<>();
        try {
            BasicNameValuePair bPair_01 = new BasicNameValuePair("cmdtype", Ende.encode("query_download_music_jifen".getBytes("utf-8")));
            // getUseropenid must be non-null here; downloadmusic checks it before starting this
            // thread.
            BasicNameValuePair bPair_02 = new BasicNameValuePair("useropenid", Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")));
            BasicNameValuePair bPair_03 = new BasicNameValuePair("musicserial", Ende.encode(musicserial.getBytes("utf-8")));
            params.add(bPair_01);
            params.add(bPair_02);
            params.add(bPair_03);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
            set_btn_enable_or_disable(obj, true);
        }
        // SO_TIMEOUT of 5 seconds bounds how long a socket read waits for data.
        httpClient.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, 5000);
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(
                        httpResponse.getEntity(), "utf-8");
                JSONObject jsonobject = null;
                byte[] raw_info = Ende.decode(strResult);
                jsonobject = new JSONObject(new String(raw_info, "utf-8"));
                try {
                    String resp = jsonobject.getString("resp");
                    switch (resp) {
                        case "0":
                            // msg is captured by the dialog runnable, which runs later on the UI
                            // thread after this thread moves on.
                            String msg = jsonobject.getString("msg");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog dialog = new AlertDialog.Builder(PlayMusicActivity.this)
                                            .setTitle("来自爱琴星的提示")
                                            .setMessage("下载音乐需要使用光年哦，是否下载？\n\n" + msg)
                                            .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    set_btn_enable_or_disable(obj, true);
                                                }
                                            })
                                            .setPositiveButton("确定下载", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    set_btn_enable_or_disable(obj, false);
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            takeout_downmusic_jifen(obj, musicserial);
                                                        }
                                                    }).start();
                                                }
                                            }).create();
                                    dialog.show();
                                }
                            });
                            break;
                        case "2":
                            show_Dialog("来自黑洞的提示", "没有找到数据");
                            set_btn_enable_or_disable(obj, true);
                            break;
                        default:
                            show_Dialog("来自黑洞的提示", "查询光年操作失败");
                            set_btn_enable_or_disable(obj, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    show_Dialog("来自黑洞的提示", "opps.....出错了");
                    set_btn_enable_or_disable(obj, true);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
            set_btn_enable_or_disable(obj, true);
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.Write("连接服务器异常.....");
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
            set_btn_enable_or_disable(obj, true);
        } catch (JSONException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
            set_btn_enable_or_disable(obj, true);
        }
    }

    /**
     * Asks the server to charge for musicserial and return a download link. resp "0" stores the
     * new jifen value and starts Th_download_music with downloadurl and the msg field as its
     * ticket. resp "3" stores the reported jifen value and shows the charge prompt. resp "2", "7"
     * and "8" show the server's msg, and other codes and caught failures show a fixed message.
     * Each branch except "0" enables obj again; on "0" the download thread does that when it ends.
     */
    public void takeout_downmusic_jifen(Object obj, String musicserial) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://server.example/FutureMail/FutureMail_Takeoutjifen");
        List<BasicNameValuePair> params = new ArrayList<>();
        try {
            BasicNameValuePair bPair_01 = new BasicNameValuePair("cmdtype", Ende.encode("download_music".getBytes("utf-8")));
            BasicNameValuePair bPair_02 = new BasicNameValuePair("useropenid", Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")));
            BasicNameValuePair bPair_03 = new BasicNameValuePair("musicserial", Ende.encode(musicserial.getBytes("utf-8")));
            params.add(bPair_01);
            params.add(bPair_02);
            params.add(bPair_03);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
            set_btn_enable_or_disable(obj, true);
        }
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(
                        httpResponse.getEntity(), "utf-8");
                JSONObject jsonobject = null;
                byte[] raw_info = Ende.decode(strResult);
                jsonobject = new JSONObject(new String(raw_info, "utf-8"));
                try {
                    String resp = jsonobject.getString("resp");
                    String downloadurl;
                    String ticket;
                    switch (resp) {
                        case "0":
                            downloadurl = jsonobject.getString("downloadurl");
                            ticket = jsonobject.getString("msg");
                            // newjifen is read as a string and parsed with Integer.valueOf here,
                            // while case "3" reads the same field with getInt.
                            int newjifen = Integer.valueOf(jsonobject.getString("newjifen"));
                            BaseApplication.M_USER_INFO.setJifen(newjifen);
                            // The thread receives obj so it can read the serial from the view's
                            // tag and restore the view when it ends.
                            Th_download_music thd = new Th_download_music(obj, ticket, downloadurl);
                            thd.start();
                            break;
                        case "2":
                            show_Dialog("来自黑洞的提示", jsonobject.getString("msg"));
                            set_btn_enable_or_disable(obj, true);
                            break;
                        case "3":
                            String msg = jsonobject.getString("msg");
                            int nj = jsonobject.getInt("newjifen");
                            BaseApplication.M_USER_INFO.setJifen(nj);
                            promo_needcharge_jifen(obj, msg);
                            set_btn_enable_or_disable(obj, true);
                            break;
                        case "7":
                            show_Dialog("来自黑洞的提示", jsonobject.getString("msg"));
                            set_btn_enable_or_disable(obj, true);
                            break;
                        case "8":
                            show_Dialog("来自黑洞的提示", jsonobject.getString("msg"));
                            set_btn_enable_or_disable(obj, true);
                            break;
                        default:
                            show_Dialog("来自黑洞的提示", "扣除光年操作失败");
                            set_btn_enable_or_disable(obj, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
                    set_btn_enable_or_disable(obj, true);
                }
            } else {
                show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
                set_btn_enable_or_disable(obj, true);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
            set_btn_enable_or_disable(obj, true);
        } catch (IOException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
            set_btn_enable_or_disable(obj, true);
        } catch (JSONException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
            set_btn_enable_or_disable(obj, true);
        }
    }

    /**
     * The view's tag is the serial, and the matching name TextView is tagged "name_" + serial.
     * A name row scrolled off screen is not found; getView styles it when it comes back.
     */
    private void listlitm_playing(View view) {
        view.setBackgroundResource(R.drawable.shape_bg_corner);
        // The lookup runs over the whole window, so the name TextView is found wherever its row
        // sits.
        TextView view_text = (TextView) getWindow().getDecorView().findViewWithTag("name_" + view.getTag());
        if (view_text != null) {
            view_text.setTextColor(getResources().getColor(R.color.green));
            MyLog.Write("text: " + view_text.getText());
        }
    }

    /**
     * Restyles the row whose play image carries itemtag. id_fg is a color resource id, not a color
     * value. A row scrolled off screen is not found; getView styles it when it comes back.
     */
    private void listlitm_setting(String itemtag, int id_bg, int id_fg) {
        View view = this.getWindow().getDecorView();
        // id_bg is a drawable resource id applied as the play image's background.
        ImageView img_play = (ImageView) view.findViewWithTag(itemtag);
        if (img_play != null) {
            img_play.setBackgroundResource(id_bg);
        }
        TextView tv_musicname = (TextView) view.findViewWithTag("name_" + itemtag);
        if (tv_musicname != null) {
            tv_musicname.setTextColor(getResources().getColor(id_fg));
            MyLog.Write("text: " + tv_musicname.getText());
        }
    }

    /**
     * Marks the entry whose serial equals the view's tag as downloaded; the tag must be a String.
     * Only memory changes here, so Th_download_music calls save_musiclist afterwards to store the
     * flag.
     */
    private void save_download(Object obj) {
        View v = (View) obj;
        String vtag = (String) v.getTag();
        for (MusicInfo mi : al_musiclist) {
            if (vtag.equals(mi.getMusic_serial())) {
                mi.setDowned(true);
                break;
            }
        }
    }

    /**
     * Hides and dismisses the progress dialog on the UI thread, then shows showtip as a long
     * toast.
     */
    private void close_download_dialog(final Dialog da, final String showtip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                download_dialog.hide();
                download_dialog.dismiss();
                Toast.makeText(getApplicationContext(), showtip, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns everything after the last '=' when the header text contains "filename", otherwise
     * null. Example: "attachment; filename=song.dat" gives "song.dat"; quotes around the name, if
     * the header has them, stay in the result.
     */
    private String getFileName(String str) {
        if (str.contains("filename")) {
            int index = str.lastIndexOf("=");
            return str.substring(index + 1);
        }
        return null;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." segments, and accepts
     * the name only if the result still starts with the save directory plus a separator. Example:
     * "x.dat" resolves inside and passes, while "../x.dat" resolves into the parent directory and
     * fails. An IOException while resolving also returns false.
     */
    private boolean isInSaveDir(String fileName) {
        try {
            String base = new File(savefilepath).getCanonicalPath() + File.separator;
            String target = new File(savefilepath + fileName).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows msg with a single acknowledge button; the dialog is posted to the UI thread, so worker
     * threads can call this.
     */
    private void promo_dialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(PlayMusicActivity.this)
                        .setTitle("来自太阳的提示")
                        .setMessage(msg)
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).create();
                dialog.show();
            }
        });
    }

    /**
     * Offers a top-up when the balance is short: the negative button enables obj again, the
     * positive one opens WebPayActivity with a charge page URL carrying the user's openid as a
     * query parameter.
     */
    private void promo_needcharge_jifen(final Object obj, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(PlayMusicActivity.this)
                        .setTitle("来自牛郎星的提示")
                        .setMessage(msg)
                        .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                set_btn_enable_or_disable(obj, true);
                            }
                        })
                        .setPositiveButton("充值光年", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent();
                                intent.setClass(PlayMusicActivity.this, WebPayActivity.class);
                                intent.putExtra("urls", "https://server.example/FutureMail/logic/charge_query.jsp?useropenid=" + BaseApplication.M_USER_INFO.getUseropenid());
                                startActivity(intent);
                            }
                        }).create();
                dialog.show();
            }
        });
    }

    /**
     * Worker threads can call this because building and showing the dialog are posted to the UI
     * thread; each call shows a new dialog with a single dismiss button.
     */
    public void show_Dialog(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayMusicActivity.this);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Enables or disables obj on the UI thread. obj is cast to View before the type checks, so it
     * must be a View; an ImageButton passes both of the last two checks, and both set the same
     * flag.
     */
    private void set_btn_enable_or_disable(final Object obj, final boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int vid = ((View) obj).getId();
                String vtag = (String) ((View) obj).getTag();
                if (obj instanceof Button) {
                    ((Button) obj).setEnabled(flag);
                }
                if (obj instanceof ImageButton) {
                    ((ImageButton) obj).setEnabled(flag);
                }
                if (obj instanceof ImageView) {
                    ((ImageView) obj).setEnabled(flag);
                }
            }
        });
    }

    /**
     * Swaps obj's click listener on the UI thread; Th_download_music uses it so a view whose
     * download has finished plays the file instead of starting another download.
     */
    private void change_btn_listener(final Object obj, final View.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = (View) obj;
                int vid = v.getId();
                String vtag = (String) v.getTag();
                if (obj instanceof Button) {
                    ((Button) obj).setOnClickListener(listener);
                }
                if (obj instanceof ImageButton) {
                    ((ImageButton) obj).setOnClickListener(listener);
                }
                if (obj instanceof ImageView) {
                    ((ImageView) obj).setOnClickListener(listener);
                }
            }
        });
    }

    public void requestPermissions() {
        // Collects the permissions not yet granted and, if any remain, requests the whole
        // permissions array under mRequestCode; the answer arrives in onRequestPermissionsResult.
        mPermissionList.clear();
        //逐个判断你要的权限是否已经通过
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);//添加还未授予的权限
            }
        }
        //申请权限
        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any PERMISSION_DENIED result for mRequestCode opens the permission dialog; results for
        // other request codes are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;//有权限没有通过
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            if (hasPermissionDismiss) {
                showPermissionDialog();
            }
        }

    }

    //    如果没有授予权限
    AlertDialog mPermissionDialog;
    /**
     * Package name used to open this app's page in the system settings.
     */
    String mPackName = "com.alritra.shiguangyouju";

    /**
     * Builds the dialog on first use and reuses it afterwards. Both buttons go through
     * cancelPermissionDialog, which finishes the activity, so either choice closes this screen;
     * the settings button then opens the app details page for mPackName.
     */
    private void showPermissionDialog() {
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setTitle("授权通知")
                    .setMessage("已禁用权限，请前往设置->应用->时光邮局->权限中打开相关权限，否则功能无法正常运行！")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            Uri packageURI = Uri.parse("package:" + mPackName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            PlayMusicActivity.this.startActivity(intent);
                            PlayMusicActivity.this.finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //关闭页面或者做其他操作
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        mPermissionDialog.show();
    }

    //关闭对话框
    private void cancelPermissionDialog() {
        mPermissionDialog.cancel();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown runs first and its result is not used. Without a binder every key
        // returns true. While the service's MediaPlayer is playing, Back opens the exit dialog and
        // other keys return false; when it is not playing, every key returns true.
        super.onKeyDown(keyCode, event);
        Log.e(TAG, "keyCode: " + keyCode);
        if (iMusicPlay==null)
            return true;
        if (iMusicPlay.getMediaPlayer().isPlaying()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    showExitDialog();
                    return true;
                default:
                    return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Roles do not follow the button slots: the negative button confirms, saving the list,
     * stopping playback and opening MainActivity; the neutral one saves and opens MainActivity
     * while playback continues; the positive one only closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("来自爱琴星的提示");
        builder.setMessage("确定要关闭音乐播放？");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save_musiclist();
                iMusicPlay.stopPlay();
                Intent intent_to_main = new Intent();
                intent_to_main.setClass(PlayMusicActivity.this, MainActivity.class);
                startActivity(intent_to_main);
            }
        });
        builder.setNeutralButton("后台播放", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save_musiclist();
                Intent intent_to_main = new Intent();
                intent_to_main.setClass(PlayMusicActivity.this, MainActivity.class);
                startActivity(intent_to_main);
            }
        });
        builder.setPositiveButton("取消", null);
        builder.create().show();
    }

    /**
     * Adapter over the static al_musiclist; a position is used directly as an index into that
     * list.
     */
    private class platelistadapter extends BaseAdapter {

        @Override
        public int getCount() {
            // 返回列表的长度
            return al_musiclist.size();
        }

        /* 获得某一位置的数据 */
        @Override
        public Object getItem(int position) {
            MyLog.Write(al_musiclist.get(position).getMusic_name());
            // 获得列表中指定索引的数据项
            if (position < getCount() && position >= 0) {
                return al_musiclist.get(position).getMusic_name();
            } else {
                return null;
            }
        }

        /* 获得唯一标识 */
        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        /* 绘制每个Item */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores convertView, so each row's tags and
            // listeners match its current position. Downloaded entries get blue name text; the
            // current entry then overrides that with green text and the highlighted image
            // background.
            final MusicInfo mi = al_musiclist.get(position);
            ViewHolder viewHolder = new ViewHolder();
            View v = getLayoutInflater().inflate(R.layout.list_music, parent, false);
            viewHolder.tv_musicname = (TextView) v.findViewById(R.id.tv_musicname);
            viewHolder.img_play = (ImageView) v.findViewById(R.id.img_play);
            // These tags are how listlitm_setting and listlitm_playing find this row's views
            // later.
            viewHolder.tv_musicname.setTag("name_"+mi.getMusic_serial());
            viewHolder.tv_musicname.setText(mi.getMusic_name());
            if (mi.isDowned()) {//已经下载
                viewHolder.tv_musicname.setTextColor(getResources().getColor(R.color.music_list_blue));
            }
            if (currentmusic.getMusic_serial() != null && currentmusic.getMusic_serial().equals(mi.getMusic_serial())) {
                viewHolder.tv_musicname.setTextColor(getResources().getColor(R.color.green));
                viewHolder.img_play.setBackgroundResource(R.drawable.shape_bg_corner);
            }
            viewHolder.img_play.setTag(mi.getMusic_serial());
            // Tapping the name shows the entry's detail text in a dialog.
            viewHolder.tv_musicname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show_Dialog("音乐信息",mi.getMusic_detail());
                }
            });
            // A downloaded entry whose file exists and is not empty plays at once. A downloaded
            // entry with a missing or empty file passes a login check and goes straight to
            // takeout_downmusic_jifen, skipping the cost query. An entry not yet downloaded starts
            // the full downloadmusic chain.
            viewHolder.img_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MyLog.Write( "PlayMusicActivity", "播放音乐序列号："+v.getTag());
                    String path = savefilepath+mi.getMusic_serial()+".dat";
                    File f = new File(path);
                    if (mi.isDowned()) {
                        if (f.exists() && f.length() > 0) {
                            // The previous row goes back to blue text if it was downloaded or
                            // white otherwise before the new row is highlighted.
                            if (currentmusic.getMusic_serial() != null) {//先释放掉原来的
                                if (currentmusic.isDowned()) {//已经下载
                                    listlitm_setting(currentmusic.getMusic_serial(), R.drawable.shape_nobg_corner, R.color.music_list_blue);
                                } else {
                                    listlitm_setting(currentmusic.getMusic_serial(), R.drawable.shape_nobg_corner, R.color.white);
                                }
                            }
                            currentmusic = mi;
                            listlitm_playing(v);
                            btPausedContinue.setBackgroundResource(R.drawable.btn_pause);
                            iMusicPlay.playMusic(path);
                        } else {
                            if (islogin()) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        takeout_downmusic_jifen(v, mi.getMusic_serial());
                                    }
                                }).start();
                            }
                        }
                    } else {
                        downloadmusic(mi.getMusic_serial(), v);
                    }
                }
            });
            return v;
        }

        /**
         * Holds the row's two views only during one getView call; it is never stored on the row.
         */
        class ViewHolder {
            public TextView tv_musicname;
            public ImageView img_play;
        }
    }

    /**
     * Shows a chooser built from dialog_selectlogintype. Each icon dismisses it, then checks its
     * SDK: QQ needs isSupportSSOLogin to be true, WX needs the app installed, and a toast is shown
     * when the check fails.
     */
    public void selectlogintype() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_selectlogintype, null);
        ImageView img_phone = (ImageView) view.findViewById(R.id.img_phone);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        ImageView imgbt_qq = (ImageView) view.findViewById(R.id.img_qq);
        imgbt_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (!mTencent.isSupportSSOLogin(PlayMusicActivity.this)) {
                    Toast.makeText(PlayMusicActivity.this, "不支持QQ", Toast.LENGTH_SHORT).show();
                } else {
                    qqlogin();
                }
            }

        });
        ImageView imgbt_wx = (ImageView) view.findViewById(R.id.img_wx);
        imgbt_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                boolean isWXAppInstalled = api.isWXAppInstalled();
                if (!isWXAppInstalled) {
                    Toast.makeText(PlayMusicActivity.this, "不支持微信", Toast.LENGTH_LONG).show();
                } else {
                    wxlogin();
                }
            }
        });
    }

    private void qqlogin() {
        Intent intent = new Intent();
        intent.setClass(this, QQEntryActivity.class);
        startActivity(intent);
    }

    /**
     * Sends an auth request through the api registered in onCreate, with the snsapi_userinfo scope
     * and a fixed state string.
     */
    private void wxlogin() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "shiguangyouju_weixin_login";
        api.sendReq(req);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.Write("PlayMusicActivity onResume..........");
        // Reloads the avatar on every resume whenever a head URL is stored.
        if (BaseApplication.M_USER_INFO.getHeadurl() != null) {
            getHeadImage(BaseApplication.M_USER_INFO.getHeadurl());
        }
    }

    /**
     * Fetches the image on a new thread with a 1-second connect timeout, decodes it only for HTTP
     * 200 and sets the bitmap on the UI thread. BitmapFactory.decodeStream returns null for data
     * it cannot decode, which would clear the image. An IOException is logged and the current
     * image stays.
     */
    private void getHeadImage(final String imgurl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imgurl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(1 * 1000);
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imbtn_userhead.setImageBitmap(bitmap);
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
     * Runs one download after the server has charged for it: shows a progress dialog, posts
     * serial, ticket, openid and user type to downloadurl, and streams the body into savefilepath
     * under the name from Content-Disposition. On success it marks the entry downloaded, restyles
     * its row, switches obj's click to play, enables obj again and saves the list. Each failure
     * branch closes the dialog, shows a failure toast and enables obj again.
     */
    private class Th_download_music extends Thread {
        private String ticket;
        private String downloadurl;
        private Object obj;

        public Th_download_music(Object obj, String ticket, String downloadurl) {
            this.ticket = ticket;
            this.downloadurl = downloadurl;
            this.obj = obj;
        }

        @Override
        public void run() {
            final CustomDialog.Builder builder = new CustomDialog.Builder(PlayMusicActivity.this);
            // CustomDialog is built here but created and shown on the UI thread. download_dialog
            // is assigned inside that runnable; close_download_dialog reads it on the UI thread,
            // after that runnable has run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    download_dialog = builder.create();
                    download_dialog.show();
                }
            });
            try {
                View v = (View) obj;
                // The view's tag is the serial the server receives as musicserial.
                String vtag = (String) v.getTag();
                URL url = new URL(downloadurl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                //使用POST请求
                connection.setRequestMethod("POST");
                //允许输入
                connection.setDoInput(true);
                //允许输出
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                //建立连接
                connection.connect();
                OutputStream output_musicserial = connection.getOutputStream();
                String vpostfield = "";
                // The body is built by hand as form fields joined by "&", each value run through
                // Ende.encode.
                vpostfield = vpostfield + "musicserial=" + Ende.encode(vtag.getBytes("utf-8")) + "&";
                vpostfield = vpostfield + "ticket=" + Ende.encode(ticket.getBytes("utf-8")) + "&";
                vpostfield = vpostfield + "useropenid=" + Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")) + "&";
                vpostfield = vpostfield + "usertype=" + Ende.encode(BaseApplication.M_USER_INFO.getUsertype().getBytes("utf-8"));
                output_musicserial.write(vpostfield.getBytes(StandardCharsets.UTF_8));
                //记得调用此方法，否则服务器收不到数据
                output_musicserial.flush();
                output_musicserial.close();
                int code = connection.getResponseCode();
                // getContentLength returns -1 when the header is missing, so a response without a
                // length goes to the failure branch.
                int content_length = connection.getContentLength();
                if (code == HttpURLConnection.HTTP_OK && content_length > 0) {
                    String fileName = getFileName(connection.getHeaderField("Content-Disposition"));
                    // The name from the header is used only when it resolves inside savefilepath.
                    if (fileName != null && isInSaveDir(fileName)) {
                        InputStream input = connection.getInputStream();
                        FileOutputStream outputStream = new FileOutputStream(savefilepath + fileName);
                        //读写缓存
                        byte[] buffer = new byte[1024];
                        // progessperct and canceldownload are static and shared, so they are reset
                        // before this download's loop.
                        progessperct = 0;
                        canceldownload = false;
                        int len, total = 0;
                        // The loop stops once the computed percentage reaches 100, when the
                        // stream ends first, or when the static canceldownload flag is set.
                        // Example: Content-Length 2048 with a 1024-byte buffer gives total 1024
                        // (50%), then 2048 (100%), and the loop ends.
                        while (!canceldownload) {
                            len = input.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            total += len;
                            //写文件
                            outputStream.write(buffer, 0, len);
                            //计算下载百分比
                            progessperct = (int) (((float) total / content_length) * 100);
                            if (progessperct >= 100) {
                                canceldownload = true;
                            }
                        }
                        outputStream.close();
                        if (input != null) {
                            input.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                        // Below 100% the stream ended early or the flag was set elsewhere; the
                        // else branch deletes the partial file.
                        if (progessperct >= 100) {
                            File f = new File(savefilepath + fileName);
                            if (!f.exists() || f.length() == content_length) {
                                // Once the file is saved, this listener replaces the download one:
                                // it restores the previous row, finds the entry whose serial
                                // matches the clicked view's tag, highlights it and plays
                                // savefilepath + tag + ".dat".
                                View.OnClickListener listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (currentmusic.getMusic_serial() != null) {//先释放掉原来的
                                            if (currentmusic.isDowned()) {//已经下载
                                                listlitm_setting(currentmusic.getMusic_serial(), R.drawable.shape_nobg_corner, R.color.music_list_blue);
                                            } else {
                                                listlitm_setting(currentmusic.getMusic_serial(), R.drawable.shape_nobg_corner, R.color.white);
                                            }
                                        }
                                        for (MusicInfo mi : al_musiclist) {
                                            if (view.getTag().toString().equals(mi.getMusic_serial())) {
                                                currentmusic = mi;
                                                break;
                                            }
                                        }
                                        listlitm_playing(view);
                                        btPausedContinue.setBackgroundResource(R.drawable.btn_pause);
                                        iMusicPlay.playMusic(savefilepath + view.getTag() + ".dat");
                                    }
                                };
                                // save_download runs on this thread before save_musiclist, so the
                                // saved JSON already carries the new downloaded flag.
                                runOnUiThread(() -> listlitm_setting(vtag, R.drawable.shape_nobg_corner, R.color.music_list_blue));
                                save_download(obj);
                                close_download_dialog(download_dialog, "下载完成");
                                change_btn_listener(obj, listener);
                                set_btn_enable_or_disable(obj, true);
                                save_musiclist();
                            } else {
                                close_download_dialog(download_dialog, "下载资源失败");
                                set_btn_enable_or_disable(obj, true);
                            }
                        } else {
                            new File(savefilepath + fileName).delete();
                            close_download_dialog(download_dialog, "下载资源失败");
                            set_btn_enable_or_disable(obj, true);
                        }
                    } else {
                        close_download_dialog(download_dialog, "下载资源失败");
                        set_btn_enable_or_disable(obj, true);
                    }

                } else {
                    close_download_dialog(download_dialog, "下载资源失败");
                    set_btn_enable_or_disable(obj, true);
                }
            } catch (IOException e) {
                close_download_dialog(download_dialog, "下载资源失败");
                set_btn_enable_or_disable(obj, true);
                show_Dialog("来自黑洞的提示", "opps.....服务器被我吸掉了");
                e.printStackTrace();
            }

        }
    }

    private void check_local_musicfile() {
    }
}
