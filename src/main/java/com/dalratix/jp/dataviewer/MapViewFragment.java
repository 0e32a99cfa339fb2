/*
 * Shows the first selected lap's recorded GPS track on a Google map: a red polyline through every
 * record with valid coordinates, a white start/end line, and a draggable red pin at the current
 * record. The map arrives asynchronously in onMapReady. createMapInfo then sets up the map, and
 * setZoomSize arms a one-shot camera listener that fits the track into view and then removes
 * itself. Taps and drags send a position through CalcNearByDataManager and then re-place the pin
 * from mSensorsRecordIF's current record. While resumed, the fragment listens for record and lap
 * changes; a lap change clears the map and rebuilds it. When no record has valid coordinates, the
 * map is hidden and a background image is shown instead.
 */
package com.dalratix.jp.dataviewer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dalratix.jp.dataviewer.util.CalcNearByDataManager;
import com.dalratix.jp.dataviewer.util.Utility;

/**
 * マップ情報画面
 */
public class MapViewFragment extends Fragment implements OnSensorsDataChangeListener, OnMapReadyCallback
{
	/** ViewFragment マップ情報画面 */
	private View mView = null;
	/** マップ管理 */
	private GoogleMap mMap = null;
	/** マップ管理のためのフラグメント ロケーションからロケーション情報の取得 等 */
	private MapFragment mMapFragment = null;
	/** 現在のロケーションのピン */
	private Marker marker = null;
	/** 最も近いデータを算出するクラス */
	private CalcNearByDataManager calcManager = null;
	/** センサーデータ情報について受け渡しを管理 */
	private SensorsRecordIF mSensorsRecordIF =  SensorsRecordIF.getInstance();
	/** マップフラメント タグ */
	private static final String TAG_MAP_FRAGMENT = "MAP_FRAGMENT";

	/**
	 * 画面非表示の場合の処理
	 */
	protected void MapFragmentInVisible() {
		//マップが無い場合
		View mapView = mMapFragment.getView();
		// getView() returns null until the map fragment has created its view, so hiding is skipped
		// in that case.
		if (mapView != null)
			mapView.setVisibility(View.GONE);
		/* 背景画像該当箇所を見える大きさに設定 */
		LinearLayout mapFragment = mView.findViewById(R.id.mapFragment);
		// The background image sits inside the same container that holds the map, so it can take
		// the map's place when there is no track.
		ImageView backgroundImageView = mapFragment.findViewById(R.id.background_map_image);
		backgroundImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * 画面可視の場合の処理
	 */
	protected void MapFragmentVisible() {
		/* 背景画像該当箇所を見えない大きさに設定 */
		LinearLayout mapFragment = mView.findViewById(R.id.mapFragment);
		ImageView backgroundImageView = mapFragment.findViewById(R.id.background_map_image);
		backgroundImageView.setVisibility(View.GONE);
		//マップが有る場合
		View mapView = mMapFragment.getView();
		if (mapView != null)
			mapView.setVisibility(View.VISIBLE);
	}

	/**
	 * 生成時のViewの生成
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/* Googleマップ対応 オブジェクト生成 と 取得完了時の呼び出しを指定 */
		mMapFragment = MapFragment.newInstance();
		// The map goes into the R.id.mapFragment container through the activity's fragment
		// manager, and commit() only schedules the change.
		getActivity().getFragmentManager().beginTransaction().replace(R.id.mapFragment, mMapFragment, TAG_MAP_FRAGMENT).commit();
		// mMap stays null until onMapReady runs, so every map operation elsewhere is guarded by a
		// null check.
		mMapFragment.getMapAsync(this);
		mView = inflater.inflate(R.layout.fragment_map, container, false );

		return mView;
	}

	/**
	 * このフラグメントの全てのviewの破棄
	 */
	@Override
	public void onDestroyView() {
		/* センサーデータからレコードの変更を受け取るリスナーの設定を解除	*/
		mSensorsRecordIF.removeListener( this );
		/* 各部の破棄 */
		super.onDestroyView();
	}

	/**
	 * 復帰時の処理
	 */
	@Override
	public void onResume() {
		super.onResume();
		/* permissionが許可されていない場合は何もしない	*/
		if (!Utility.storagePermissionIsGranted(getActivity())){
			// Without storage permission the listener is never registered, so record and lap
			// changes are not received.
			return;
		}
		/* センサーデータからレコードの変更を受け取るリスナーの設定	*/
		mSensorsRecordIF.addListener( this );
		if (mMap != null) {
			// This re-applies the current zoom level; setZoomSize then re-arms the one-shot
			// listener that fits the track on the next camera change.
			mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom));
			setZoomSize();
		}
	}

	/**
	 * ロケーション情報、マークのクリックリスナー、マークの移動完了後のリスナーの設定
	 */
	private void createMapInfo() {
		if(mMap != null)
		{
			//最初から衛星モードにする
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			//ズームコントロールを非表示
			mMap.getUiSettings().setZoomControlsEnabled(false);
			//ジェスチャーでズーム可能
			mMap.getUiSettings().setZoomGesturesEnabled(true);
			//ジェスチャーによるマップの傾き変更を無効
			mMap.getUiSettings().setTiltGesturesEnabled(false);
			//ジェスチャーによるマップの回転を無効
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			//タップしながら移動するとマップがスクロール
			mMap.getUiSettings().setScrollGesturesEnabled(true);
			//ポリラインの作成
			createPolyline();
			//マーカの作成
			createMarker();
			//マーカが移動した時のリスナー登録
			mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
			{
				//マーカが移動した時に呼び出される
				@Override public void onMarkerDrag(Marker marker)
				{
					// Every drag phase sends the pin's position to moveMarker, which re-places the
					// pin at the current record instead of leaving it under the finger.
					moveMarker(marker.getPosition());
				}
				//マーカが移動し終わった時に呼び出される
				@Override public void onMarkerDragEnd(Marker marker)
				{
					moveMarker(marker.getPosition());
				}
				//マーカの移動を開始した時に呼び出される
				@Override public void onMarkerDragStart(Marker marker)
				{
					moveMarker(marker.getPosition());
				}
			});
			//マップをクリックした時のリスナー登録
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					// A tap on the map takes the same path as a drag, using the tapped coordinate.
					moveMarker(latLng);
				}});
		}
	}

	/**
	 * マーカを移動
	 * @param markerPosition 該当位置を引渡
	 * 該当位置に最も近いデータを選択し、現在のマーカを表示する
	 */
	private void moveMarker(LatLng markerPosition)
	{
		// The pin is hidden while the lookup runs and shown again once reloadMarker has set its
		// position.
		marker.setVisible(false);
		// Only the first selected lap is used, so at least one lap must be selected.
		SensorsRecordIF.SelectedLap selectedLap = SensorsRecordIF.getInstance().getSelectedLaps(false)[0];
		calcManager.getNearByData(markerPosition, selectedLap.getFileIndex(), selectedLap.getLapIndex());
		reloadMarker();
		marker.setVisible(true);
	}

	/**
	 * 現在のマーカーを移動
	 */
	public void reloadMarker()
	{
		int idx = 0;
		SensorsRecordIF.SelectedLap[] selectedLaps = mSensorsRecordIF.getSelectedLaps(false);
		{
			int current = mSensorsRecordIF.getCurrentPosition();
			// If the current position is outside [0, dispCount), the pin is left where it is. For
			// example, with dispCount 500 a current of 500 returns early.
			if ((current < 0) || (current >= mSensorsRecordIF.getDispCount( selectedLaps[idx].getFileIndex() ))) return;

			LatLng position = new LatLng( mSensorsRecordIF.getCurrentRecordData( selectedLaps[idx].getFileIndex() ).mLat, mSensorsRecordIF.getCurrentRecordData( selectedLaps[idx].getFileIndex() ).mLon );
			marker.setPosition(position);
		}
	}

	/**
	 * ポリラインの作成追加
	 */
	private void createPolyline()
	{
		int				t = 0;
		PolylineOptions	polyOpt = new PolylineOptions();
		int				cnt = 0;
		int				lineCnt = 0;
		int				count = 0;

		/* ポリラインの色 太さを指定 */
		polyOpt.color(Color.RED);
		polyOpt.width(5);

		/* 選択されたラップを取得 */
		SensorsRecordIF.SelectedLap[] selectedLaps = mSensorsRecordIF.getSelectedLaps(false);
		int idx = 0;
		// Only the records counted for display are walked, not the full record array.
		count = mSensorsRecordIF.getDispCount( selectedLaps[idx].getFileIndex() );
		for(t = 0 ; t < count ; t++)
		{
			SensorsRecord rec = mSensorsRecordIF.getRecordData(t,  selectedLaps[idx].getFileIndex() );
			/* 経度、緯度がともに有効な場合のみ表示する	*/
			if( rec.IsEffectiveLonLat() ){
				LatLng curLatLon = new LatLng(rec.mLat,rec.mLon);
				polyOpt.add(curLatLon);
				cnt++;

				/* ポリライン描画処理
				   指定座標数を超えたら、ポリラインを複数に分けて描画する */
				if(++lineCnt > 1000){
					mMap.addPolyline(polyOpt);
					polyOpt = new PolylineOptions();
					polyOpt.color(Color.RED);
					polyOpt.width(5);
					polyOpt.add(curLatLon);
					lineCnt = 0;
				}
			}
		}
		/* 経度、緯度が有効なものが一件も無ければ、マップを表示しない(以降の処理は無意味)	*/
		if( cnt <= 0 ){
			MapFragmentInVisible();
			return;
		}

		// lineCnt > 0 means points were added since the last flush.
		if(lineCnt > 0 ) mMap.addPolyline(polyOpt);

		/* 経度、緯度が有効な箇所があるので、マップ表示	*/
		MapFragmentVisible();
		//取得位置始点、終点の作成追加
		createReordLine(mSensorsRecordIF.getRecordLine(selectedLaps[idx].getFileIndex()), 4);
	}

	/**
	 * 始点、終点位置を作成追加
	 * @param line 始点、終点情報
	 * @param zIndex Zインデックス
	 */
	private void createReordLine(SensorsRecordLine line, int zIndex)
	{
		// A lap with no line data gets no start/end marker.
		if( line == null ){
			return;
		}
		PolylineOptions polyOpt = new PolylineOptions();
		/* ポリライン太さ/Zインデックス/色を指定 */
		polyOpt.width(7);
		polyOpt.zIndex(zIndex);
		polyOpt.color( Color.WHITE );
		polyOpt.add(new LatLng(line.mStartLat, line.mStartLon));
		polyOpt.add(new LatLng(line.mEndLat, line.mEndLon));
		mMap.addPolyline(polyOpt);
	}

	/**
	 * 現在のロケーションのマーカの作成追加/表示
	 */
	private void createMarker()
	{
		MarkerOptions markerOpt = new MarkerOptions();
		//選択されたラップを取得
		SensorsRecordIF.SelectedLap[] selectedLap = mSensorsRecordIF.getSelectedLaps(false);
		int idx =0;
		// The pin starts at the current record even if that record's coordinates are not valid.
		SensorsRecord rec = mSensorsRecordIF.getCurrentRecordData( selectedLap[idx].getFileIndex() );
		//現在の位置にマーカーを立てる
		markerOpt.position(new LatLng(rec.mLat,rec.mLon));
		markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin_red));
		// Dragging must be enabled for the OnMarkerDragListener set in createMapInfo to fire.
		markerOpt.draggable(true);
		marker = mMap.addMarker(markerOpt);
	}

	/**
	 *  カメラ変更時にポリラインの中心表示を行うリスナーを設定
	 */
	private void setZoomSize() {
		if((mMap != null)){
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// The listener calls dispPolylineCenter, which unregisters it at its end, so
					// the fit happens once per arming.
					dispPolylineCenter();
				}
			});
		}
	}

	/**
	 * ポリライン表示中心のデータを表示する
	 */
	private void dispPolylineCenter() {
		SensorsRecordIF.SelectedLap[] selectedLap1 = mSensorsRecordIF.getSelectedLaps(false);
		// An empty lap leaves the camera and the listener unchanged.
		if(mSensorsRecordIF.getDispCount(selectedLap1[0].getFileIndex()) == 0) return;
		
		LatLngBounds.Builder builder = LatLngBounds.builder();
		int idx = 0;
		int validCnt = 0;
		int totalCount = mSensorsRecordIF.getDispCount( selectedLap1[0].getFileIndex() );
		/* 選択ラップ取得 */
		SensorsRecordIF.SelectedLap[] selectedLap = mSensorsRecordIF.getSelectedLaps(false);
		for(int i = 0; i < totalCount;i++)
		{
			SensorsRecord rec = mSensorsRecordIF.getRecordData(i, selectedLap[idx].getFileIndex());
			/* 経度、緯度各々有効値の時のみ処理する	*/
			if (!rec.IsEffectiveLonLat()) continue;

			LatLng latLon1 = new LatLng(rec.mLat, rec.mLon);
			builder.include(latLon1);
			validCnt++;
		}
		/* 経度、緯度について、有効数が一件もなければ、マップを表示しない	*/
		if( validCnt <= 0 ){
			MapFragmentInVisible();
			return;
		}

		/* 経度、緯度が有効数が存在したので、マップを表示する	*/
		MapFragmentVisible();
		// The bounds are padded by 15 pixels on each side so edge points are not clipped.
		int padding = 15; // 全ポイントが収まるようにズームを設定
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
		mMap.moveCamera(cameraUpdate);
		// After the camera fit, the pin is put back on the current record.
		marker.setPosition(new LatLng(mSensorsRecordIF.getCurrentRecordData( selectedLap[idx].getFileIndex() ).mLat, mSensorsRecordIF.getCurrentRecordData( selectedLap[idx].getFileIndex() ).mLon));
		mMap.setOnCameraChangeListener(null);
	}

	/**
	 * センサーデータ情報が変更された場合に受け取り、レコードが変更された場合の処理
	 */
	@Override
	public void onRecordChanged( SensorsRecordIF.REC_CHANGE_FROM from ) {
		// Changes tagged RECORD_CHANGE_FROM_MAP are not reloaded here, because moveMarker already
		// calls reloadMarker after its lookup.
		if( from != SensorsRecordIF.REC_CHANGE_FROM.RECORD_CHANGE_FROM_MAP ){
			if (mMap != null) reloadMarker();
		}
	}

	/**
	 * ラップ情報が変更された場合の処理
	 */
	@Override
	public void onLapChanged() {
		/* 地図の表示設定	*/
		if(mMap != null)
		{
			// clear() removes the track, the start/end line and the pin; createMapInfo draws them
			// again and re-registers the click and drag listeners.
			mMap.clear();
			createMapInfo();
			// The immediate fit runs only when neither coordinate of the camera target is exactly
			// 0.
			if (mMap.getCameraPosition().target.latitude != 0
				&& mMap.getCameraPosition().target.longitude != 0)
			{
				dispPolylineCenter();
			}
		}
	}

	/**
	 * シークが完了した場合の処理
	 */
	@Override
	public void onRecordSeekComplete() {
	}

	/**
	 * 地図表示完了時の処理
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		//マップ情報取得
		mMap = googleMap;
		//最も近いデータを算出するクラスの生成
		calcManager = new CalcNearByDataManager();
		//マップ情報について設定
		createMapInfo();

		// Arms the one-shot fit so the first camera change frames the whole track.
		setZoomSize();
	}
}
