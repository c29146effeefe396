/*
 * Collects the delivery details for a letter whose text arrives in the starting intent (recipient
 * address, send time, public flag and photo or audio attachments) and submits it to the server
 * once the user is logged in through QQ or WeChat. A send press runs check_senttime,
 * check_emailformat and a login check, may warn about attachments that are not yet uploaded, asks
 * for confirmation, then on a worker thread get_CreateMailTicket obtains a ticket and do_sendmail
 * posts every field through Ende.encode. Photo attachments go from the gallery or camera result in
 * onActivityResult to a system crop into Crop.jpg, then through query_jifen and
 * takeout_uploadserial, which charge the account and store an upload serial, to th_upload_image,
 * which uploads the image and stores the returned attachment serial. The screen shares
 * BaseApplication.M_USER_INFO for login data and the CheckAttchement records for attachments, and
 * check_attchement redraws the attachment icons from those records.
 */
package com.alritra.shiguangyouju;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritra.shiguangyouju.c.CheckAttchement;
import com.alritra.shiguangyouju.c.Getuploadsrv;
import com.alritra.shiguangyouju.c.SelectPicturePopupWindow;
import com.alritra.shiguangyouju.c.Uploadimage;
import com.alritra.shiguangyouju.m.Constant;
import com.alritra.shiguangyouju.m.UploadResult;
import com.alritra.shiguangyouju.util.CircleImageView;
import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.util.HttpRequestUtil;
import com.alritra.shiguangyouju.util.HttpResCallback;
import com.alritra.shiguangyouju.util.MyLog;
import com.alritra.shiguangyouju.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.qqsdk.QQEntryActivity;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class SentActivity extends AppCompatActivity {
    private static final String TAG = "SentActivity";
    /**
     * Filled in a fixed order: mailcontent in onCreate, sendtime by check_senttime and sendto by
     * check_emailformat. promo_emailaddress and do_sendmail read all three, so both checks must
     * pass before either of those methods runs.
     */
    private String mailcontent;
    private String sendto;
    private String sendtime;
    private EditText edt_sendto;
    private CheckBox cb_ispublic;
    private Button btn_1m,btn_3m,btn_6m,btn_12m,btn_36m,btn_60m,btn_120m,btn_xxm;
    private Button btn_sendmail;
    private ImageView bg,img_photo,img_cidai;
    private ImageButton imbtn_attche;
    private Uri imageUri;
    private Uri cropimageUri;
    private AlertDialog del_attchedlg;
    private SelectPicturePopupWindow mPopupWindow;
    /**
     * Static, so it always holds the view of the most recently created instance; onCreate copies
     * the main screen's avatar into it and getHeadImage later replaces that with the downloaded
     * bitmap.
     */
    public static CircleImageView imbtn_userhead;

    private IWXAPI api;
    /**
     * Static and created in onCreate only while it is still null, so later instances of this
     * screen reuse the same instance; selectlogintype calls isSupportSSOLogin on it.
     */
    public static Tencent mTencent;

    /**
     * Number of days added to the current time to form sendtime. It starts at 31, matching the
     * one-month button, and each period button overwrites it. The value 0 is reserved for the
     * custom button and makes check_senttime take the date from btn_xxm's text.
     */
    private int addday = 31;

    /**
     * Id passed to showDialog in btn_xxmclick and matched in onCreateDialog to build the date
     * picker.
     */
    final int DATE_DIALOG = 1;
    /**
     * Seeded from today's date in onCreate with Calendar's zero-based month; onDateSet later
     * overwrites all three with the picked date and stores the month one-based.
     */
    int mYear;
    int mMonth;
    int mDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent);
        Log.e("shiguangyouju",TAG+"  onCreate......");

        requestPermissions();

        // The starting intent must carry extras, since getExtras() returns null when there are
        // none; a missing mailcontent key leaves the field null and do_sendmail would then fail on
        // getBytes.
        mailcontent = this.getIntent().getExtras().getString("mailcontent");
        final Calendar mycalendar = Calendar.getInstance();
        mYear = mycalendar.get(Calendar.YEAR);
        mMonth = mycalendar.get(Calendar.MONTH);
        mDay = mycalendar.get(Calendar.DAY_OF_MONTH);
        cb_ispublic = findViewById(R.id.cb_ispublic);
        cb_ispublic.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                show_ispublic_dialog(v.getContext());
            }
        });
        edt_sendto = findViewById(R.id.edt_sendto);
        bg = findViewById(R.id.bg);
        imbtn_userhead = findViewById(R.id.btn_userheadimg);
        imbtn_userhead.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // With no open id the user is not logged in, so the login chooser opens; otherwise
                // the login for the stored type runs again, and a user type other than WX or QQ
                // leaves the click with no effect.
                if(BaseApplication.M_USER_INFO.getUseropenid() == null){
                    selectlogintype();
                }else{
                    if("WX".equals(BaseApplication.M_USER_INFO.getUsertype())){
                        wxlogin();
                    }else if("QQ".equals(BaseApplication.M_USER_INFO.getUsertype())){
                        qqlogin();
                    }
                }
            }
        });
        // Shows the main screen's current avatar right away when logged in; onResume may replace
        // it with a fresh download from the stored head image URL.
        if(BaseApplication.M_USER_INFO.getUseropenid() != null){
            imbtn_userhead.setImageDrawable(MainActivity.img_userhead.getDrawable());
        }
        ImageView btn_goback = findViewById(R.id.btn_back);
        btn_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_sendmail = findViewById(R.id.btn_sendmail);
        btn_sendmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order on purpose: check_senttime sets sendtime and
                // check_emailformat sets sendto, and both values must be in place before
                // promo_emailaddress shows them. Each check shows its own dialog and stops the
                // send when it fails.
                if(!check_senttime())
                    return;
                if(!check_emailformat())
                    return;
                // Without a login the chooser opens and the send stops here; after logging in, the
                // user has to press send again.
                if(BaseApplication.M_USER_INFO.getUseropenid() == null){
                    selectlogintype();
                    return;
                }
                //有图片或录音附件尚未上传时，先提示用户
                if((CheckAttchement.checkhas_photo(SentActivity.this) && CheckAttchement.checkhas_photo_attcheserial(SentActivity.this) == null) ||
                        CheckAttchement.checkhas_audio(SentActivity.this) && CheckAttchement.checkhas_audio_attcheserial(SentActivity.this) == null){
                    // Only a photo or recording that exists but has no attachment serial triggers
                    // this warning; attachments already uploaded or absent go straight to address
                    // confirmation.
                    promo_hasattchement();
                }else{
                    promo_emailaddress();
                }
            }
        });
        btn_1m = findViewById(R.id.btn_1m);
        btn_3m = findViewById(R.id.btn_3m);
        btn_6m = findViewById(R.id.btn_6m);
        btn_12m = findViewById(R.id.btn_12m);
        btn_36m = findViewById(R.id.btn_36m);
        btn_60m = findViewById(R.id.btn_60m);
        btn_120m = findViewById(R.id.btn_120m);
        btn_xxm = findViewById(R.id.btn_xxm);

        imbtn_attche = findViewById(R.id.imbtn_attche);
        imbtn_attche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete_attchement_dialog();
            }
        });

        img_photo = findViewById(R.id.img_photo);
        img_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on every tap, so mPopupWindow only refers to the most
                // recent one.
                mPopupWindow = new SelectPicturePopupWindow(SentActivity.this);
                mPopupWindow.showPopupWindow(SentActivity.this);
            }
        });

        img_cidai = findViewById(R.id.img_cidai);
        img_cidai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(SentActivity.this,AudioRecordActivity.class);
                startActivity(intent);
            }
        });

        // The WeChat API object must be registered here before wxlogin sends a request or
        // selectlogintype calls isWXAppInstalled.
        api = WXAPIFactory.createWXAPI(this,null);
        api.registerApp(WXEntryActivity.WX_APP_ID);

        //允许在主线程中进行网络请求
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // setThreadPolicy applies to the calling thread, here the main thread, and permitAll lifts
        // every StrictMode thread check, not only the network one.
        StrictMode.setThreadPolicy(policy);

        // The Tencent instance is created only once and then shared through the static field.
        if(mTencent == null){
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", SentActivity.this);
        }
    }

    /**
     * Builds the dialog that lists deletable uploaded attachments. An entry is shown only when the
     * matching attachment serial exists, so with no uploaded attachments the dialog holds only its
     * title and OK button.
     */
    private void delete_attchement_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_delete_attchement,null);
        builder.setView(layout);
        builder.setTitle("已上传附件");
        TextView tv_delphotoattche = layout.findViewById(R.id.tv_del_photoattche);
        tv_delphotoattche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // del_attchedlg is read when the user taps, not when this listener is created, so
                // it already refers to the dialog assigned at the end of this method.
                show_del_photo_dialog(v.getContext(),del_attchedlg);
            }
        });
        TextView tv_delaudioattche = layout.findViewById(R.id.tv_del_audioattche);
        tv_delaudioattche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_del_audio_dialog(v.getContext(),del_attchedlg);
            }
        });
        if(CheckAttchement.checkhas_photo_attcheserial(this) == null){
            tv_delphotoattche.setVisibility(View.GONE);
        }else{
            tv_delphotoattche.setVisibility(View.VISIBLE);
        }
        if(CheckAttchement.checkhas_audio_attcheserial(this) == null){
            tv_delaudioattche.setVisibility(View.GONE);
        }else {
            tv_delaudioattche.setVisibility(View.VISIBLE);
        }

        // The OK button has an empty handler; AlertDialog closes the dialog by default, so
        // pressing it just dismisses the list.
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // Stored in the field so the two entry listeners can dismiss this dialog before opening
        // their confirmation prompts.
        del_attchedlg = builder.create();
        del_attchedlg.show();
    }

    private void show_del_photo_dialog(Context context, AlertDialog del_attchedlg) {
        // Closes the attachment list first, so only the delete confirmation stays on screen.
        del_attchedlg.dismiss();
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("来自木星的提示")
                .setMessage("删除图片附件后重新上传需要再次扣除光年哦，是否删除图片？")
                .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton("删除已上传图片", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the local photo, its attachment serial and its upload serial
                        // together, which is why the message warns that uploading again costs
                        // another charge; check_attchement then redraws the icons from the new
                        // state.
                        CheckAttchement.delete_photo(SentActivity.this.getApplicationContext());
                        CheckAttchement.delete_photo_attcheserial(SentActivity.this.getApplicationContext());
                        CheckAttchement.delete_photo_uploadserial(SentActivity.this.getApplicationContext());
                        check_attchement();
                    }
                }).create().show();
    }

    private void show_del_audio_dialog(Context context,AlertDialog del_attchedlg) {
        del_attchedlg.dismiss();
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("来自土星的提示")
                .setMessage("删除录音附件后重新上传需要再次扣除光年哦，是否删除录音？")
                .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton("删除已上传录音", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same three-step removal as for the photo, applied to the audio records,
                        // followed by an icon refresh.
                        CheckAttchement.delete_audio(SentActivity.this.getApplicationContext());
                        CheckAttchement.delete_audio_attcheserial(SentActivity.this.getApplicationContext());
                        CheckAttchement.delete_audio_uploadserial(SentActivity.this.getApplicationContext());
                        check_attchement();
                    }
                }).create().show();
    }

    private void promo_hasattchement() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("来自水星的提示")
                .setMessage("检测到当前有附件未上传，未上传的附件不会添加到邮件中，是否继续发送？")
                .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continuing goes to the same address confirmation used when no attachment
                        // is pending, so the pending attachments are left out of the mail.
                        promo_emailaddress();
                    }
                })
                .create().show();
    }

    /**
     * The CheckBox has already toggled before this click listener runs, so the two buttons set the
     * final state explicitly; closing the dialog without a button keeps whatever the tap toggled.
     */
    private void show_ispublic_dialog(Context CTX){
        AlertDialog.Builder b = new AlertDialog.Builder(CTX);
        b.setTitle("来自金星的提示")
                .setMessage("如设置为“公开”邮件那么其他用户也有机会看见邮件内容\n\n但无论是否选择“公开”，您上传的图片和录音都【不会】被曝光。")
                .setNegativeButton("这是偶的小秘密", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cb_ispublic.setChecked(false);
                    }
                })
                .setPositiveButton("设置为公开邮件", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cb_ispublic.setChecked(true);
                    }
                }).create().show();
    }

    /**
     * Starts the system crop activity on the picked or captured image and makes it write the
     * result to Crop.jpg in the public Documents folder, where th_upload_image later reads it.
     */
    private void startPhotoZoom(Uri uri){
        File fileCrop = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS),"Crop.jpg");
        try{
            // The old Crop.jpg is deleted and an empty file created, so the crop writes into a
            // fresh file rather than next to a previous result.
            if(fileCrop.exists()) {
                fileCrop.delete();
            }
            fileCrop.createNewFile();
        }catch (IOException e){
            e.printStackTrace();
            // When the file cannot be created a dialog is posted, but the crop is still started
            // with the same output URI.
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        }
        cropimageUri = Uri.fromFile(fileCrop);
        Intent cropintent = new Intent("com.android.camera.action.CROP");
        cropintent.setDataAndType(uri,"image/*");
        // From Android N on, the input may be a content URI, so the crop app is given temporary
        // read access to it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            cropintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cropintent.putExtra("crop", "true");
        cropintent.putExtra("scale", true);

        // With return-data false the cropped image is not returned inside the result intent; it is
        // written only to the EXTRA_OUTPUT file.
        cropintent.putExtra("return-data", false);
        cropintent.putExtra(MediaStore.EXTRA_OUTPUT,cropimageUri);
        cropintent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 图片格式
        cropintent.putExtra("noFaceDetection", true);// 取消人脸识别
        // No case handles request code PHOTOZOOM in onActivityResult. The result is picked up from
        // Crop.jpg when an upload starts.
        startActivityForResult(cropintent,Constant.PHOTOZOOM);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        // Only successful results are handled; a cancelled gallery pick or camera shot falls
        // through to the super call with nothing else done.
        if(resultCode == RESULT_OK) {
            switch (requestCode){
                // OPEN_GALLERY carries a picked gallery image in data.getData(). Below N, it is converted
                // to a file URI built from the DATA column path.
                case Constant.OPEN_GALLERY:
                    // Looks up the DATA column of the picked item to get its file path; if the
                    // query returns no row, no crop is started.
                    Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        Log.e(TAG,"pick from gallery: " + path);

                        // From N on, the original content URI is passed with a read grant, because
                        // a file URI shared with another app would throw FileUriExposedException;
                        // below N the file path from the cursor is used instead.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                            startPhotoZoom(data.getData());
                        }else{
                            Uri pathUri = Uri.fromFile(new File(path));
                            startPhotoZoom(pathUri);
                        }

                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                case Constant.OPEN_CAMERA:
                    // The camera was told to save to output_image.jpg in Documents; from N on,
                    // that file is reached through a FileProvider content URI for the reason given
                    // above, and below N through a plain file URI.
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        /**
                         * 适配Android7.0拍照 照片问题
                         */
                        File file = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS),"output_image.jpg");
                        imageUri = FileProvider.getUriForFile(SentActivity.this,
                                "com.alritra.shiguangyouju.fileprovider", file);
                        startPhotoZoom(imageUri);
                    } else{
                        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
                        imageUri = Uri.fromFile(new File(path + "/output_image.jpg"));
                        startPhotoZoom(imageUri);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the recipient and the first ten characters of sendtime, which is the yyyy-MM-dd part
     * of both the computed format yyyy-MM-dd HH:mm:ss and the custom date text. The ticket request
     * runs on a new thread because get_CreateMailTicket blocks on HTTP and then calls do_sendmail
     * on that same thread.
     */
    private void promo_emailaddress(){
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("请确认送件地址,由于填写错误的邮箱地址而收不到信件")
                .setMessage(sendto+"\n\n发送时间：\n\n" + sendtime.substring(0, 10) + "日")
                .setNegativeButton("再看看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton("确定无误", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //采用线程来请求互联网
                        if(BaseApplication.M_USER_INFO.getUseropenid() != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    get_CreateMailTicket(BaseApplication.M_USER_INFO.getUseropenid(),BaseApplication.M_USER_INFO.getUsertype());
                                }
                            }).start();
                        }else{
                            // The login is checked again at confirmation time, since a failed
                            // ticket request clears the open id; without it, the chooser opens
                            // instead of sending.
                            selectlogintype();
                        }
                    }
                }).create().show();
    }
    // 验证Email
    private  boolean isEmail(String email) {
        // The local part allows letters, digits, underscore, hyphen and dot. The domain is either
        // a bracketed group of three dotted numbers or one or more labels that each end in a dot.
        // It then needs a final part of two or more letters or one to three digits, plus an
        // optional closing bracket. Spaces match nowhere, so leading or trailing blanks fail.
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";

        // The pattern is compiled anew on every call; matches() requires the whole string to fit,
        // not just part of it.
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Sets sendtime as a side effect and returns false only when no custom date has been picked
     * yet.
     */
    private boolean check_senttime() {
        if (addday == 0)
            sendtime = btn_xxm.getText().toString();
        else {
            // A preset period adds addday days to now; with the default 31, the time is shifted by
            // 31 × 86,400 = 2,678,400 seconds and formatted with seconds.
            sendtime = getNewDate("yyyy-MM-dd HH:mm:ss", addday);
        }
        // The custom period with no date picked yet still reads 自定义.
        if("自定义".equals(sendtime)) {
            show_Dialog("来自北斗七星的提示","未设置发送时间");
            return false;
        }
        return true;
    }

    //检查邮件格式
    private boolean check_emailformat(){
        // The text is used exactly as typed, with no trimming, so a space typed before or after
        // the address makes isEmail fail.
        sendto = edt_sendto.getText().toString();

        if (!isEmail(sendto)) {
            AlertDialog.Builder b1  = new AlertDialog.Builder(SentActivity.this);
            b1.setTitle("请检查内容")
                    .setMessage("email 地址格式不正确")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
            return false;
        }
        return true;
    }
    //执行邮件发送（采用固定的http包格式发送。）
    private void do_sendmail(final String fromwho, final String user_type, final String ticket){
        // The send button is disabled on the UI thread for the duration of the request, because
        // this method runs on the worker thread; each failure branch of the callback enables it
        // again.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                btn_sendmail.setEnabled(false);
            }
        });

        Log.e("shiguangyouju","in sendmail thread......");
        // Every value is turned into UTF-8 bytes and passed through Ende.encode before going into
        // the form map, and the server reply is decoded with Ende.decode in the callback below.
        HashMap<String,String> postparmap = new HashMap<>();
        try {
            postparmap.put("sendto", Ende.encode(sendto.getBytes("utf-8")));
            postparmap.put("sendtime", Ende.encode(sendtime.getBytes("utf-8")));
            postparmap.put("fromwho", Ende.encode(fromwho.getBytes("utf-8")));
            // The public flag is sent as the string 1 or 0, taken from the checkbox at the moment
            // of sending.
            String ispublic = cb_ispublic.isChecked()?"1":"0";
            postparmap.put("ispublic",Ende.encode(ispublic.getBytes("utf-8")));
            postparmap.put("mailcontent", Ende.encode(mailcontent.getBytes("utf-8")));
            postparmap.put("user_type",Ende.encode(user_type.getBytes("utf-8")));
            postparmap.put("ticket", Ende.encode(ticket.getBytes("utf-8")));
            postparmap.put("version", Ende.encode("v6".getBytes("utf-8")));
            //附件的标志位
            int atta = 0;
            // Counts uploaded attachments: 0, 1 or 2 depending on which serials exist. Any count
            // other than zero sends isattche as 1, so one photo or one recording is enough.
            if(CheckAttchement.checkhas_photo_attcheserial(SentActivity.this) != null) {
                atta = 1;
            }
            if( CheckAttchement.checkhas_audio_attcheserial(SentActivity.this) != null) {
                atta = atta + 1;
            }
            if(atta != 0){
                postparmap.put("isattche", Ende.encode("1".getBytes("utf-8")));
            }else{
                postparmap.put("isattche",Ende.encode("0".getBytes("utf-8")));
            }
            // Each attachment field is always present: it carries the stored serial when there is
            // one and an encoded empty string otherwise.
            if(CheckAttchement.checkhas_photo_attcheserial(SentActivity.this) != null) {
                postparmap.put("imageattche", Ende.encode(CheckAttchement.checkhas_photo_attcheserial(SentActivity.this).getBytes("utf-8")));
            }else{
                postparmap.put("imageattche", Ende.encode(("").getBytes()));
            }
            if( CheckAttchement.checkhas_audio_attcheserial(SentActivity.this) != null) {
                postparmap.put("audioattche", Ende.encode(CheckAttchement.checkhas_audio_attcheserial(SentActivity.this).getBytes("utf-8")));
            }else{
                postparmap.put("audioattche", Ende.encode(("").getBytes()));
            }
        } catch (UnsupportedEncodingException e1) {
            // UTF-8 is a charset every Java platform must support, so this handler is not expected
            // to run.
            e1.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        }
        // The callback parses the decoded reply and shows each result inside runOnUiThread, so its
        // dialogs do not depend on which thread the callback runs on.
        HttpResCallback cb = new HttpResCallback() {
            @Override
            public void onRespose(String respJson) {
                try {
                    // The reply is decoded with Ende.decode, read as UTF-8 and parsed; a missing
                    // resp or msg key makes getString throw JSONException, which shows the generic
                    // error dialog.
                    JSONObject jsonObject = new JSONObject(new String(Ende.decode(respJson),"utf-8"));

                    String resp = jsonObject.getString("resp");
                    String msg = jsonObject.getString("msg");

                    // On success both attachment serials are cleared, so a following letter does
                    // not carry these attachments. The send button stays disabled, and confirming
                    // the dialog finishes the screen.
                    if("0".equals(resp)) {
                        //成功发送后将当前的上传标志给清除掉
                        CheckAttchement.delete_photo_attcheserial(SentActivity.this);
                        CheckAttchement.delete_audio_attcheserial(SentActivity.this);
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SentActivity.this);
                                builder.setTitle("发送成功")
                                        .setMessage(msg)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).create().show();
                            }
                        });
                    }else if("2".equals(resp)){
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                AlertDialog.Builder b  = new AlertDialog.Builder(SentActivity.this);
                                b.setTitle("发送失败")
                                        .setMessage(msg)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                                btn_sendmail.setEnabled(true);
                            }
                        });
                    }else if("5".equals(resp)){
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                AlertDialog.Builder b  = new AlertDialog.Builder(SentActivity.this);
                                b.setTitle("发送失败")
                                        .setMessage(msg)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                                btn_sendmail.setEnabled(true);
                            }
                        });
                    } else{
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                AlertDialog.Builder b  = new AlertDialog.Builder(SentActivity.this);
                                b.setTitle("发送失败")
                                        .setMessage(msg)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                                btn_sendmail.setEnabled(true);
                            }
                        });
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                }
            }
        };
        // The request is handed to HttpRequestUtil together with the callback and the encoded map;
        // the result is handled only in the callback above.
        HttpRequestUtil.sendPostRequest(cb, "https://www.futuremail.example/FutureMail/FutureMail_Create",postparmap,null);
    }

    //获取ticket,登录成功才能发送邮件。
    private void get_CreateMailTicket(String useropenid,String user_type){
        HttpClient httpclient = new DefaultHttpClient();
        // Only the connection timeout of 4000 ms is set here; no read timeout is given for this
        // request.
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);//设置超时
        HttpPost httppost = new HttpPost("https://www.futuremail.example/FutureMail/FutureMail_Action_Ticket");//注意换成自己的服务器地址

        // 设置参数
        List<NameValuePair> parms = new ArrayList<>();
        BasicNameValuePair par1 = null;
        BasicNameValuePair par2 = null;
        BasicNameValuePair par3 = null;
        try {
            // The action name, open id and user type are each Ende-encoded and then sent as a
            // UTF-8 form body.
            par1 = new BasicNameValuePair("action_name",Ende.encode("createmail".getBytes("utf-8")));
            par2 = new BasicNameValuePair("user_openid",Ende.encode(useropenid.getBytes("utf-8")));
            par3 = new BasicNameValuePair("user_type",Ende.encode(user_type.getBytes("utf-8")));
            parms.add(par1);
            parms.add(par2);
            parms.add(par3);
            httppost.setEntity(new UrlEncodedFormEntity(parms, "utf-8"));

            HttpResponse response = httpclient.execute(httppost);
//请求成功后取得服务器返回值
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Any status other than 200 ends the method without a message.
                String respstr = EntityUtils.toString(response.getEntity(), "utf-8");
                JSONObject jsonObject = new JSONObject(new String(Ende.decode(respstr),"utf-8"));

                try{
                    // {"ticket":"","resp":"0","msg":""}
                    if(jsonObject.has("resp")){
                        String resp = jsonObject.getString("resp");
                        String msg = jsonObject.getString("msg");

                        // On resp 0 the ticket is passed to do_sendmail together with the open id
                        // and user type read again from M_USER_INFO.
                        if("0".equals(resp)){
                            String tk = jsonObject.getString("ticket");
                            do_sendmail(BaseApplication.M_USER_INFO.getUseropenid(), BaseApplication.M_USER_INFO.getUsertype(),tk);
                        }else if("2".equals(resp)){
                            // 清空当前登录验证的数据
                            BaseApplication.M_USER_INFO.setUseropenid(null);
                            // With the open id cleared, the next send press fails the login check
                            // and opens the login chooser.
                            BaseApplication.M_USER_INFO.setUsertype(null);
                            show_Toast(msg,Toast.LENGTH_LONG);
                        }else if("3".equals(resp)){
                            show_Toast(msg,Toast.LENGTH_LONG);
                        }else if("5".equals(resp)){
                            show_Toast(msg,Toast.LENGTH_LONG);
                        }else if("9".equals(resp)){
                            show_Toast(msg,Toast.LENGTH_LONG);
                        }else{
                            show_Toast(msg,Toast.LENGTH_LONG);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                }
            }
        }catch (ClientProtocolException e){
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        } catch (IOException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        } catch (JSONException e) {
            MyLog.Write("getticket 解包失败.....");
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        }
    }

    /**
     * Posts the toast to the UI thread, so worker threads may call it directly.
     */
    public void show_Toast(final String str,final int timeshow){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SentActivity.this, str, timeshow).show();
            }
        });
    }

    /**
     * Posts a framework AlertDialog to the UI thread, so the network threads use it for every
     * error message; it closes itself on its single button.
     */
    public void show_Dialog(final String title, final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SentActivity.this);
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

    //qq第三方登录
    private void qqlogin() {
        // QQ login is handed over entirely to QQEntryActivity; this screen only starts it.
        Intent intent = new Intent();
        intent.setClass(this,QQEntryActivity.class);
        startActivity(intent);
    }
    //微信第三方登录
    //登录微信
    private void wxlogin() {

        // Requires api to be registered, which onCreate does. The state value is sent with the
        // auth request and returned in its response.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "shiguangyouju_weixin_login";
        api.sendReq(req);
    }
    /**
     * Works in whole seconds: the current time is cut to seconds, 86,400 × addDay is added, and
     * the sum is turned back into milliseconds, so any sub-second part of now is dropped. For the
     * longest preset of 3650 days the product is 315,360,000, which still fits in an int.
     */
    public static String getNewDate(String format, int addDay) {
        Format f = new SimpleDateFormat(format);
        long datetime = new Date().getTime()/1000 + 60*60*24*addDay;
        Date d = new Date();
        d.setTime(datetime*1000);
        return f.format(d);
    }
    /**
     * Each period button sets addday and gives the clicked view the white background and the other
     * seven buttons the red one, so exactly one period looks selected.
     */
    public void btn_1mclick(View v){
        addday = 31;
        v.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_writebg));
        btn_3m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_xxm.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_6m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_12m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_36m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_60m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_120m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
    }

    public void btn_3mclick(View v) {
        Log.d("shiguangyouju", "btn_3mclick: click the 3m");
        // Three months are counted as three 31-day months, which is 93 days.
        addday = 31 + 31 + 31;
        v.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_writebg));
        btn_1m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_xxm.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_6m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_12m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_36m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_60m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_120m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
    }

    public void btn_6mclick(View v) {
        // Six months are counted as a flat 180 days, not as 6 × 31.
        addday = 180;
        v.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_writebg));
        btn_1m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_xxm.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_3m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_12m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_36m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_60m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_120m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
    }

    public void btn_12mclick(View v) {
        addday = 365;
        v.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_writebg));
        btn_1m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_xxm.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_6m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_3m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_36m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_60m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_120m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
    }

    public void btn_36mclick(View v) {
        addday = 1095;
        v.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_writebg));
        btn_1m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_xxm.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_6m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_12m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_3m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_60m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_120m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
    }

    public void btn_60mclick(View v) {
        addday = 1825;
        v.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_writebg));
        btn_1m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_xxm.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_6m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_12m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_36m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_3m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_120m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
    }

    public void btn_120mclick(View v) {
        addday = 3650;
        v.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_writebg));
        btn_1m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_xxm.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_6m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_12m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_36m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_60m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_3m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
    }

    /**
     * Sets addday to 0, the value check_senttime treats as a custom date, and opens the date
     * picker. Until a date is picked, the button still reads 自定义 and check_senttime blocks the
     * send.
     */
    public void btn_xxmclick(View v) {
        addday = 0;
        v.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_writebg));
        btn_1m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_3m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_6m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_12m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_36m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_60m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        btn_120m.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.drawable.roundcorner_redbg));
        // The deprecated managed dialog API calls onCreateDialog only the first time for this id
        // and reuses that dialog afterward.
        showDialog(DATE_DIALOG);
    }

    /**
     * Writes the picked date into btn_xxm's text, which check_senttime then uses as sendtime.
     */
    private DatePickerDialog.OnDateSetListener mdateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            mYear = year;
            // DatePicker gives months from 0, so one is added for the text; for example, a picked
            // month index of 2 becomes 3.
            mMonth = month + 1;
            mDay = day;
            SimpleDateFormat seldatef = new SimpleDateFormat("yyyy-MM-dd");

            try {
                // Parsing the unpadded year-month-day string and formatting it again produces
                // zero-padded text, so month 3 and day 5 come out as 03 and 05, always ten
                // characters.
                Date dd = seldatef.parse(String.valueOf(mYear) + "-" + String.valueOf(mMonth) + "-" + String.valueOf(mDay));

                btn_xxm.setText(seldatef.format(dd));
            } catch (ParseException e) {
                e.printStackTrace();
                show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            }
        }
    };


    @Override
    protected Dialog onCreateDialog(int id){
        if (id == DATE_DIALOG){
            // The picker opens on the date held in mYear, mMonth and mDay.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this,mdateListener,mYear,mMonth,mDay);
            // The earliest date allowed is 86,400,000 ms, one day, after now, so today cannot be
            // picked.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis()+ 1000*60*60*24);
            return datePickerDialog;
        }
        // Any id other than DATE_DIALOG gets no dialog.
        return null;
    }

    public void  selectlogintype() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SentActivity.this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_selectlogintype, null);
        ImageView img_phone = layout.findViewById(R.id.img_phone);

        builder.setView(layout);
        // show() both displays the dialog and returns it, and the icon listeners below keep that
        // reference to close the chooser before starting a login.
        final android.app.AlertDialog dialog = builder.show();
        ImageView img_qq = layout.findViewById(R.id.img_qq);
        img_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // If QQ single sign-on is not supported, a toast is shown and no login starts.
                if(!mTencent.isSupportSSOLogin(SentActivity.this)){
                    Toast.makeText(SentActivity.this, "不支持QQ", Toast.LENGTH_SHORT).show();
                    return;
                }
                qqlogin();
            }
        });
        ImageView img_wx = layout.findViewById(R.id.img_wx);

        img_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // If the WeChat app is not installed, a toast is shown and no login starts.
                if(!api.isWXAppInstalled()){
                    Toast.makeText(SentActivity.this, "不支持微信", Toast.LENGTH_LONG).show();
                    return;
                }
                wxlogin();
            }
        });

    }

    public void perview_photo() {
        Intent intent = new Intent(SentActivity.this,PerviewPhotoActivity.class);
        startActivity(intent);
    }


    /* 请求扣除光年并获取上传图片的序列号
     *  成功时保存序列号和新的光年数，cmdtype 为 upload_image 时开始上传图片；
     *  光年不足时提示充值。
     */
    public void takeout_uploadserial(final String cmdtype){
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://www.futuremail.example/FutureMail/FutureMail_Takeoutjifen");//注意换成自己的服务器地址

        // 设置参数
        List<NameValuePair> parms = new ArrayList<>();
        BasicNameValuePair par1 = null;
        BasicNameValuePair par2 = null;
        try {
            par1 = new BasicNameValuePair("cmdtype", Ende.encode(cmdtype.getBytes("utf-8")));
            par2 = new BasicNameValuePair("useropenid", Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")));
            parms.add(par1);
            parms.add(par2);
            httppost.setEntity(new UrlEncodedFormEntity(parms, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
            e.printStackTrace();
        }
        try {
            HttpResponse response = null;

            // No timeout is set on this client, unlike query_jifen and get_CreateMailTicket.
            response = httpclient.execute(httppost);
            //请求成功后取得服务器返回值
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String respStr = EntityUtils.toString(response.getEntity(), "utf-8");
                JSONObject jsonObject = new JSONObject(new String(Ende.decode(respStr),"utf-8"));

                try{
                    String resp = jsonObject.getString("resp");
                    switch (resp) {
                        case "0":
                            String uploadserial = jsonObject.getString("uploadserial");
                            int newjifen = jsonObject.getInt("newjifen");
                            // The upload serial is saved before the upload thread starts, because
                            // th_upload_image reads it from CheckAttchement to build the upload
                            // URL.
                            CheckAttchement.save_photo_uploadserial(SentActivity.this.getApplicationContext(),uploadserial);
                            BaseApplication.M_USER_INFO.setJifen(newjifen);
                            // Only the upload_image command starts an upload; for any other
                            // command the charge is recorded and nothing else happens.
                            if("upload_image".equals(cmdtype)){
                                th_upload_image th_upload_image = new th_upload_image();
                                th_upload_image.start();
                            }
                            break;
                        case "3": {
                            String msg = jsonObject.getString("msg");
                            // getInt throws JSONException when newjifen is missing, which sends
                            // control to the generic error dialog; the returned value is not kept.
                            jsonObject.getInt("newjifen");
                            //如果有上传需要提示充值信息。
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    promo_needcharge_jifen(msg);
                                }
                            });
                            break;
                        }
                        case "2":
                            String errmsg = jsonObject.getString("msg");
                            // Code 2 shows the server message; any other code gets a fixed failure
                            // message.
                            show_Dialog("来自黑洞的提示",errmsg);
                            break;
                        default:
                            show_Dialog("来自黑洞的提示","扣除光年操作失败");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                }
            }
        } catch (ClientProtocolException e){
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        } catch (IOException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        } catch (JSONException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        }
    }

    //只检查剩余的光年。
    public void query_jifen(final String cmdtype){
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://www.futuremail.example/FutureMail/FutureMail_Takeoutjifen");//注意换成自己的服务器地址

        // 设置参数
        List<NameValuePair> parms = new ArrayList<>();
        BasicNameValuePair par1 = null;
        BasicNameValuePair par2 = null;
        try {
            par1 = new BasicNameValuePair("cmdtype", Ende.encode(cmdtype.getBytes("utf-8")));
            par2 = new BasicNameValuePair("useropenid", Ende.encode(BaseApplication.M_USER_INFO.getUseropenid().getBytes("utf-8")));
            parms.add(par1);
            parms.add(par2);
            httppost.setEntity(new UrlEncodedFormEntity(parms, "utf-8"));
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        try {
            // Sets a 5000 ms read timeout; unlike get_CreateMailTicket, no connection timeout is
            // set.
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
            HttpResponse response = null;

            response = httpclient.execute(httppost);
            //请求成功后取得服务器返回值
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String respStr = EntityUtils.toString(response.getEntity(), "utf-8");
                JSONObject jsonObject = new JSONObject(new String(Ende.decode(respStr),"utf-8"));

                try{
                    String resp = jsonObject.getString("resp");
                    switch (resp){
                        case "0":
                            String msg = jsonObject.getString("msg");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(SentActivity.this)
                                            .setTitle("来自织女星的提示")
                                            .setMessage("上传附件需要使用光年哦，是否上传？\n\n"+msg)
                                            .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).setPositiveButton("确定上传", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the image query command leads to a charge; for
                                            // any other command, confirming just closes the
                                            // dialog.
                                            if("query_upload_image_jifen".equals(cmdtype)) {
                                                // The charge request runs on a new thread, so a slow
                                                // server does not hold up the UI thread.
                                                new Thread(() -> takeout_uploadserial("upload_image")).start();
                                            }
                                        }
                                    }).create().show();
                                }
                            });
                            break;
                        case "2": //没有资源说明当前没有用户数据
                            // Code 2 is shown as a missing-user message; any other code gets the
                            // fixed failure message.
                            show_Dialog("来自黑洞的提示","没有数据(用户不存在)");
                            break;
                        default:
                            show_Dialog("来自黑洞的提示","扣除光年操作失败");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                }
            }
        } catch (ClientProtocolException e){
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        } catch (IOException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        } catch (JSONException e) {
            e.printStackTrace();
            show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
        }
    }

    /**
     * Starts an upload with no charge request, relying on an upload serial already stored by an
     * earlier takeout_uploadserial call.
     */
    public void upload_photo_useserial() {
        th_upload_image th_upload_image = new th_upload_image();
        th_upload_image.start();
    }

    /**
     * Uploads Crop.jpg on its own thread. It first asks GetUploadSrv for an upload address, then
     * sends the bitmap together with the stored upload serial, and finally saves the attachment
     * serial from the reply.
     */
    private class th_upload_image extends Thread{
        public void run(){
            try {
                // The file name is the open id plus the current time in milliseconds, so two
                // uploads by the same user in different milliseconds get different names.
                String strid = BaseApplication.M_USER_INFO.getUseropenid() + "_" +
                        System.currentTimeMillis();
                String filename = strid + ".jpg";
                File fileCrop = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS),"Crop.jpg");
                // If no readable crop result exists, the thread ends with no message.
                if (!fileCrop.canRead()){
                    return;
                }
                cropimageUri = Uri.fromFile(fileCrop);
                //添加Bitmap 直接上传吧。
                InputStream ins = SentActivity.this.getContentResolver().openInputStream(cropimageUri);
                // The whole image is decoded into memory so that Uploadimage receives a Bitmap
                // rather than the file.
                Bitmap bitmap = BitmapFactory.decodeStream(ins);
                ins.close();
                String getsrv_r = Getuploadsrv.getuploadsrv("https://www.futuremail.example/FutureMail/GetUploadSrv?para1=getsrv");
                // A null answer from Getuploadsrv ends the upload with no message.
                if(getsrv_r == null){
                    return;
                }
                JSONObject getsrv_j = new JSONObject(getsrv_r);
                // Both retcode and para1 must be present; the non-short-circuit & evaluates both
                // has calls, which gives the same result as && here.
                if ((getsrv_j.has("retcode") & getsrv_j.has("para1"))) {
                    // A retcode that is missing or not a number becomes -1 and, like codes 1 to 3,
                    // ends with nothing done.
                    int getsrvretcode = getsrv_j.optInt("retcode", -1);
                    switch (getsrvretcode) {
                        case -1:
                            break;
                        case 0:
                            //有办法了可以上传图像
                            // 这里的Serial可能会是空
                            String stutsrv_addr = getsrv_j.getString("para1");
                            String uploadsrv = stutsrv_addr + "?uploadserial=" + CheckAttchement.checkhas_photo_uploadserial(SentActivity.this.getApplicationContext());
                            UploadResult uploadResult = Uploadimage.do_uploadimg(uploadsrv, bitmap, filename);

                            if (uploadResult == null) {
                                // A null result from Uploadimage is reported as an upload error.
                                show_Dialog("来自黑洞的提示", "上传文件错误!");
                                break;
                            }
                            if (uploadResult.respcode == HttpURLConnection.HTTP_OK) {
                                // 200 response。
                                CheckAttchement.delete_photo_uploadserial(SentActivity.this.getApplicationContext());
                                CheckAttchement.delete_photo(SentActivity.this.getApplicationContext());
                                JSONObject r_j = new JSONObject(new String(Ende.decode(uploadResult.respstr),"utf-8"));
                                // A body resp of 2 reports an error and asks the user to retry;
                                // otherwise a present attachment serial is saved, the success
                                // dialog is posted and the icons are redrawn.
                                if("2".equals(r_j.optString("resp",null))){
                                    CheckAttchement.delete_photo_uploadserial(SentActivity.this.getApplicationContext());
                                    show_Dialog("来自黑洞的提示","上传文件错误，请重试");
                                } else if(r_j.optString("attcheserial",null) != null){
                                    CheckAttchement.save_photo_attcheserial(SentActivity.this.getApplicationContext(),r_j.getString("attcheserial"));
                                    promo_upload_dialog("上传图片附件成功");
                                    check_attchement();
                                }
                            } else {
                                // Status 412 is reported as a file that is too large, 509 as a
                                // busy server, and any other status as a generic upload error.
                                if(uploadResult.respcode == 412) {
                                    show_Dialog("来自黑洞的提示", "上传文件过大请重新选择后再试");
                                } else if(uploadResult.respcode == 509){
                                    show_Dialog("来自黑洞的提示", "服务器繁忙请稍后再试");
                                }else {
                                    show_Dialog("来自黑洞的提示", "上传文件错误!");
                                }
                            }
                        // Codes 1, 2 and 3 end the thread with nothing done.
                        case 1:
                        case 2:
                        case 3:
                            break;
                    }
                }
            } catch (IOException | JSONException e) {
                show_Dialog("来自黑洞的提示","opps.....服务器被我吸掉了");
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds the dialog directly, so callers must be on the UI thread. Choosing to recharge opens
     * WebPayActivity with the charge page URL and the user's open id as a query parameter.
     */
    private void promo_needcharge_jifen(String needjifen_prompt) {
        AlertDialog.Builder b  = new AlertDialog.Builder(SentActivity.this);
        b.setTitle("来自牛郎星的提示")
                .setMessage(needjifen_prompt)
                .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("充值光年", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(SentActivity.this,WebPayActivity.class);
                        String url = "https://www.futuremail.example/FutureMail/logic/charge_query.jsp"+"?useropenid="+BaseApplication.M_USER_INFO.getUseropenid();
                        intent.putExtra("urls",url);
                        startActivity(intent);
                    }
                }).create().show();
    }

    /**
     * Posts the dialog to the UI thread, because th_upload_image calls it from its worker thread.
     */
    private void promo_upload_dialog(final String msg_toast) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                new AlertDialog.Builder(SentActivity.this)
                        .setTitle("来自太阳的提示")
                        .setMessage(msg_toast)
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Redraws the screen from the CheckAttchement records. The photo and tape icons are colored
     * when a local photo or recording exists, and the comet button shows 0, 1 or 2 uploaded
     * attachments; any other count leaves its background unchanged. It posts to the UI thread, so
     * any thread may call it.
     */
    private void check_attchement(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(CheckAttchement.checkhas_photo(SentActivity.this)) {
                    img_photo.setImageResource(R.drawable.photo);
                }else{
                    img_photo.setImageResource(R.drawable.photo_nocolor);
                }
                if(CheckAttchement.checkhas_audio(SentActivity.this)) {
                    img_cidai.setImageResource(R.drawable.cidai);
                }else{
                    img_cidai.setImageResource(R.drawable.cidai_nocolor);
                }
                int att = 0;
                if(CheckAttchement.checkhas_photo_attcheserial(SentActivity.this) != null) {
                    att = 1;
                }
                if( CheckAttchement.checkhas_audio_attcheserial(SentActivity.this) != null) {
                    att = att + 1;
                }
                switch (att){
                    case 0:
                        imbtn_attche.setBackgroundResource(R.drawable.huixingzhen_nocolor);
                        break;
                    case 1:
                        imbtn_attche.setBackgroundResource(R.drawable.huixingzhen_1);
                        break;
                    case 2:
                        imbtn_attche.setBackgroundResource(R.drawable.huixingzhen_2);
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the avatar on every resume when a head URL is known, and redraws the attachment
        // icons, which picks up recordings made in AudioRecordActivity.
        if(BaseApplication.M_USER_INFO.getHeadurl() != null){
             getHeadImage(BaseApplication.M_USER_INFO.getHeadurl());
        }
        check_attchement();
    }

    /**
     * Only external storage write access is checked; mPermissionList collects the entries that are
     * not yet granted.
     */
    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    List<String> mPermissionList = new ArrayList<>();
    private final int mRequestCode = 1002;//权限请求码
    public void requestPermissions() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        // When any entry is missing, the whole permissions array is requested again, not only the
        // missing entries.
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;//有权限没有通过
        // Results for other request codes are ignored; a single denial among the results is enough
        // to show the guidance dialog.
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; ++i) {
                // Any denial shows the dialog.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            if (hasPermissionDismiss) {//如果有没有被允许的权限
                showPermissionDialog();
            }
        }

    }

    android.app.AlertDialog mPermissionDialog;
    String mPackName = "com.alritra.shiguangyouju";

    /**
     * 显示指引用户开启权限
     */
    private void showPermissionDialog() {
        // The dialog is built once and reused on later denials.
        if (null == mPermissionDialog) {
            mPermissionDialog = new android.app.AlertDialog.Builder(this)
                    .setTitle("授权通知")
                    .setMessage("已禁用权限，请前往设置->应用->时光邮局->权限中打开相关权限，否则功能无法正常运行！")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();

                            // Opens the system settings page for this package, where the user can
                            // grant the permission by hand.
                            Uri packageURI = Uri.parse("package:" + mPackName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);

                            startActivity(intent);
                            SentActivity.this.finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    })

                    .create();
        }
        mPermissionDialog.show();
    }

    //关闭对话框
    private void cancelPermissionDialog() {
        // Both buttons lead here, so either choice closes the dialog and finishes this screen.
        mPermissionDialog.cancel();
        this.finish();
    }

    static boolean show_permission_dialog = false;

    /**
     * Downloads the avatar on a new thread and posts the decoded bitmap to imbtn_userhead on the
     * UI thread; any status other than 200 leaves the current image in place.
     */
    private void getHeadImage(final String imgurl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL url = new URL(imgurl);

                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    // Only a 1000 ms connection timeout is set; no read timeout is given for the
                    // download.
                    con.setConnectTimeout(1000); //请求超时响应时间
                    //如果成功那么就将用户头像显示出来
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {//当前返回200的时候才能做其他动作
                        InputStream ins = con.getInputStream();
                        Bitmap b_head = BitmapFactory.decodeStream(ins);    //直接生成bitmap
                        ins.close();
                        SentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imbtn_userhead.setImageBitmap(b_head);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network failures are written to MyLog only, with no message shown to the
                    // user.
                    MyLog.Write("getHeadImage 网络连接错误");
                }
            }
        }).start();
    }
}
