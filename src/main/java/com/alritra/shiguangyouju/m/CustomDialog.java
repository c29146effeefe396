package com.alritra.shiguangyouju.m;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alritra.shiguangyouju.util.ScreenUtil;

/**
 * The dialog shown while a track downloads: a spinning ProgressBar and a line of text. The
 * Builder may be made on any thread; create() must run on the UI thread.
 */
public class CustomDialog {

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Dialog create() {
			Dialog dialog = new Dialog(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			int pad = ScreenUtil.dip2px(context, 16);
			layout.setPadding(pad, pad, pad, pad);
			layout.addView(new ProgressBar(context));
			TextView text = new TextView(context);
			text.setText("正在下载，请稍候...");
			text.setPadding(pad, 0, 0, 0);
			layout.addView(text);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			dialog.setCancelable(false);
			return dialog;
		}
	}
}
