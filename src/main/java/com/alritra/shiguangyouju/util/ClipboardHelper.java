/*
 * Wraps the system clipboard service: copies text in as a plain-text clip and confirms with a
 * short toast, and reads the first clip item back as a String. Reading maps a missing clip, an
 * empty clip or a non-text item to the empty string.
 */
package com.alritra.shiguangyouju.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/**
 * @Description : 复制文字到剪切板，用户向其它地方粘贴文字
 */
public class ClipboardHelper {

    /**
     * @param context
     * @param content 将文字存入剪切板；
     */
    public static void copyClip(Context context , String content) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Uses a null label and replaces whatever primary clip was there before.
        cmb.setPrimaryClip(ClipData.newPlainText(null, content)); //将文本内容放到系统剪贴板里
        // Toast needs a thread with a Looper, so copyClip is meant to be called from the main
        // thread.
        showToast(context , "复制到粘贴板",Toast.LENGTH_SHORT);
    }

    /**
     * @param context
     * @return 读取剪贴板内容中的文字
     */
    public static String pasteClip(Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cmb.getPrimaryClip();
        // No clip, or a clip with no items, yields the empty string rather than null, so callers
        // need no null check.
        if (clip != null && clip.getItemCount() > 0) {
            // Only the first item is read; getText is null for items that carry a URI or intent
            // instead of text, and that case also becomes "".
            CharSequence text = clip.getItemAt(0).getText();
            return text != null ? text.toString() : "";
        }
        return "";
    }

    /**
     * 显示 Toast
     *
     * @param text
     */
    public static void showToast(Context context, String text, int showtime) {
        Toast.makeText(context, text, showtime).show();
    }

}
