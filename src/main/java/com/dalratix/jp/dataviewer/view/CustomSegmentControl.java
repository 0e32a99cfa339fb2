/*
 * Builds a horizontal segment bar from layout attributes: each entry of segmentLabels becomes a
 * RadioButton with no radio circle, sharing one width, height and pixel text size, and the entry
 * at segmentSelectedIndex is checked. Button ids are the label positions, so the selected index
 * maps straight onto check(). All setup happens in the two-argument constructor, so buttons come
 * only from XML attributes.
 */
package com.dalratix.jp.dataviewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalratix.jp.dataviewer.R;

/**
 * セグメントタブ（トグルボタン）コンポーネント<br>
 *
 */
public class CustomSegmentControl extends RadioGroup {

	/**
	 * インスタンス化
	 *
	 * @param context
	 */
	public CustomSegmentControl(Context context) {
		// With null attrs no labels are read, so the group starts with no buttons.
		this(context, null);
	}

	/**
	 * インスタンス化
	 *
	 * @param context
	 * @param attrs
	 */
	public CustomSegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		// コントロール外枠の設定
		setOrientation(HORIZONTAL);
		setBackground(getResources().getDrawable(R.drawable.customsegmentcontrol_background, context.getTheme()));

		// 選択中ラベルを表すアトリビュート設定値
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomSegmentControl);
		try {
			// ボタンラベルの設定 (属性インデックス0: ラベル一覧)
			CharSequence[] entries = typedArray.getTextArray(R.styleable.CustomSegmentControl_segmentLabels);
			if (entries != null) {

				// ボタンの幅・高さ・サイズの設定 (属性インデックス4: 幅, 2: 高さ, 3: 文字サイズ)
				int width = typedArray.getDimensionPixelSize(R.styleable.CustomSegmentControl_segmentButtonWidth,
						LayoutParams.WRAP_CONTENT);
				int height = typedArray.getDimensionPixelSize(R.styleable.CustomSegmentControl_segmentButtonHeight,
						LayoutParams.WRAP_CONTENT);

				int textSize = typedArray.getDimensionPixelSize(R.styleable.CustomSegmentControl_segmentTextSize,
						getResources().getDimensionPixelSize(R.dimen.text_middle_size));

				// ラベルごとにボタンを生成
				for (int i = 0; i < entries.length; i++) {

					// RadioButtonを生成。
					RadioButton button = new RadioButton(context);
					// The id equals the label position, e.g. labels {A, B, C} get ids 0, 1 and 2,
					// which lets check(selectIndex) select by index.
					button.setId(i);
					button.setText(entries[i]);
					// The size is already in pixels from getDimensionPixelSize, so it is applied
					// as PX and not scaled again.
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					button.setSingleLine();// テキストが折り返されないようにする
					button.setEllipsize(TextUtils.TruncateAt.END);// テキストを省略する際の記号
					// Without the circle, the background selector alone shows which segment is
					// checked.
					button.setButtonDrawable(null); // ○は除外
					button.setBackgroundResource(R.drawable.customsegmentcontrol_button_background_selector);
					button.setTextColor(getResources().getColorStateList(R.color.customsegmentcontrol_text_selector, context.getTheme()));

					// ボタンの幅・高さ・サイズの設定
					button.setLayoutParams(new ViewGroup.LayoutParams(width, height));

					// ボタンを追加
					addView(button);
				}
			}

			// 選択されているボタンの設定 (属性インデックス1: 選択ボタン)
			int selectIndex = typedArray.getInteger(R.styleable.CustomSegmentControl_segmentSelectedIndex, 0);
			// This runs even when no labels were given, and a missing attribute checks id 0, the
			// first segment.
			check(selectIndex);

		} finally {
			// The TypedArray is recycled in finally so it is released even if reading an attribute
			// throws.
			typedArray.recycle();
		}
	}
}
