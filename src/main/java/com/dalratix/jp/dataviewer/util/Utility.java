package com.dalratix.jp.dataviewer.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dalratix.jp.dataviewer.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownServiceException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * アプリケーション内の汎用ユーティリティクラス
 *
 */
public class Utility {

	/**
	 * 短説明の文字列長(最短)
	 */
	private static final int SHORT_TEXT_MAX_LENGTH = 15;

	/**
	 * 短説明の文字列長(最長)
	 */
	private static final int LONG_TEXT_MAX_LENGTH = 30;

	/**
	 * 日付型
	 */
	private static Date tmpDate = new Date();

	/**
	 * 入力日付フォーマット
	 */
	private static SimpleDateFormat insdf = null;

	/**
	 * 出力日付フォーマット
	 */
	private static SimpleDateFormat outsdf = null;

	/**
	 * ビット値
	 */
	private static final int[] BIT_WEIGHT = { 1, 2, 4, 8, 16, 32, 64, 128 };

	/**
	 * 書式変換
	 *
	 * @param date
	 * @param format
	 * @return 値
	 */
	public static String changeFormat(Date date, String format) {
		try {
			// A new formatter with the default locale is built on every call. An invalid pattern
			// or a failed format returns an empty string instead of throwing.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(date);
		} catch (Exception e) {
			return new String();
		}
	}

	/**
	 * 書式変換
	 *
	 * @param cal
	 * @param format
	 * @return 値
	 */
	public static String changeFormat(Calendar cal, String format) {
		// cal.getTime() runs outside the try, so a null cal throws instead of returning an empty
		// string.
		return changeFormat(cal.getTime(), format);
	}

	/**
	 * バイナリデータをバイトオーダーに従い変換
	 *
	 * @param data      バイナリ
	 * @param byteOrder バイトオーダー
	 * @return 値
	 */
	public static ByteBuffer getByteFlip(byte[] data, ByteOrder byteOrder) {

		// バイナリを読み込み
		ByteBuffer w_rtnBuff = ByteBuffer.wrap(data);
		// バイトオーダーを設定
		w_rtnBuff.order(byteOrder);
		// バイナリを流し込み
		w_rtnBuff.put(data, 0, data.length);
		// バッファの読み込み位置を最初に戻す
		((Buffer) w_rtnBuff).flip();

		// wrap shares data's array, so the put copies the bytes onto themselves. After flip,
		// position is 0 and limit is data.length, so every byte is read in byteOrder. Writes to
		// data show through the buffer.
		return w_rtnBuff;
	}

	/**
	 *
	 * 1バイト範囲のビット値を取得
	 *
	 * @param bit           ビット値
	 * @param startBitPoint 読込開始ビット位置
	 * @param valueBitNum   値ビット数
	 * @param hasCalc       演算有無
	 * @return 数値
	 */
	public static double getBitValue(byte bit, int startBitPoint,
			int valueBitNum, boolean hasCalc) {
		byte[] b = { bit };
		return getBitValue(b, startBitPoint, valueBitNum, hasCalc);
	}

	/**
	 *
	 * 複数バイト範囲のビット値を取得
	 *
	 * @param bit           ビット値
	 * @param startBitPoint 読込開始ビット位置
	 * @param valueBitNum   値ビット数
	 * @param hasCalc       演算有無
	 * @return 数値
	 */
	public static double getBitValue(byte[] bit, int startBitPoint,
			int valueBitNum, boolean hasCalc) {
		// Bits are read from the least significant end; BIT_WEIGHT[j] is 2^j and pow is the weight
		// of the next bit. startBitPoint must be non-negative, and a value of 8 or more skips the
		// first byte.
		double[] bitVal = new double[1];
		bitVal[0] = 0d;
		int pow = 0;

		for (int i = 0; i < bit.length; i++) {
			for (int j = startBitPoint; j < 8; j++) {
				if ((bit[i] & BIT_WEIGHT[j]) != 0) {
					// With hasCalc, a set top bit (pow == valueBitNum-1) negates the sum of the
					// lower bits instead of adding its weight. Example: 0b00000101, start 0, 3
					// bits gives 5 without hasCalc and -1 with it.
					if (hasCalc && valueBitNum-1 == pow) {
						bitVal[0] = bitVal[0] * -1;
					} else {
						bitVal[0] = bitVal[0] + Math.pow(2.0d, pow);
					}
				}
				pow++;

				if (valueBitNum-1 < pow) {
					break;
				}
			}
			// Only the first byte starts at startBitPoint; later bytes are read from bit 0, so a
			// value can cross byte boundaries.
			startBitPoint = 0;
		}
		return bitVal[0];
	}

	/**
	 * 単位付き文字列取得 <br>
	 * ※単位ヘルパー<br>
	 *
	 * @param context
	 * @param size
	 * @param format
	 * @return 値
	 */
	public static List<String> getUnit(Context context, float size, String format) {

		// The result is always two entries, the formatted number and then its unit. Steps are
		// powers of 1000, not 1024; e.g. 1500000 formats 1.5 with the MB unit.
		List<String> result = new ArrayList<>();

		if (size >= 1000000000f) {
			result.add(String.format(format, size / 1000000000f));
			result.add(context.getString(R.string.unit_gb));
		} else if (size >= 1000000f) {
			result.add(String.format(format, size / 1000000f));
			result.add(context.getString(R.string.unit_mb));
		} else if (size >= 1000f) {
			result.add(String.format(format, size / 1000f));
			result.add(context.getString(R.string.unit_kb));
		} else {
			result.add(String.format(format, size));
			result.add(context.getString(R.string.unit_b));
		}

		return result;
	}

	/**
	 * 丸め処理(小数点以下5桁で四捨五入)
	 *
	 * @param d
	 * @return 値
	 */
	public static double round(double d) {

		// Going through String.valueOf rounds the printed decimal form, so 0.123455 becomes
		// 0.12346 rather than depending on the binary value.
		BigDecimal ret = new BigDecimal(String.valueOf(d));
		ret = ret.setScale(5, BigDecimal.ROUND_HALF_UP);

		return ret.doubleValue();
	}

	/**
	 * ロケール日時取得
	 *
	 * @param date
	 * @param inPattern
	 * @param outPattern
	 * @return 結果
	 * @throws ParseException
	 */
	public static String getLocaleDateText(String date, String inPattern,
			String outPattern) throws ParseException {

		// insdf is static and built again whenever inPattern differs from the one it holds.
		// Locale.ENGLISH lets month and day names parse regardless of device locale.
		if (insdf == null || !insdf.toPattern().equals(inPattern)) {
			insdf = new SimpleDateFormat(inPattern, Locale.ENGLISH);
		}
		tmpDate = insdf.parse(date);

		if (tmpDate != null) {
			// The offset is taken at the parsed instant, so daylight saving is honoured; at UTC+9
			// it adds 32,400,000 ms.
			long localTime = tmpDate.getTime()
					+ TimeZone.getDefault().getOffset(tmpDate.getTime());
			outsdf = new SimpleDateFormat(outPattern);

			return outsdf.format(new Date(localTime));
		}
		return "FaileDateText";
	}

	/**
	 * 短説明取得 <br>
	 * 出力最大文字数を超える場合は「...」でマスク
	 *
	 * @param text
	 * @param hasMask
	 * @return 値
	 */
	public static String getShortText(String text, Boolean hasMask) {
		// A null text or hasMask throws. Without the mask the limit is 15 and 14 characters plus
		// "..." are kept, e.g. 20 characters become 17; with it the limit is 30 and 29 are kept.
		int textLength = text.length();
		if (!hasMask && textLength > SHORT_TEXT_MAX_LENGTH) {
			return text.substring(0, (SHORT_TEXT_MAX_LENGTH - 1)).concat("...");
		} else if (textLength > LONG_TEXT_MAX_LENGTH) {
			return text.substring(0, (LONG_TEXT_MAX_LENGTH - 1)).concat("...");
		} else {
			return text;
		}
	}

	/**
	 * IO関連エラーコードを取得<br>
	 *
	 * @param context
	 * @param e
	 * @return 値
	 */
	public static String getStrIOErrorCode(Context context, IOException e) {
		// A null exception gives an empty string.
		if (e == null)
			return "";

		// ConnectException is a subclass of SocketException, so it must be tested first or it
		// would get the read-failure message.
		if (e instanceof UnknownServiceException) {
			// HttpURLConnection.getInputStream() 時の失敗
			return context.getString(R.string.msg_http_error_io_get_inputstream);

		} else if (e instanceof ConnectException) {
			// HttpURLConnection.connect() 時の失敗
			return context.getString(R.string.msg_http_error_io_open_connect);

		} else if (e instanceof SocketException) {
			// ストリーム読み込み時の失敗
			return context.getString(R.string.msg_http_error_io_read_inputstream);

		} else if (e instanceof MalformedURLException) {
			// new URL(URLString) 時の失敗
			return context.getString(R.string.msg_http_error_io_create_url);

		} else if (e instanceof FileNotFoundException) {
			// IO404エラーとして扱う
			return context.getString(R.string.msg_http_error_io_file_not_found);

		} else if (e instanceof ProtocolException) {
			// HTTPプロトコルの方式エラー
			return context.getString(R.string.msg_http_error_io_protocol);

		} else {
			// IOエラーが返されたが不明な場合
			return context.getString(R.string.msg_http_error_io_other) + " " + e.getClass().getSimpleName();
		}
	}	
	
	/**
	 * ロケールに従い文字列をdouble型へ変換 <br>
	 * 変換できない場合はNaNを返す.
	 * 
	 * @param time
	 * @return
	 */
	public static double convertStringToDouble(String time) {
		Number num = null;
		NumberFormat format = NumberFormat
				.getInstance(Locale.getDefault());
		try {
			// parse reads a leading number and ignores trailing text, so "12abc" gives 12;
			// separators follow the device locale, e.g. "1,5" is 1.5 in German. A null or
			// unparsable string ends as NaN.
			num = format.parse(time);
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (num == null) {
			return Double.NaN;
		} else {
			return num.doubleValue();
		}
	}
	
	/**
	 * 数値をフォーマットに沿って文字列に編集して返却する.<br>
	 * 
	 * @param time1
	 * @param format
	 * @return
	 */
	public static String convertDoubleToLocaleString(double time1, String format) {
		// The pattern's separators are rendered in the device locale, so "0.00" formats 1.5 as
		// "1,50" in German.
		DecimalFormat df = (DecimalFormat) NumberFormat
				.getInstance(Locale.getDefault());
		df.applyPattern(format);
		return df.format(time1);
	}

	/**
	 * 外部ストレージの書き込み権限を持っているか確認する.<br>
	 *
	 * @return 権限があればtrue,なければfalse.<br>
	 */
	public static boolean storagePermissionIsGranted(Context context) {
		// From API 33 the check is skipped and access counts as granted; below that the
		// WRITE_EXTERNAL_STORAGE grant decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return true;
		}

		if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission
				(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * true only when both fine and coarse location are granted.
	 */
	public static boolean locationPermissionIsGranted(Context context) {

		// 位置情報アクセス権 ACCESS_FINE_LOCATION
		if (PackageManager.PERMISSION_GRANTED ==
				ContextCompat.checkSelfPermission(context,android.Manifest.permission.ACCESS_FINE_LOCATION)) {

			// 大まかな位置情報 ACCESS_COARSE_LOCATION も必要
			int permissionCheck = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION
			);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return  false;  // ACCESS_COARSE_LOCATION がない
			}

		} else {
			return  false;  // ACCESS_FINE_LOCATION　がない
		}

	}

	/**
	 * タブレット判定
	 *
	 * @return
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.is_tablet);
	}

	public static float convertToFahrenheit(float c) {
		// 100 °C gives 212 °F.
		return c * (9f / 5f) + 32f;
	}

	public static float convertToGallon(float ml) {
		// 3785 ml gives about 1.0 gallon.
		return (ml / 1000f) * 0.2642f;
	}

	public static float convertToLiter(float ml) {
		return ml / 1000f;
	}
}
