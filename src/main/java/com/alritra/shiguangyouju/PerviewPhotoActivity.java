/*
 * Shows a preview of Crop.jpg from the shared public Documents folder in an ImageView, decoding it
 * through the content resolver.
 */
package com.alritra.shiguangyouju;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Function description:
 * PerviewPhotoActivity    this activity show the photo the user input for check
 */
public class PerviewPhotoActivity extends AppCompatActivity {

    // member viriable
    // log tag
    private static String TAG = "PerviewPhotoActivity";

    // widget

    ImageView img_cropphoto;


    //  initialization component
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perview_photo);
        img_cropphoto = (ImageView) findViewById(R.id.img_cropphoto);
        // 取出来图片
        Bitmap bitmap = null;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "Crop.jpg");
        // If the file cannot be read, the method logs and returns, leaving the image empty; a
        // decode or I/O failure leaves bitmap null, which also shows nothing.
        if (file.canRead()) {
            Uri uri = Uri.fromFile(file);
            try {
                InputStream ins = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(ins);
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "上传图片文件不存在！");
            return;
        }
// 显示在控件中
        img_cropphoto.setImageBitmap(bitmap);
    }
}
