package com.dalratix.jp.dataviewer.model;

import com.dalratix.jp.dataviewer.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定タブで使用する各項目の設定状態を保持するデータクラス
 *
 */
public class SettingData {
	/**
	 * Each setting group reuses 0 and 1, so a unit field must be compared only with constants of
	 * its own group.
	 */
	public static final int SPEED_KPH               = 0; /** 速度  キロメートル */
	public static final int SPEED_MPH               = 1; /** 速度  マイル */
	public static final int TEMP_CELSIUS            = 0; /** 温度  摂氏 */
	public static final int TEMP_FAHRENHEIT         = 1; /** 温度  華氏 */
	public static final int CAPACITY_L              = 0; /** 容量  リットル */
	public static final int CAPACITY_GAL            = 1; /** 容量  ガロン */
	public static final int X_AXIS_DISTANCE         = 0; /** X軸  距離 */
	public static final int X_AXIS_TIME             = 1; /** X軸  時間 */
	public static final int MAP_SIZE_L              = 0; /** マップサイズ L */
	public static final int MAP_SIZE_M              = 1; /** マップサイズ M */	
	public static final int MAP_SIZE_S              = 2; /** マップサイズ S */	

	/**
	 * These defaults are not applied to the arrays below, which start at 0 for factor, offset, min
	 * and max alike.
	 */
	public static final double AIN_FAC_READ_VALUE   = 1; /** Ain係数読み出し時の初期値 */
	public static final double AIN_OFF_READ_VALUE   = 0; /** Ainオフセット読み出し時の初期値 */
	public static final double AIN_MIN_READ_VALUE   = 0; /** AinY軸MIN読み出し時の初期値 */
	public static final double AIN_MAX_READ_VALUE   = 5; /** AinY軸MAX読み出し時の初期値 */
	public static final int AIN_IDX_AIN1            = 0; /** Ain1の配列インデックス番号 */
	public static final int AIN_IDX_AIN2            = 1; /** Ain2の配列インデックス番号 */
	public static final int AIN_COUNT               = 2; /** Ain数 */
	/**
	 * These keys name the fields in the JSON built by convertAinToJson; changing one changes that
	 * JSON.
	 */
	public static final String AIN_FAC_KEY          = "Factor";     /** Ain係数データのキー */
	public static final String AIN_OFF_KEY          = "Offset";     /** Ainオフセットデータのキー */
	public static final String AIN_MIN_KEY          = "Min Y-axis"; /** AinY軸MINデータのキー */
	public static final String AIN_MAX_KEY          = "Max Y-axis"; /** AinY軸MAXデータのキー */

	/**
	 * スロットル値の換算に使う値と最大値
	 */
	private final double CONV_THROTTLE_ANGLE = 84.96;
	private final double THROTTLE_ANGLE_MAX = 100;

	/**
	 * @param data speed value
	 * @return conversion value
	 */
	public double getSpeedValue(double data){
        // Input is in metres per second. Any unit other than SPEED_KPH takes the mph branch: 10
        // m/s gives 36 kph or 22.369 mph.
        if(unitSpeed == SPEED_KPH){
            return data * 3.6 ;     //m/s,to kph.
        }else{   //SPEED_MPH
            return data * 2.2369 ;  //m/s,to mph.
        }
    }

	/**
	 * @param unit speed unit
	 */
	public void setUnitSpeed(int unit) {
		unitSpeed =  unit;
	}

	/**
	 * @return speed unit
	 */
	public int getUnitSpeed() {
		return unitSpeed;
	}

	/**
	 * @param data temperature value
	 * @return conversion value
	 */
	public double getTemperatureValue(double data){
        // Only TEMP_FAHRENHEIT converts; any other unit value returns the input unchanged. The
        // input is cast to float first, so precision beyond float is lost.
        if(unitTemperature == TEMP_FAHRENHEIT){
            return Utility.convertToFahrenheit((float)data) ;       //to Fahrenheit
        }else{   //TEMP_CELSIUS
            return data ;    //degC.
        }
    }

	/**
	 * @param unit temperature unit
	 */
	public void setUnitTemperature(int unit) {
		unitTemperature =  unit;
	}

	/**
	 * @return temperature unit
	 */
	public int getUnitTemp() {
		return unitTemperature;
	}

	/**
	 * @param data capacity value
	 * @return conversion value
	 */
	public double getCapacityValue(double data){
        // Any unit other than CAPACITY_L converts to gallons, not only CAPACITY_GAL. The input is
        // cast to float first.
        if(unitCapacity != CAPACITY_L){
            return Utility.convertToGallon((float)data) ;   //to GAL unit
        }else{
            return data ;   //for 'liter'.
        }
    }

	/**
	 * @param unit capacity unit
	 */
	public void setUnitCapacity(int unit) {
		unitCapacity =  unit;
	}

	/**
	 * @return capacity unit
	 */
	public int getUnitCapacity() {
		return unitCapacity;
	}

	/**
	 * @return throttle value
	 */
	public double getThrottleValue(double data){
		// Scales input to a percentage of 84.96: 42.48 gives 50 and 84.96 gives 100. Anything
		// higher is capped at 100 on the next line; values below 0 are not clamped.
		double percentAngle = ((data * 100) / CONV_THROTTLE_ANGLE);
        return (percentAngle > THROTTLE_ANGLE_MAX) ? THROTTLE_ANGLE_MAX : percentAngle;
	}

	/**
	 * @param fileDelete whether to delete file or not
	 */
	public void setFileDelete(boolean fileDelete) {
		this.fileDelete = fileDelete;
	}
	
	/**
	 * @param value the file delete status information.
	 */
	public void setFileDelete(int value) {
		// Only 0 turns deletion on; 1 or any other value turns it off.
		this.fileDelete = (value == 0);
	}

	/**
	 * @return whether to delete file or not
	 */
	public boolean isFileDelete() {
		return this.fileDelete;
	}

	/**
	 * @return IP address
	 */
	public String getIpAddress() {
		return ipAddress;
	}


	/**
	 * @param ipAddress IP address
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	/**
	 * @param xAxis dislplayed xAxis type
	 */
	public void setXAxis(int xAxis) {
		this.xAxis =  xAxis;
	}

	/**
	 * @return dislplayed xAxis type
	 */
	public int getXAxis() {
		return xAxis;
	}

	/**
	 * @param viewSize map view size
	 */
	public void setMapSize(int viewSize) {
		mapSize =  viewSize;
	}

	/**
	 * @return map view size
	 */
	public int getMapSize() {
		return mapSize;
	}

	/**
	 * @param index Ain配列のインデックス番号
	 * @param factor Ain係数
	 */
	public void setAinFactor(int index, double factor) {
		// An index outside 0 to AIN_COUNT - 1 is ignored without notice, so nothing is stored.
		if(index < 0 || index >= AIN_COUNT){
			return;
		}
		mAinFactor[index] =  factor;
	}

	/**
	 * @param index Ain配列のインデックス番号
	 */
	public double getAinFactor(int index) {
		// An out-of-range index returns 0, which looks the same as a stored 0.
		if(index < 0 || index >= AIN_COUNT){
			return 0d;
		}
		return mAinFactor[index];
	}

	/**
	 * @param index Ain配列のインデックス番号
	 * @param offset Ainオフセット
	 */
	public void setAinOffset(int index, double offset) {
		if(index < 0 || index >= AIN_COUNT){
			return;
		}
		mAinOffset[index] =  offset;
	}

	/**
	 * @param index Ain配列のインデックス番号
	 */
	public double getAinOffset(int index) {
		if(index < 0 || index >= AIN_COUNT){
			return 0d;
		}
		return mAinOffset[index];
	}

	/**
	 * @param index Ain配列のインデックス番号
	 * @param min 最小値
	 */
	public void setAinMinYAxis(int index, double min) {
		if(index < 0 || index >= AIN_COUNT){
			return;
		}
		mAinMinYAxis[index] =  min;
	}

	/**
	 * @param index Ain配列のインデックス番号
	 */
	public double getAinMinYAxis(int index) {
		if(index < 0 || index >= AIN_COUNT){
			return 0d;
		}
		return mAinMinYAxis[index];
	}

	/**
	 * @param index Ain配列のインデックス番号
	 * @param max 最大値
	 */
	public void setAinMaxYAxis(int index, double max) {
		if(index < 0 || index >= AIN_COUNT){
			return;
		}
		mAinMaxYAxis[index] =  max;
	}

	/**
	 * @param index Ain配列のインデックス番号
	 */
	public double getAinMaxYAxis(int index) {
		if(index < 0 || index >= AIN_COUNT){
			return 0d;
		}
		return mAinMaxYAxis[index];
	}

	/**
	 * @param factor 係数
	 * @param offset オフセット
	 * @param min 最小値
	 * @param max 最大値
	 * @return JSONデータ
	 */
	public static String convertAinToJson(String factor, String offset, String min, String max){
		JSONObject ainObj = new JSONObject();
		try {
			// Values are stored as strings under the AIN_*_KEY names. If put throws, the stack
			// trace is printed and the object built so far is still returned.
			ainObj.put(AIN_FAC_KEY, factor);
			ainObj.put(AIN_OFF_KEY, offset);
			ainObj.put(AIN_MIN_KEY, min);
			ainObj.put(AIN_MAX_KEY, max);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ainObj.toString();
	}

	/**
	 * @param factor 係数
	 * @param offset オフセット
	 * @param min 最小値
	 * @param max 最大値
	 * @return JSONデータ
	 */
	public static String convertAinToJson(double factor, double offset, double min, double max){
		// Double.toString writes 1 as "1.0" and 0 as "0.0", so the JSON holds those strings.
		return convertAinToJson(Double.toString(factor), Double.toString(offset), Double.toString(min), Double.toString(max));
	}

	/**
	 * @param isAgreedTermsOfUser 利用規約に同意したかを設定する
	 */
	public void setAgreedTermsOfUse(boolean isAgreedTermsOfUser) {
		this.isAgreedTermsOfUse = isAgreedTermsOfUser;
	}

	/**
	 * @return true：利用規約に同意済みの場合,false：利用規約に未同意の場合
	 */
	public boolean isAgreedTermsOfUse() {
		return this.isAgreedTermsOfUse;
	}
	/**
	 * @param isCCUConfigImported CCUConfig取り込み済みかを設定する
	 */
	public void setCCUConfigImported(boolean isCCUConfigImported) {
		this.isCCUConfigImported = isCCUConfigImported;
	}
	/**
	 * @return CCUConfig取り込み済みかの状態を返却
	 */
	public boolean isCCUConfigImported() {
		return this.isCCUConfigImported;
	}
	/**
	 * @param isInitialStartup アプリの初回起動を設定する
	 */
	public void setInitialStartup(boolean isInitialStartup) {
		this.isInitialStartup = isInitialStartup;
	}

	/**
	 * @return アプリの初回起動状態を返却
	 */
	public boolean isInitialStartup() {
		return this.isInitialStartup;
	}
	/**
	 * @param isSampleFileCreated サンプルファイルが作成済みであるかどうかを設定する
	 */
	public void setSampleFileCreated(boolean isSampleFileCreated) {
		this.isSampleFileCreated = isSampleFileCreated;
	}
	/**
	 * @return サンプルファイルの作成状態を返却
	 */
	public boolean isSampleFileCreated() {
		return this.isSampleFileCreated;
	}

	/**
	 * @return 保存している最新のEULAバージョン
	 */
	public int getLastAgreedEulaVersion() {
		return this.lastAgreedEulaVersion;
	}

	/**
	 * @param ver 設定するEULAのバージョン
	 */
	public void setLastAgreedEulaVersion(int ver) {
		this.lastAgreedEulaVersion = ver;
	}

	/**
	 * @return ユーザートラッキングを許可する状態
	 */
	public boolean isPermitUserTracking() {
		return this.isPermitUserTracking;
	}

	/**
	 * @param isPermit ユーザートラッキングを許可する状態
	 */
	public void setPermitUserTracking(boolean isPermit) {
		this.isPermitUserTracking = isPermit;
	}

	/**
	 * No constructor sets these. Every int starts at 0, which selects kph, Celsius, litres, the
	 * distance axis and map size L; every flag starts false.
	 */
	private int unitSpeed;
	private int unitTemperature;
	private int unitCapacity;
	private int xAxis;
	private int mapSize;
	private String ipAddress;
	private boolean fileDelete;
	private double[] mAinFactor = new double[AIN_COUNT];    /** 2chのAin係数 */
	private double[] mAinOffset = new double[AIN_COUNT];    /** 2chのAinオフセット */
	private double[] mAinMinYAxis = new double[AIN_COUNT];  /** 2chのAinY軸Min */
	private double[] mAinMaxYAxis = new double[AIN_COUNT];  /** 2chのAinY軸Max */
	private boolean isAgreedTermsOfUse;              /** 利用規約同意状態を保持 */
	private boolean isCCUConfigImported;             /** CCUConfig取り込み済みかを保持 */
	private boolean isInitialStartup;                /** アプリがはじめての起動かを保持 */
	private boolean isSampleFileCreated;             /** サンプルファイルの作成状態を保持 */

	private int lastAgreedEulaVersion;               /** EULAの同意状態を保持 */

	private boolean isPermitUserTracking;            /** ユーザートラッキングを許可する状態を保持 */
}
