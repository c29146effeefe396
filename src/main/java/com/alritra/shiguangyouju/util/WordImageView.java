package com.alritra.shiguangyouju.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An ImageView that writes its contentDescription over its image, white on a dark band like the
 * PlaceholderWord style. The login screens show and hide img_join2plant themselves, so its word is
 * drawn by the view and goes with it, where a TextView beside it would stay on screen.
 */
public class WordImageView extends ImageView {
	private final Paint mBandPaint = new Paint();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBandPaint.setColor(0x99000000);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String word = String.valueOf(getContentDescription());
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float x = getWidth() / 2f;
		float baseline = (getHeight() - fm.ascent - fm.descent) / 2f;
		float half = mTextPaint.measureText(word) / 2f;
		canvas.drawRect(x - half, baseline + fm.ascent, x + half, baseline + fm.descent, mBandPaint);
		canvas.drawText(word, x, baseline, mTextPaint);
	}
}
