/*
 * Builds and shows several kinds of modal dialog and reports the user's choice to a
 * DialogListener: a plain message, a message that a touch outside may close, a single-choice list,
 * a plain item list, a free-text input (optionally with an extra action button), a signed decimal
 * input and a spinner progress dialog. Each static factory stores a type tag and its texts in the
 * fragment's argument Bundle. onCreateDialog then reads that tag and calls the matching private
 * builder method, so the dialog is rebuilt from the arguments alone. Positive actions call
 * onPositiveClick with an index and an optional string, while negative and cancel paths call
 * onNegativeClick. Button handlers call the listener first and then dismiss.
 */
package com.dalratix.jp.dataviewer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.util.DecimalInputEditTextFilter;

/**
 * ダイアログ表示
 */
public class AlertDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "AlertDialogFragment"; // ダイアログタグ
    public static final String[] AIN_TEXT = new String[] { "Ain1", "Ain2" };

    private static final String TYPE_DIALOG = "Dialog"; // タイプ：ダイアログ
    /**
     * Same builder as TYPE_DIALOG; onCreateDialog leaves touch-outside cancelling enabled only for
     * this type, and that cancel then reaches onCancel.
     */
    private static final String TYPE_DIALOG_BACK = "DialogBack"; // タイプ：ダイアログ
    private static final String TYPE_LIST_DIALOG = "ListDialog"; // タイプ：リストダイアログ
    private static final String TYPE_LIST_DIALOG_NO_RADIOBUTTON = "ListDialogNoRadioButton"; // タイプ：リストダイアログ
    private static final String TYPE_TEXT_DIALOG = "TextDialog"; // タイプ：テキストダイアログ
    private static final String TYPE_MIN_MAX_TEXT_DIALOG = "minMaxTextDialog"; // タイプ：min max値設定ダイアログ
    private static final String TYPE_PROG_DIALOG = "ProgressDialog"; // タイプ：プログレスダイアログ
    
    /**
     * The KEY_ constants are the Bundle keys that the factories write and the set... methods read;
     * a key a factory does not write reads back as null, 0 or false.
     */
    private static final String KEY_TYPE = "type"; // 識別子 : ダイアログ種類
    private static final String KEY_TITLE = "title"; // 識別子　: タイトル
    private static final String KEY_MSG = "message"; // 識別子　: メッセージ
    private static final String KEY_POS_TEXT = "posText"; // 識別子　: 正ボタンテキスト
    private static final String KEY_NEG_TEXT = "negText"; // 識別子　: 負ボタンテキスト
    private static final String KEY_LIST = "list"; // 識別子　: リスト
    private static final String KEY_SELECT = "select"; // 識別子　: リスト選択番号
    private static final String KEY_TEXT = "text"; // 識別子　: EditTextテキスト
    private static final String KEY_BTN = "btn"; // 識別子　: 遷移ボタン有無
    private static final String KEY_BTN_TEXT = "btnText"; // 識別子　: 遷移ボタンテキスト
    private static final String KEY_INT_MAX_LENGTH = "KEY_INT_MAX_LENGTH"; // 識別子 : 設定可能な整数部の最大桁数
    private static final String KEY_DEC_MAX_LENGTH = "KEY_DEC_MAX_LENGTH"; // 識別子　: 設定可能な小数部の最大桁数
    private static final String[] KEY_FAC_TEXT = new String[] { "facText1", "facText2" }; // 設定オブジェクト取得識別子
    private static final String[] KEY_OFF_TEXT = new String[] { "offText1", "offText2" }; // オフセット値取得識別子
    private static final String[] KEY_MIN_TEXT = new String[] { "minText1", "minText2" }; // min値取得識別子
    private static final String[] KEY_MAX_TEXT = new String[] { "maxText1", "maxText2" }; // max値取得識別子

    /**
     * Held only in memory, not in the arguments, so it must be set on each instance through
     * setDialogListener; onCancel checks it for null, and the button handlers expect it to be set.
     */
    private DialogListener listener = null;

    /**
     * ダイアログ生成
     * @param title タイトル
     * @param message　メッセージ
     * @param posBtnTitle 正ボタンテキスト
     * @param negBtnTitle 負ボタンテキスト
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialog(String title, String message, String posBtnTitle, String negBtnTitle) {
        // Passing null for either button text leaves that button out, because setDialog adds each
        // button only when its text is non-null.
        AlertDialogFragment dialog =  new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_DIALOG);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MSG, message);
        bundle.putString(KEY_POS_TEXT, posBtnTitle);
        bundle.putString(KEY_NEG_TEXT, negBtnTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * ダイアログ生成
     * @param title タイトル
     * @param message　メッセージ
     * @param posBtnTitle 正ボタンテキスト
     * @param negBtnTitle 負ボタンテキスト
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialogBack(String title, String message, String posBtnTitle, String negBtnTitle) {
        // Same arguments as newDialog but with the DialogBack tag, so the result can also be
        // cancelled by a touch outside the dialog.
        AlertDialogFragment dialog =  new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_DIALOG_BACK);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MSG, message);
        bundle.putString(KEY_POS_TEXT, posBtnTitle);
        bundle.putString(KEY_NEG_TEXT, negBtnTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * リストダイアログ生成
     * @param title タイトル
     * @param list リスト
     * @param select 選択番号
     * @param negBtnTitle 負ボタンテキスト
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialogList(String title, CharSequence[] list, int select, String negBtnTitle) {
        // select is the row checked when the list opens; picked entries are later cast to String,
        // so the list must hold String instances.
        AlertDialogFragment dialog =  new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_LIST_DIALOG);
        bundle.putString(KEY_TITLE, title);
        bundle.putCharSequenceArray(KEY_LIST, list);
        bundle.putInt(KEY_SELECT, select);
        bundle.putString(KEY_NEG_TEXT, negBtnTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * リストダイアログ生成
     * @param title タイトル
     * @param list リスト
     * @param negBtnTitle 負ボタンテキスト
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialogListNoRadioButton(String title, CharSequence[] list, String negBtnTitle) {
        // No selection index is stored, so rows appear without radio buttons; entries must be
        // Strings for the cast in the click handler.
        AlertDialogFragment dialog =  new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_LIST_DIALOG_NO_RADIOBUTTON);
        bundle.putString(KEY_TITLE, title);
        bundle.putCharSequenceArray(KEY_LIST, list);
        bundle.putString(KEY_NEG_TEXT, negBtnTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * テキストダイアログ生成
     * @param title タイトル
     * @param text　テキスト
     * @param posBtnTitle 正ボタンテキスト
     * @param negBtnTitle 負ボタンテキスト
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialogText(String title, String text, String posBtnTitle, String negBtnTitle) {
        // No message key is written, so setTextDialog shows the field without a message line.
        AlertDialogFragment dialog =  new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_TEXT_DIALOG);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_TEXT, text);
        bundle.putString(KEY_POS_TEXT, posBtnTitle);
        bundle.putString(KEY_NEG_TEXT, negBtnTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * テキストダイアログ生成
     * @param title タイトル
     * @param message　メッセージ
     * @param text　テキスト
     * @param posBtnTitle 正ボタンテキスト
     * @param negBtnTitle 負ボタンテキスト
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialogTextWithMessage(String title, String message, String text, String posBtnTitle, String negBtnTitle) {
        // Same type tag as newDialogText; the only difference is the message, which setTextDialog
        // shows when it is non-empty.
        AlertDialogFragment dialog =  new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_TEXT_DIALOG);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MSG, message);
        bundle.putString(KEY_TEXT, text);
        bundle.putString(KEY_POS_TEXT, posBtnTitle);
        bundle.putString(KEY_NEG_TEXT, negBtnTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * 遷移ボタンつきテキストダイアログ生成
     * @param title タイトル
     * @param text　テキスト
     * @param posBtnTitle 正ボタンテキスト
     * @param negBtnTitle 負ボタンテキスト
     * @param btnTitle 遷移ボタンテキスト
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialogTextBtn(String title, String text, String posBtnTitle, String negBtnTitle, String btnTitle) {
        // KEY_BTN set to true makes setTextDialog turn the field read-only and add an extra button
        // below it; the other text factories leave the key absent, which reads as false.
        AlertDialogFragment dialog =  new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_TEXT_DIALOG);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_TEXT, text);
        bundle.putBoolean(KEY_BTN, true);
        bundle.putString(KEY_BTN_TEXT, btnTitle);
        bundle.putString(KEY_POS_TEXT, posBtnTitle);
        bundle.putString(KEY_NEG_TEXT, negBtnTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * テキストダイアログ生成
     * @param title タイトル
     * @param text　テキスト
     * @param posBtnTitle 正ボタンテキスト
     * @param negBtnTitle 負ボタンテキスト
     * @param maxInt 整数部の最大長
     * @param maxDec 少数部の最大長
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialogMinMaxText(String title, String text, String posBtnTitle, String negBtnTitle, int maxInt, int maxDec) {
        // maxInt and maxDec are passed unchanged to DecimalInputEditTextFilter in
        // setMinMaxTextDialog.
        AlertDialogFragment dialog =  new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_MIN_MAX_TEXT_DIALOG);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_TEXT, text);
        bundle.putString(KEY_POS_TEXT, posBtnTitle);
        bundle.putString(KEY_NEG_TEXT, negBtnTitle);
        bundle.putInt(KEY_INT_MAX_LENGTH, maxInt);
        bundle.putInt(KEY_DEC_MAX_LENGTH, maxDec);
        dialog.setArguments(bundle);
        return dialog;
    }
    
    /**
     * プログレスダイアログ生成
     * @param title タイトル
     * @param message メッセージ
     * @return ダイアログ作成結果
     */
    public static AlertDialogFragment newDialogProgress(String title, String message) {
        // No button texts are stored; the progress dialog has no buttons and closes only when
        // dismissed by code or cancelled with the back key, which goes through onCancel.
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_PROG_DIALOG);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MSG, message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is used without a null check, so the fragment must come from one of the
        // factories rather than the bare constructor.
        String type = getArguments().getString(KEY_TYPE);
        Dialog target = null;
        if(TYPE_DIALOG.equals(type)) {
            target = setDialog(savedInstanceState).create();
        }else if(TYPE_DIALOG_BACK.equals(type)) {
            target = setDialogBack(savedInstanceState).create();
        } else if(TYPE_LIST_DIALOG.equals(type)) {
            target = setListDialog(savedInstanceState).create();
        }
        else if(TYPE_LIST_DIALOG_NO_RADIOBUTTON.equals(type)) {
            target = setListDialogNoRadioButton(savedInstanceState).create();
        } else if(TYPE_TEXT_DIALOG.equals(type)) {
            target = setTextDialog(savedInstanceState).create();
        } else if(TYPE_MIN_MAX_TEXT_DIALOG.equals(type)) {
            target = setMinMaxTextDialog(savedInstanceState).create();
        }
        else if(TYPE_PROG_DIALOG.equals(type)) {
            // ProgressDialog is already a Dialog, so setProgressDialog returns it directly,
            // without a builder and create().
            target = setProgressDialog(savedInstanceState);
        }
        // Every type except DialogBack ignores touches outside the window; DialogBack keeps the
        // platform default, so where the theme allows it, such a touch cancels it and onCancel
        // reports onNegativeClick.
        if(!TYPE_DIALOG_BACK.equals(type)) {
            target.setCanceledOnTouchOutside(false);
        }

        return target;
    }

    @Override
    public void onCancel (DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener != null) {
            // キャンセルリスナー
            listener.onNegativeClick();
        }
    }
    
    /**
     * ダイアログ設定
     * @param savedInstanceState バンドル
     * @return AlertDialog.Builder
     */
    private AlertDialog.Builder setDialog(Bundle savedInstanceState) {
    	String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MSG);
        String posTitle = getArguments().getString(KEY_POS_TEXT);
        String negTitle = getArguments().getString(KEY_NEG_TEXT);
        AlertDialog.Builder dialog =  new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);

        // A null button text leaves that button out, so a caller can show a message with one
        // button or none.
        if(posTitle != null) {
        	dialog.setPositiveButton(posTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The position argument is AlertDialog.BUTTON_POSITIVE and the text is null,
                    // since this dialog has no input.
                    listener.onPositiveClick(AlertDialog.BUTTON_POSITIVE, null);
                    dismiss();
                }
            });
        }
        
        if(negTitle != null) {
        	dialog.setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeClick();
                    dismiss();
                }
            });

        }
        return dialog;
    }

    /**
     * Identical to setDialog; the two types differ only through the touch-outside setting chosen
     * in onCreateDialog.
     */
    private AlertDialog.Builder setDialogBack(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MSG);
        String posTitle = getArguments().getString(KEY_POS_TEXT);
        String negTitle = getArguments().getString(KEY_NEG_TEXT);
        AlertDialog.Builder dialog =  new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);

        if(posTitle != null) {
            dialog.setPositiveButton(posTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onPositiveClick(AlertDialog.BUTTON_POSITIVE, null);
                    dismiss();
                }
            });
        }

        if(negTitle != null) {
            dialog.setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeClick();
                    dismiss();
                }
            });
        }
        return dialog;
    }

    /**
     * リストダイアログ設定
     * @param savedInstanceState
     * @return AlertDialog.Builder
     */
    private AlertDialog.Builder setListDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        final CharSequence[] list = getArguments().getCharSequenceArray(KEY_LIST);
        int select = getArguments().getInt(KEY_SELECT);
        String negTitle = getArguments().getString(KEY_NEG_TEXT);
        AlertDialog.Builder dialog =  new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        // Tapping any row reports its index and label at once and dismisses, so the list acts as
        // its own confirm step and needs no positive button.
        dialog.setSingleChoiceItems(list, select, new DialogInterface.OnClickListener() {     
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ラジオボタンを押下した時の処理
                listener.onPositiveClick(which, (String) list[which]);
                dismiss();
            }
        });

        // Only a negative button is added, and it reports onNegativeClick.
        dialog.setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeClick();
                dismiss();
            }
        });

        return dialog;
    }

    /**
     * リストダイアログ設定(ラジオボタンなし)
     * @param savedInstanceState
     * @return AlertDialog.Builder
     */
    private AlertDialog.Builder setListDialogNoRadioButton(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        final CharSequence[] list = getArguments().getCharSequenceArray(KEY_LIST);
        String negTitle = getArguments().getString(KEY_NEG_TEXT);
        AlertDialog.Builder dialog =  new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);

        // Reports the tapped row's index and its label through onPositiveClick.
        dialog.setItems(list, new DialogInterface.OnClickListener() {     
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 項目を押下した時の処理
                listener.onPositiveClick(which, (String) list[which]);
            }
        });

        dialog.setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeClick();
                dismiss();
            }
        });

        return dialog;
    }

    /**
     * テキストダイアログ設定<br>
     * @param savedInstanceState バンドル
     * @return AlertDialog.Builder
     */
    private AlertDialog.Builder setTextDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MSG);
        final String text = getArguments().getString(KEY_TEXT);
        boolean hasBtn = getArguments().getBoolean(KEY_BTN, false);
        String posTitle = getArguments().getString(KEY_POS_TEXT);
        String negTitle = getArguments().getString(KEY_NEG_TEXT);

        // ビューのサイズ設定
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        // The display width sizes the views: the field takes half of it and the optional button a
        // third, e.g. a 1080-pixel display gives a 540-pixel field and a 360-pixel button.
        int width = size.x;
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText editView = new EditText(getActivity());
        editView.setText(text);
        // Single-line plain text input, prefilled with the text argument.
        editView.setInputType(InputType.TYPE_CLASS_TEXT);
        // The height follows the text size.
        layout.addView(editView, new LinearLayout.LayoutParams(width/2, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The button is always created but added to the layout only when hasBtn is true.
        Button btn = new Button(getActivity());
        // 遷移ありの場合、ボタンを追加する
        if(hasBtn) {
            String btnTitle = getArguments().getString(KEY_BTN_TEXT);
            // With the button present, the field is shown but cannot be focused or clicked, so its
            // prefilled text is what the button reports.
            editView.setFocusable(false);
            editView.setClickable(false);
            btn.setText(btnTitle);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes -2 as the position so the listener can tell this button apart from
                    // the positive button, which passes AlertDialog.BUTTON_POSITIVE.
                    listener.onPositiveClick(-2, editView.getText().toString());
                    dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width/3, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Centres the narrower button under the wider field.
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            layout.addView(btn, lp);
        }
        AlertDialog.Builder dialog =  new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setView(layout);

        // Reports the field's current text with AlertDialog.BUTTON_POSITIVE; the negative button
        // reports no text.
        dialog.setPositiveButton(posTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveClick(AlertDialog.BUTTON_POSITIVE, editView.getText().toString());
                dismiss();
            }
        });
        
        dialog.setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeClick();
                dismiss();
            }
        });
        // Only a non-empty message is shown, since newDialogText and newDialogTextBtn store none
        // and the key reads back as null.
        if(message != null && !message.equals("")) {
            dialog.setMessage(message);
        }
        return dialog;
    }
 
    /**
     * min/max値設定ダイアログ設定
     * @param savedInstanceState バンドル
     * @return AlertDialog.Builder
     */
    private AlertDialog.Builder setMinMaxTextDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        final String text = getArguments().getString(KEY_TEXT);
        String posTitle = getArguments().getString(KEY_POS_TEXT);
        String negTitle = getArguments().getString(KEY_NEG_TEXT);
        // Only newDialogMinMaxText writes these keys; when a key is missing, getInt returns 0.
        int maxInt = getArguments().getInt(KEY_INT_MAX_LENGTH);
        int maxDec = getArguments().getInt(KEY_DEC_MAX_LENGTH);

        // ビューのサイズ設定
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        int width = size.x;
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText editView = new EditText(getActivity());
        editView.setText(text);
        // Numeric keyboard with sign and decimal point allowed; the key listener then limits typed
        // characters to minus, digits, period and comma.
        editView.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
        editView.setKeyListener(DigitsKeyListener.getInstance("-0123456789.,"));
        // setFilters replaces the field's filter list with this single decimal filter built from
        // the two digit limits.
        editView.setFilters(new InputFilter[] { new DecimalInputEditTextFilter(maxInt, maxDec) });
        // These IME flags ask the keyboard not to switch to its full-screen extract view, so the
        // dialog stays visible while typing.
        editView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN);
        layout.addView(editView, new LinearLayout.LayoutParams(width/2, LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder dialog =  new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setView(layout);

        dialog.setPositiveButton(posTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The field text is passed as typed, without parsing it to a number here.
                listener.onPositiveClick(AlertDialog.BUTTON_POSITIVE, editView.getText().toString());
                dismiss();
            }
        });
        
        dialog.setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeClick();
                dismiss();
            }
        });
        return dialog;
    }

    /**
     * ProgressDialogの設定
     * @param savedInstanceState
     * @return ProgressDialog
     */
    private Dialog setProgressDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MSG);
        ProgressDialog target = new ProgressDialog(getActivity());
        target.setTitle(title);
        target.setMessage(message);
        // Spinner style shows an indeterminate animation, so no progress value has to be updated.
        target.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return target;
    }

    /**
     * ダイアログ結果リスナーを設定
     * @param listener リスナー
     */
    public void setDialogListener(DialogListener listener) {
        // Replaces any earlier listener; a dialog holds only one.
        this.listener = listener;
    }

    /**
     * ダイアログ結果リスナーを解除
     */
    public void removeDialogListener() {
        // After this, onCancel skips the callback.
        this.listener = null;
    }
}
