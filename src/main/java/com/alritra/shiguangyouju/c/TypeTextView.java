package com.alritra.shiguangyouju.c;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that types its text out one character at a time. onTypeStart comes before the
 * first character, onTypeOver once the whole text is shown. A new start() drops the text still
 * being typed.
 */
public class TypeTextView extends TextView {
	private static final int TYPE_TIME_DELAY = 50;

	private OnTypeViewListener mOnTypeViewListener;
	private String mShowTextString = "";
	private int mIndex;

	private final Runnable mTypeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIndex < mShowTextString.length()) {
				// A surrogate pair (e.g. an emoji) is typed as one character.
				mIndex += Character.charCount(mShowTextString.codePointAt(mIndex));
				setText(mShowTextString.substring(0, mIndex));
				postDelayed(this, TYPE_TIME_DELAY);
			} else if (mOnTypeViewListener != null) {
				mOnTypeViewListener.onTypeOver();
			}
		}
	};

	public TypeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTypeViewListener(OnTypeViewListener onTypeViewListener) {
		mOnTypeViewListener = onTypeViewListener;
	}

	public void start(final String textString) {
		removeCallbacks(mTypeRunnable);
		mShowTextString = textString == null ? "" : textString;
		mIndex = 0;
		setText("");
		if (mOnTypeViewListener != null) {
			mOnTypeViewListener.onTypeStart();
		}
		postDelayed(mTypeRunnable, TYPE_TIME_DELAY);
	}

	public interface OnTypeViewListener {
		void onTypeStart();

		void onTypeOver();
	}
}
