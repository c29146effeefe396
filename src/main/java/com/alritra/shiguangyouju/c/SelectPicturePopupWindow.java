/*
 * A bottom menu for SentActivity with five buttons: take photo, pick from gallery, upload, preview
 * and cancel. onClick maps each button id to an action code from 0 to 4, and OnSelected carries
 * out that action after dismissing the menu. The camera and gallery actions start activities for
 * result, so the chosen image arrives through SentActivity's result handling. Upload checks login,
 * the photo file and the two saved photo serials from CheckAttchement. It then either queries on a
 * new thread through query_jifen or uploads with the stored serial. The Context is cast to
 * SentActivity throughout, so it must be one.
 */
package com.alritra.shiguangyouju.c;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.alritra.shiguangyouju.BaseApplication;
import com.alritra.shiguangyouju.R;
import com.alritra.shiguangyouju.SentActivity;
import com.alritra.shiguangyouju.m.Constant;
import com.alritra.shiguangyouju.m.OnSelectedListener;

import java.io.File;
import java.io.IOException;

public class SelectPicturePopupWindow extends PopupWindow implements OnSelectedListener, View.OnClickListener {
    private static final String TAG = "SelectPicPopupWindow";
    private String mTempPhotoPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures/girls.jpeg";
    /**
     * This is the window actually shown, built anew by showPopupWindow and set to null by
     * dismissPopupWindow.
     */
    private PopupWindow popupWindow;
    private Context context;
    private View mMenuView;

    private Button takePhotoBtn, pickPictureBtn, uoloadPictureBtn, perviewPictureBtn, cancelBtn;
    /**
     * Set by openCamera to the file the camera app should write into.
     */
    private Uri imageUri;

    public SelectPicturePopupWindow(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The menu is inflated with no parent; its size comes later from the PopupWindow
        // constructor in showPopupWindow.
        mMenuView = inflater.inflate(R.layout.dialog_picture_selector, null);

        takePhotoBtn = (Button) mMenuView.findViewById(R.id.picture_selector_take_photo_btn);
        pickPictureBtn = (Button) mMenuView.findViewById(R.id.picture_selector_pick_picture_btn);
        uoloadPictureBtn = (Button) mMenuView.findViewById(R.id.picture_selector_upload_picture_btn);
        perviewPictureBtn = (Button) mMenuView.findViewById(R.id.picture_selector_perview_picture_btn);
        cancelBtn = (Button) mMenuView.findViewById(R.id.picture_selector_cancel_btn);
        // 设置按钮监听
        takePhotoBtn.setOnClickListener(this);
        pickPictureBtn.setOnClickListener(this);
        uoloadPictureBtn.setOnClickListener(this);
        perviewPictureBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

    }

    /**
     * 显示PopupWindow
     */
    public void showPopupWindow(Activity activity) {
        // A new window is built on every show, full width and only as tall as its content, and
        // anchored at the bottom centre of the activity's decor view.
        popupWindow = new PopupWindow(mMenuView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // The animation and focus settings are applied after showAtLocation, so update() is needed
        // to push them to the window that is already showing.
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(false);
        popupWindow.update();
    }

    /**
     * 关闭PopupWindow
     */
    public void dismissPopupWindow() {
        // This does nothing if the menu was never shown or is already dismissed; clearing the
        // field makes a second call a no-op.
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * 处理点击事件
     */
    @Override
    public void OnSelected(View target, int actionType) {
        // The codes come from onClick: 0 camera, 1 gallery, 2 upload, 3 preview, 4 cancel.
        switch (actionType) {
            case 0:
                // 拍照
                dismissPopupWindow();
                openCamera();
                break;
            case 1:
                dismissPopupWindow();
                opengallery();
                break;
            case 2:
                dismissPopupWindow();

                // Upload checks run in order, and each failure stops the action: login (an openid
                // is needed), then a readable Crop.jpg in Documents, then any saved attachment
                // serial.
                if (BaseApplication.M_USER_INFO.getUseropenid() == null) {
                    ((SentActivity) context).selectlogintype();
                    return;
                }
                if (CheckAttchement.checkhas_photo(context) == false) {
                    ((SentActivity) context).show_Dialog("来自银河系的提示", "请先拍照或选择照片");
                    return;
                }
                // 检测附件是否上传
                if (CheckAttchement.checkhas_photo_attcheserial(context) != null) {
                    // 提醒是否要扣除光年
                    promo_retakeout_jifen("重新上传图片需要再次扣除光年哦，是否继续？");
                    return;
                }

                // This point is reached only when no photo attachment serial is saved.
                if (CheckAttchement.checkhas_photo_uploadserial(context) == null) {
                    // 没有序列号，则需要先扣除光年上传
                    upload_photo_noserial();
                } else {
                    // 有序列号，则使用序列号上传
                    upload_photo_useserial();
                }

                break;
            case 3:
                dismissPopupWindow();
                // Preview needs only the photo file; login and serials are not checked.
                if (CheckAttchement.checkhas_photo(context) == false) {
                    ((SentActivity) context).show_Dialog("来自火星的提示", "请先拍照或选择照片");
                    return;
                }
                ((SentActivity) context).perview_photo();
                break;
            case 4:
                dismissPopupWindow();
                break;
        }
    }

    // 提醒是否要扣除光年
    private void promo_retakeout_jifen(String promo_msg) {
        // "再想想" only closes the dialog. "继续" starts the same background query_jifen call as
        // upload_photo_noserial, even when an upload serial is saved.
        new AlertDialog.Builder(context).setTitle("来自牛郎星的提示").setMessage(promo_msg)
                .setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 再想想
                        return;
                    }
                }).setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The query runs on a new thread, so the click handler returns at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 在子线程中查询光年
                        ((SentActivity) context).query_jifen("query_upload_image_jifen");
                    }
                }).start();

            }
        }).create().show();// 创建 并显示
    }

    // 使用序列号去上传图片
    private void upload_photo_useserial() {
        ((SentActivity) context).upload_photo_useserial();
    }

    // 没有序列号去上传图片，先查询光年
    private void upload_photo_noserial() {
        // Same background query as the confirmed re-upload path in promo_retakeout_jifen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 在子线程中查询光年
                ((SentActivity) context).query_jifen("query_upload_image_jifen");
            }
        }).start();

    }

    // 打开相册
    private void opengallery() {
        SentActivity ac = (SentActivity) context;
        // 单文件选择
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Request code OPEN_GALLERY marks a gallery pick in the activity's result handling.
        ac.startActivityForResult(intent, Constant.OPEN_GALLERY);
    }

    // 打开相机拍照
    private void openCamera() {
        SentActivity ac = (SentActivity) context;

        // 直接使用创建文件技术(输出一个特定的文件路径)
        File camerafile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "output_image.jpg");
        try {
            if (camerafile.exists()) {
                //删除旧的图片
                camerafile.delete();
            }

            // An old file is removed and an empty one created so the camera writes into a fresh
            // file. An IOException is only printed, and the camera intent is still sent.
            camerafile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // 如果版本不低于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, "com.alritra.shiguangyouju.fileprovider", camerafile);//通过fileProvider转化Uri
        } else {
            imageUri = Uri.fromFile(camerafile);//7.0以前版本直接获取Uri
        }
        // 直接跳转相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //添加这一句表示对目标应用临时授权该Uri所代表的文件
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // EXTRA_OUTPUT makes the camera save the full-size image to Documents/output_image.jpg
        // instead of returning only a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code OPEN_CAMERA marks a camera capture in the activity's result handling.
        ac.startActivityForResult(intent, Constant.OPEN_CAMERA);
    }

    @Override
    public void onClick(View v) {
        // Each button id is turned into an action code for OnSelected; any other id does nothing.
        int targetId = v.getId();
        switch (targetId) {
            case R.id.picture_selector_take_photo_btn:
                OnSelected(v, 0);
                break;
            case R.id.picture_selector_pick_picture_btn:
                OnSelected(v, 1);
                break;
            case R.id.picture_selector_upload_picture_btn:
                OnSelected(v, 2);
                break;
            case R.id.picture_selector_perview_picture_btn:
                OnSelected(v, 3);
                break;
            case R.id.picture_selector_cancel_btn:
                OnSelected(v, 4);
                break;
        }
    }

}
