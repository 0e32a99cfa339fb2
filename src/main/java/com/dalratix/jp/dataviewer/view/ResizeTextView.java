/*
 * Shrinks the text after every layout until one line of it fits inside the padded width and
 * height, with a resource dimension as the floor. onLayout calls resizeTextSize, which measures
 * with a Paint copying the current size and typeface. It lowers the size one pixel at a time and
 * applies the result in pixels. The starting size is whatever getTextSize() returns, so the size
 * is only ever kept or lowered, never raised.
 */
package com.dalratix.jp.dataviewer.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.R;

/**
 * サイズ自動調整付きテキストビュー
 */
public class ResizeTextView extends TextView {

	/**
	 * インスタンス化
	 * 
	 * @param context  コンテキスト
	 */
	public ResizeTextView(Context context) {
		super(context);
	}

	/**
	 * インスタンス化
	 * 
	 * @param context  コンテキスト
	 * @param attrs    属性値
	 */
	public ResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * レイアウト時に自動サイズ調整
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// This runs after super.onLayout so getWidth and getHeight hold the new bounds.
		resizeTextSize();
	}

	/**
	 * サイズ自動調整
	 */
	private void resizeTextSize() {

		// 縦サイズ(余白除き)
		float pixelHeight = getHeight() - (getPaddingTop() + getPaddingBottom());

		// 横サイズ(余白除き)
		float pixelWidth = getWidth() - (getPaddingLeft() + getPaddingRight());

		// スケール
		float scale = getResources().getDisplayMetrics().density;

		// 必要なピクセル数にならす
		while (pixelHeight % scale > 0) {
			// Trims the usable height to a whole multiple of density, e.g. 100px at density 3
			// becomes 99px.
			pixelHeight--;
		}

		// 現在のテキストサイズ
		float textSize = getTextSize();

		// 最小テキストサイズをリソースから（DPでなくPIXEL）取得する
		float minTextSize = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);

		// 現在の設定
		Typeface typeFace = getTypeface();

		// 現在と同じ設定でペインを作成
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(typeFace);

		// 高さを図る
		FontMetrics fontMetrics = paint.getFontMetrics();
		// The height runs from top, which is negative and above the baseline, down to descent, so
		// the absolute values are added.
		float height = Math.abs(fontMetrics.top)
				+ Math.abs(fontMetrics.descent);

		// 幅を図る
		float length = paint.measureText(getText().toString());

		// 文字が縦横とも余白除きサイズより小さくなるまで繰り返す
		while (height >= pixelHeight || length >= pixelWidth) {

			// 文字サイズ限界値下回ったら最小サイズにする
			if (minTextSize >= textSize) {
				// Once the floor is reached, the floor size is used even if the text still
				// overflows.
				textSize = minTextSize;
				break;
			} else {

				// 文字小さくして繰り返す
				textSize--;
				// After each one-pixel step, the height and width are measured again at the new
				// size.
				paint.setTextSize(textSize);
				paint.setTypeface(typeFace);

				fontMetrics = paint.getFontMetrics();
				height = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
				length = paint.measureText(getText().toString());
			}
		}

		// 文字サイズ変更
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
}
