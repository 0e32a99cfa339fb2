/*
 * Lets the user place, drag and remove a two-point line (points A and B) on a Google Map and
 * return it to the caller as an AutoLapData result. onCreate checks permissions and Play services,
 * then asks for the map. When the map is ready, setupMap either centres on the last GPS fix for a
 * new line or redraws the line from the intent or from the state kept across a rotation. editData
 * holds the points: addABLineProc writes them when a line is placed, and onMarkerDragEnd writes
 * them after a drag. addABLineProc and removeABLineProc flip isEnableAddNewLine, which decides
 * whether the toolbar offers Add or Remove. On back, if both coordinate texts are filled, the
 * activity sets a result holding a rounded copy of the line and the typed name.
 */
package com.dalratix.jp.dataviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dalratix.jp.dataviewer.TreasureEvent.Event;
import com.dalratix.jp.dataviewer.TreasureEvent.Screen;
import com.dalratix.jp.dataviewer.model.AutoLapData;
import com.dalratix.jp.dataviewer.util.L;
import com.dalratix.jp.dataviewer.util.Utility;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives the map through getMapAsync in initUI and drag events through the listener registered
 * in setupMap.
 */
public class AutolapEditorActivity extends AppCompatActivity
                                   implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {

    // Intentで送る際のパラメータ名
    public static final String PARAM_AUTOLAP_DATA = "AutoLapData";
    /**
     * Extra carrying the EditText's name; the name inside the returned AutoLapData comes from
     * editData instead.
     */
    public static final String PARAM_NEW_DATA_NAME = "NewDataName";

    /**
     * Holds editData, with the camera centre and zoom copied in, across a rotation.
     */
    private static final String BUNDLE_KEY_LAST_EDIT_DATA = "BUNDLE_KEY_LAST_EDIT_DATA";
    /**
     * Holds whether the toolbar was in Add mode (no line) or Remove mode.
     */
    private static final String BUNDLE_KEY_LAST_IS_ENABLE_ADD_NEW_LINE = "BUNDLE_KEY_LAST_IS_ENABLE_ADD_NEW_LINE";
    /**
     * Holds the map type so satellite view survives a rotation.
     */
    private static final String BUNDLE_KEY_LAST_MAP_TYPE = "BUNDLE_KEY_LAST_MAP_TYPE";

    //ズームレベルによる地図の画面の差
    private static float[] ADD_LINE_OFFSET_LIST = new float[]{ 1.0f,  0.9f,  0.7f,  0.5f,  0.3f, //1 - 5
                                                               0.1f,  0.09f, 0.07f, 0.05f, 0.03f, //6 - 10
                                                               0.01f, 0.009f,0.008f,0.007f,0.001f,//11- 15
                                                               0.0009f,0.0007f,0.0005f,0.0003f,0.0001f, //16 - 20
                                                               0.0f //21
    };

    /**
     * Used only for the zero distance shown while no line exists.
     */
    private static final String DECIMALFORMAT_DISTANCE = "0.000";
    /**
     * Six decimals, used both for display and for rounding the saved coordinates.
     */
    private static final String DECIMALFORMAT_LATLNG = "0.000000";

    /**
     * Item ids passed to Menu.add and matched in onOptionsItemSelected.
     */
    private static final int MENU_ADD = 0;
    private static final int MENU_REMOVE = 1;
    private static final int MENU_MAP = 2;

    /**
     * Null until onMapReady, and stays null when Play services are unavailable, so menu actions
     * check it first.
     */
    private GoogleMap map;
    /**
     * Working copy of the line; its A/B points are set on add, zeroed on remove and updated at
     * drag end, not during a drag.
     */
    private AutoLapData editData;
    private EditText fileNameText;
    private TextView aPointText;
    private TextView bPointText;
    private TextView distanceText;
    /**
     * True when no line is on the map, so the menu shows Add; false shows Remove.
     */
    private boolean isEnableAddNewLine;
    /**
     * Red A–B line, replaced on every redraw.
     */
    private Polyline pointLine;
    /**
     * Thin line from a dragged marker's starting position to the other marker, shown only during a
     * drag.
     */
    private Polyline pointLineDrag;
    private Marker aPointMarker;
    private Marker bPointMarker;
    /**
     * Translucent marker left at the dragged point's starting position until the drag ends.
     */
    private Marker aPointMarkerDrag;
    private Marker bPointMarkerDrag;
    /**
     * Reused templates: position is reset before each addMarker call.
     */
    private MarkerOptions aPointMarkerOpt;
    private MarkerOptions bPointMarkerOpt;
    /**
     * Drag ghosts have no title and are not draggable.
     */
    private MarkerOptions aPointMarkerDragOpt;
    private MarkerOptions bPointMarkerDragOpt;

    /**
     * Checked by the back callback and the menu so neither touches map views that were hidden.
     */
    private boolean isGooglePlayAvailable;

    //回転時にLastのデータを保持する
    private AutoLapData lastEditData;
    /**
     * Values read from the saved state in onCreate and used by setupMap, or saved again if the map
     * never became ready.
     */
    private boolean lastIsEnableAddNewLine;

    //回転後の復元に使用するフラグ
    private boolean restorationFlg = false;

    //直前のMap
    private int lastMapType = GoogleMap.MAP_TYPE_NORMAL;

    //編集中前の値を残す
    private AutoLapData prevData;


    /**
     * Order matters: saved state is read before any early return, and the back callback is
     * registered only when the map can be used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These values are used in setupMap, which runs when the map becomes ready; a rotation
        // before then saves them again.
        if(savedInstanceState != null) {
            // Set for every recreation, but setupMap restores the camera only when saved data was
            // also found.
            this.restorationFlg = true;
            //回転時の一時的な保持データがあれば取得
            this.lastEditData = (AutoLapData) savedInstanceState.getSerializable(BUNDLE_KEY_LAST_EDIT_DATA);
            // Defaults to false when the key is absent, which means a line is shown.
            this.lastIsEnableAddNewLine = savedInstanceState.getBoolean(BUNDLE_KEY_LAST_IS_ENABLE_ADD_NEW_LINE, false);
            this.lastMapType = savedInstanceState.getInt(BUNDLE_KEY_LAST_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        }

        // Finishing before setContentView leaves no views, so the later findViewById calls never
        // run.
        if(!Utility.storagePermissionIsGranted(this)) {
            finish();
            return;
        }

        if(!Utility.locationPermissionIsGranted(this)) {
            finish();
            return;
        }

        // Must come before every findViewById below.
        setContentView(R.layout.activity_autolap_editor);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home and is routed to the back dispatcher, so it
        // also returns the result.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // スマートフォンだけレイアウトを横並びにする
        if (!Utility.isTablet(this)) {
            // Tablets keep the layout's own orientation and show the distance text.
            setupLayoutForPhone();
        }

        GoogleApiAvailability googleApiAvailability;
        googleApiAvailability = GoogleApiAvailability.getInstance();

        // Any code other than SUCCESS is handed to the error dialog before the activity gives up.
        int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        this.isGooglePlayAvailable = (errorCode == ConnectionResult.SUCCESS);
        // Without Play services initUI is skipped, so the map is never requested and no back
        // callback is added; back then simply finishes with no result set.
        if(!this.isGooglePlayAvailable) {
            googleApiAvailability.showErrorDialogFragment(this, errorCode, 0);
            findViewById(R.id.infoLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.map).setVisibility(View.INVISIBLE);
            return;
        }

        // Binds the text views and requests the map; setupMap runs later from onMapReady.
        initUI();

        // Registered enabled, so it replaces the default back handling whenever this activity is
        // in front.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // isAddLine is true only after setABLatLngText has run, which needs a ready map,
                // so getSaveData below can read the camera.
                if (isGooglePlayAvailable && isAddLine()) {
                    treasureEventEdit(fileNameText.getText().toString());
                    // Used only as result data for setResult; no activity is started from it.
                    Intent intent = new Intent(getApplication(), AutolapSettingActivity.class);
                    // The edit event is logged first, from editData before the rounding that
                    // getSaveData applies.
                    AutoLapData autoLapData = getSaveData();
                    String name = fileNameText.getText().toString();
                    intent.putExtra(AutolapEditorActivity.PARAM_AUTOLAP_DATA, autoLapData);
                    intent.putExtra(AutolapEditorActivity.PARAM_NEW_DATA_NAME, name);
                    setResult(RESULT_OK, intent);
                }
                // Finishes even without a line, in which case no result is set.
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, including returns from the background, not only the first creation.
        TreasureEvent.addNonParamsEvent(Screen.AUTOLAP_EDIT, Event.START);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before the map is ready nothing can have been edited, so what the last rotation kept is
        // kept again.
        if (map == null) {
            outState.putSerializable(BUNDLE_KEY_LAST_EDIT_DATA, lastEditData);
            outState.putBoolean(BUNDLE_KEY_LAST_IS_ENABLE_ADD_NEW_LINE, lastIsEnableAddNewLine);
            outState.putInt(BUNDLE_KEY_LAST_MAP_TYPE, lastMapType);
            return;
        }

        // 最新のデータに更新
        CameraPosition cameraPos;
        // Copies the live camera into editData so the restored screen opens where the user left
        // it.
        cameraPos = map.getCameraPosition();
        editData.setMapLat(cameraPos.target.latitude);
        editData.setMapLng(cameraPos.target.longitude);
        editData.setMapZoom(cameraPos.zoom);

        // editData itself is stored, so the camera fields just written travel with the points.
        outState.putSerializable(BUNDLE_KEY_LAST_EDIT_DATA, editData);
        outState.putBoolean(BUNDLE_KEY_LAST_IS_ENABLE_ADD_NEW_LINE, isEnableAddNewLine);
        outState.putInt(BUNDLE_KEY_LAST_MAP_TYPE, map.getMapType());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Returning true with no items leaves an empty toolbar when the map views were hidden.
        if(!this.isGooglePlayAvailable) {
            return true;
        }

        MenuItem menuItem;
        // One item, Add or Remove, is shown; invalidateOptionsMenu calls rebuild it when the mode
        // changes.
        if (isEnableAddNewLine) {
            menuItem = menu.add(0, MENU_ADD, 0, R.string.menu_add_line);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_add);
        } else {
            menuItem = menu.add(0, MENU_REMOVE, 0, R.string.menu_remove_line);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_remove);
        }

        menuItem = menu.add(0, MENU_MAP, 0, R.string.menu_change_map);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon shows the type a tap switches to: a map icon while in satellite view, a photo
        // icon otherwise.
        if (map != null) {
            if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                menuItem.setIcon(R.drawable.ic_map);
            } else {
                menuItem.setIcon(R.drawable.ic_aerialphoto);
            }
        } else {
            menuItem.setIcon(R.drawable.ic_aerialphoto);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home :
            // Goes through the dispatcher so the same callback that sets the result runs.
            getOnBackPressedDispatcher().onBackPressed();
            break;

        case MENU_ADD:
            // The event is logged after the call whether or not a map existed to add a line to.
            addNewLine();
            TreasureEvent.addNonParamsEvent(Screen.AUTOLAP_EDIT, Event.MENU_ADD_RECORDLINE);
            break;

        case MENU_REMOVE:
            removeLine();
            break;

        case MENU_MAP:
            changeMapType();
            break;
        }

        // Selection is always passed on to the superclass, which supplies the return value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned before the null check, so a null argument leaves map null and skips setup.
        map = googleMap;
        if (googleMap != null) {
            setupMap();
        }
    }

    /**
     * Fired first in a drag; the two markers already exist because dragging needs them.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {

        // 現在のラインを削除せずに描き直す
        addABLineProc(aPointMarker.getPosition(), bPointMarker.getPosition(), false);

        // Thinner, differently coloured line marking where the line was before the drag.
        PolylineOptions pointLineDragOpt = new PolylineOptions();
        pointLineDragOpt.width(3);
        pointLineDragOpt.color(ContextCompat.getColor(this, R.color.map_line_before));

        if (marker.equals(aPointMarker)) {
            // editData still holds the pre-drag point here (it is only updated in
            // onMarkerDragEnd), so the ghost marker marks the starting position.
            LatLng newPoint = new LatLng(editData.getAPointLat(), editData.getAPointLng());

            aPointMarkerDragOpt.position(newPoint);
            aPointMarkerDrag = map.addMarker(aPointMarkerDragOpt);

            pointLineDragOpt.add(newPoint, bPointMarker.getPosition());
        } else if (marker.equals(bPointMarker)) {
            LatLng newPoint = new LatLng(editData.getBPointLat(), editData.getBPointLng());

            bPointMarkerDragOpt.position(newPoint);
            bPointMarkerDrag = map.addMarker(bPointMarkerDragOpt);

            pointLineDragOpt.add(newPoint, aPointMarker.getPosition());
        }

        // Kept so onMarkerDragEnd can remove it.
        pointLineDrag = map.addPolyline(pointLineDragOpt);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // The red line and coordinate texts follow the markers live, but the distance stays at the
        // pre-drag value because it is computed from editData.
        addABLineProc(aPointMarker.getPosition(), bPointMarker.getPosition(), false);
    }

    /**
     * Ends the drag by committing the marker positions into editData and removing the ghost marker
     * and line.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {

        // ドラッグ開始時の線を削除する
        pointLineDrag.remove();

        // Markerドラッグ完了
        addABLineProc(aPointMarker.getPosition(), bPointMarker.getPosition(), false);

        // データも更新
        editData.setAPointLat(aPointMarker.getPosition().latitude);
        editData.setAPointLng(aPointMarker.getPosition().longitude);
        editData.setBPointLat(bPointMarker.getPosition().latitude);
        editData.setBPointLng(bPointMarker.getPosition().longitude);

        // Dragした際のMarkerを削除
        if (marker.equals(aPointMarker)) {
            // Only the ghost of the marker that was dragged exists, so only that one is removed.
            aPointMarkerDrag.remove();
        } else if (marker.equals(bPointMarker)) {
            bPointMarkerDrag.remove();
        }

        // Needed again because the redraw above computed the distance before editData was updated.
        setDistanceText();
    }


    //
    // スマートフォン用レイアウト設定
    //

    private void setupLayoutForPhone() {
        // Places the info blocks side by side instead of stacked on phones.
        LinearLayout infoLayout = findViewById(R.id.infoLayout);
        infoLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Point A ,Point Bを横並び表示にするので、距離は非表示にする
        TextView distanceTextView = findViewById(R.id.distanceText);
        distanceTextView.setVisibility(View.GONE);

        // 自動ラップの表示スペースを広げるためLayoutWeightを調整
        EditText fileNameView = findViewById(R.id.fileNameText);
        LinearLayout.LayoutParams fileNameParams;
        fileNameParams = (LinearLayout.LayoutParams) fileNameView.getLayoutParams();
        // Weights 3 and 1 give the name field three quarters of the row beside the points.
        fileNameParams.weight = 3;
        fileNameView.setLayoutParams(fileNameParams);

        // PointA Point BのレイアウトのLayoutWeightを調整
        LinearLayout pointLayout = findViewById(R.id.pointLayout);
        LinearLayout.LayoutParams pointParams;
        pointParams = (LinearLayout.LayoutParams) pointLayout.getLayoutParams();
        pointParams.weight = 1;
        pointLayout.setLayoutParams(pointParams);
    }


    //
    // UI初期化
    //

    private void initUI() {
        // Looked up only here, so these fields stay null when Play services are unavailable.
        fileNameText = findViewById(R.id.fileNameText);
        aPointText = findViewById(R.id.aPointText);
        bPointText = findViewById(R.id.bPointText);
        distanceText = findViewById(R.id.distanceText);

        DecimalFormat df = new DecimalFormat(DECIMALFORMAT_DISTANCE);
        // Shows zero metres, e.g. "0.000 m", until a line exists.
        distanceText.setText(String.format(Locale.ENGLISH, "%s %s", df.format(0.0), getString(R.string.unit_m)));

        // Temporary; setupMap sets the real mode once the map and data are known.
        isEnableAddNewLine = false;

        SupportMapFragment mapFragment;
        FragmentManager fragmentManager;
        fragmentManager = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        // Asynchronous: onMapReady, and so setupMap, runs after onCreate has returned.
        mapFragment.getMapAsync(this);

    }


    //
    // 地図のセットアップ
    //

    private void setupMap() {
        //現在地の表示を有効にする。
        map.setMyLocationEnabled(true);

        //コントロールの設定
        UiSettings ui = map.getUiSettings();
        // Zoom buttons are off; the my-location button stays on to recentre.
        ui.setZoomControlsEnabled(false);
        ui.setMyLocationButtonEnabled(true);

        // Without this, the drag callbacks above never fire.
        map.setOnMarkerDragListener(this);

        // The four option templates must exist before any addABLineProc call, which uses them.
        aPointMarkerOpt = new MarkerOptions();
        aPointMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_azure));
        aPointMarkerOpt.title(getResources().getString(R.string.title_map_pin_a));
        aPointMarkerOpt.draggable(true);

        // Alpha-icon version used for the ghost marker left behind during a drag.
        aPointMarkerDragOpt = new MarkerOptions();
        aPointMarkerDragOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_azure_alpha));

        bPointMarkerOpt = new MarkerOptions();
        bPointMarkerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_green));
        bPointMarkerOpt.title(getResources().getString(R.string.title_map_pin_b));
        bPointMarkerOpt.draggable(true);

        bPointMarkerDragOpt = new MarkerOptions();
        bPointMarkerDragOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_green_alpha));

        // A missing extra means a new line is being created; otherwise an existing one is edited.
        editData = (AutoLapData) getIntent().getSerializableExtra(PARAM_AUTOLAP_DATA);

        //初期登録時や更新時
        if (editData == null) {
            // New-line path: a fresh object, replaced below by the rotated copy if one was saved.
            editData = new AutoLapData();
            // No saved copy means a first launch: Add mode and the default file name.
            if (lastEditData == null) {
                isEnableAddNewLine = true;
                fileNameText.setText(getResources().getString(R.string.filename_new_autolap));
            }
            else{
                isEnableAddNewLine = lastIsEnableAddNewLine;
                editData = lastEditData;
            }

            // In Add mode there is no line to frame, so the camera goes to the last GPS fix at
            // zoom 14, or stays where it is if there is no fix.
            if(isEnableAddNewLine){
                //GPS 位置情報取得+ZOOMセット
                LocationManager locationManager;
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // A disabled GPS provider or no cached fix leaves the camera unmoved.
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(loc != null){
                        LatLng l = new LatLng(loc.getLatitude(), loc.getLongitude());
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(l, 14);
                        map.moveCamera(cameraUpdate);
                    }
                }
            }
            else{
                //一番最後に編集した場所(保存はしてない状態)
                LatLng mapLatLng = new LatLng(editData.getMapLat(), editData.getMapLng());
                // Both LatLngs are built before the call; addABLineProc clears editData's points
                // first and then writes these values back.
                addABLineProc(new LatLng(editData.getAPointLat(), editData.getAPointLng()), new LatLng(editData.getBPointLat(), editData.getBPointLng()), true);

                //指定したのズーム値(ズーム範囲外のデータがあいた時は、計算値の距離より)
                float zoom = editData.getMapZoom();
                // A zoom outside 2–21 is replaced by one chosen from the A–B distance, e.g. 111.3
                // m gives 18.
                if( !isMapZoomValid(zoom) ) {
                    String distance = CalculateDistance();
                    zoom = createMapZoom(distance);
                }

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapLatLng, zoom);
                map.moveCamera(cameraUpdate);
            }
        }
        else{ //エディット時
            // Snapshot of the incoming data; treasureEventEdit compares against it on exit to log
            // which fields changed.
            prevData = new AutoLapData(
                    editData.getFileNameStr(), editData.getDateStr(),
                    editData.getAPointLat(), editData.getAPointLng(),
                    editData.getBPointLat(), editData.getBPointLng(),
                    editData.getMapLat(),    editData.getMapLng(), editData.getMapZoom());

            // First launch of an edit: show the stored name and draw the stored line.
            if(lastEditData == null){
                fileNameText.setText(editData.getFileNameStr());
                this.isEnableAddNewLine = false;
            }
            else{
                this.isEnableAddNewLine = lastIsEnableAddNewLine;
                editData = lastEditData;
            }

            if(isEnableAddNewLine){
                //GPS 位置情報取得+ZOOMセット
                LocationManager locationManager;
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(loc != null){
                        LatLng l = new LatLng(loc.getLatitude(), loc.getLongitude());
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(l, 14);
                        map.moveCamera(cameraUpdate);
                    }
                }
            }
            else{
                //一番最後に編集した場所(保存はしてない状態)
                LatLng mapLatLng = new LatLng(editData.getMapLat(), editData.getMapLng());
                // Same redraw as the new-line path; the points are copied out before addABLineProc
                // zeroes them.
                addABLineProc(new LatLng(editData.getAPointLat(), editData.getAPointLng()), new LatLng(editData.getBPointLat(), editData.getBPointLng()), true);

				//指定したのズーム値(ズーム範囲外のデータがあいた時は、計算値の距離より)
                float zoom = editData.getMapZoom();
                if( !isMapZoomValid(zoom) ) {
                    String distance = CalculateDistance();
                    zoom = createMapZoom(distance);
                }
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapLatLng, zoom);
                map.moveCamera(cameraUpdate);
            }
        }

        // Runs last, so after a rotation the saved camera and map type override the GPS or
        // distance-based placement chosen above. A rotation before the map was ready keeps no data.
        if(this.restorationFlg && this.lastEditData != null) {
            // Uses the camera saved by onSaveInstanceState instead of the line's own stored view.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(this.lastEditData.getMapLat(), this.lastEditData.getMapLng()), this.lastEditData.getMapZoom());
            map.moveCamera(cameraUpdate);
            map.setMapType(this.lastMapType);
        }

    }

    /**
     * Maps an A–B distance in metres to a zoom level so the whole line fits, e.g. "300.0" gives
     * 17, "1500.0" gives 15, and anything over 2000 m gives 14.
     */
    private float createMapZoom(String distance){
        double doubleDistace = Utility.convertStringToDouble(distance);
        // The lower bounds in the branches below repeat the previous test, so each band is closed
        // on its upper end only.
        if(doubleDistace <= 50){
            return 20;
        }
        else if(doubleDistace > 50 && doubleDistace <= 100){
            return 19;
        }
        else if(doubleDistace > 100 && doubleDistace <= 150){
            return 18;
        }
        else if(doubleDistace > 150 && doubleDistace <= 450){
            return 17;
        }
        else if(doubleDistace > 450 && doubleDistace <= 1000){
            return 16;
        }
        else if(doubleDistace > 1000 && doubleDistace <= 2000){
            return 15;
        }
        else{
            return 14;
        }
    }

    //
    // 地図にスタート／フィニッシュ線表示
    //

    private void addABLineProc(LatLng aLatLng, LatLng bLatLng, boolean isUpdateLatLng) {

        // true places a new line: clear the map, store the points, add both markers and switch to
        // Remove mode. false only redraws the red line from the given points.
        if (isUpdateLatLng) {
            // 線を一旦削除してから描く
            removeABLineProc();

            // Writes back after removeABLineProc has zeroed these fields.
            editData.setAPointLat(aLatLng.latitude);
            editData.setAPointLng(aLatLng.longitude);
            editData.setBPointLat(bLatLng.latitude);
            editData.setBPointLng(bLatLng.longitude);

            aPointMarkerOpt.position(aLatLng);
            bPointMarkerOpt.position(bLatLng);

            aPointMarker = map.addMarker(aPointMarkerOpt);
            bPointMarker = map.addMarker(bPointMarkerOpt);

            // Must follow removeABLineProc, which set Add mode.
            isEnableAddNewLine = false;

            invalidateOptionsMenu();
        }

        PolylineOptions pointLineOpt;
        pointLineOpt = new PolylineOptions();
        pointLineOpt.add(aLatLng, bLatLng);
        pointLineOpt.width(5);
        pointLineOpt.color(Color.RED);

        // Removing first keeps only one red line on the map across repeated redraws during a drag.
        if (pointLine != null) {
            // 場所更新のたびに都度作りかえる
            pointLine.remove();
        }
        // setABLatLngText next reads both markers, so the first call for a line must pass true to
        // create them.
        pointLine = map.addPolyline(pointLineOpt);

        // Lat,LngをTextViewに表示
        setABLatLngText();

        // AB距離計算
        setDistanceText();
    }


    //
    // 地図から線を削除
    //

    private void removeABLineProc() {
        // map.clear below also removes the markers, ghosts and drag line.
        if (pointLine != null) {
            pointLine.remove();
        }

        // 既存の座標ピンは全て削除する
        map.clear();

        // Empty texts make isAddLine false, so leaving now returns no result.
        aPointText.setText("");
        bPointText.setText("");
        // Zeroed points are what addABLineProc overwrites when the next line is placed.
        editData.setAPointLat(0);
        editData.setAPointLng(0);
        editData.setBPointLat(0);
        editData.setBPointLng(0);
        // Rebuilding the menu swaps Remove back to Add.
        isEnableAddNewLine = true;

        invalidateOptionsMenu();

        DecimalFormat df = new DecimalFormat(DECIMALFORMAT_DISTANCE);
        distanceText.setText(String.format(Locale.ENGLISH, "%s %s", df.format(0.0), getString(R.string.unit_m)));
    }


    //
    // スタート／フィニッシュ 緯度経度 設定
    //

    private void setABLatLngText() {
        // Reads the markers, not editData, so the texts track a drag as it happens.
        String aLatText = createLatLngText(aPointMarker.getPosition().latitude);
        String aLngText = createLatLngText(aPointMarker.getPosition().longitude);

        String bLatText = createLatLngText(bPointMarker.getPosition().latitude);
        String bLngText = createLatLngText(bPointMarker.getPosition().longitude);

        aPointText.setText(String.format("%s  %s", aLatText, aLngText));
        bPointText.setText(String.format("%s  %s", bLatText, bLngText));
    }

    private String createLatLngText(double doubleValue) {
        // Starts from the double's exact binary value, e.g. 139.7 is 139.69999999999998…, which
        // HALF_UP at six places turns back into 139.700000.
        BigDecimal big = new BigDecimal(doubleValue);
        double result = big.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        // The pattern pads to exactly six decimals, so 139.7 shows as "139.700000".
        DecimalFormat df = new DecimalFormat(DECIMALFORMAT_LATLNG);
        return df.format(result);
    }


    //
    // スタート／フィニッシュ間距離 設定
    //

    private void setDistanceText() {
        // Works from editData, so it shows the last committed points, not a marker in mid-drag.
        String distance = CalculateDistance();
        distanceText.setText(String.format(Locale.ENGLISH, "%s %s", distance, getString(R.string.unit_m)));
        // Reset to white each time the distance is written.
        distanceText.setTextColor(Color.WHITE);
    }

    /**
     * Flat-earth approximation in metres: latitude and longitude differences in radians, the
     * east–west part scaled by cos of A's latitude, both times the equatorial radius. E.g. A (0,
     * 0) and B (0.001, 0): 0.001 × π/180 × 6378.137 km ≈ 0.1113 km, giving "111.3".
     */
    private String CalculateDistance() {

        double lat1 = editData.getAPointLat();
        double lng1 = editData.getAPointLng();
        double lat2 = editData.getBPointLat();
        double lng2 = editData.getBPointLng();

        double r = 6378.137; // 赤道半径(km)

        // ２点の緯度差
        double dy = Math.abs(lat2 - lat1) * (Math.PI / 180);

        // ２点の経度差
        double dx = Math.abs(lng2 - lng1) * (Math.PI / 180);

        // 地点Aの緯度での東西方向の距離
        double c2 = Math.cos(lat1 * (Math.PI / 180)) * r * dx;

        // メートル単位の直線距離
        double c = Math.sqrt(Math.pow(dy * r, 2) + Math.pow(c2, 2)) * 1000;

        // 小数点１位まで表示
        DecimalFormat df = new DecimalFormat("0.0");

        // Returned as text; createMapZoom parses it back to a number.
        return df.format(c);
    }

    //
    // 地図に新規ライン(オフセット値分ずらした所に追加する)
    //

    private void addNewLine() {
        // Before the map is ready, the Add item does nothing.
        if (map != null) {
            CameraPosition camera;
            camera = map.getCameraPosition();

            // Zoom値による位置補正値
            int zoom = (int) camera.zoom;
            // Zoom is truncated before indexing, so 14.6 uses entry 13 (0.007). A higher zoom
            // gives a smaller offset, and entry 20 (0.0) puts both points on the centre.
            float fOffset = ADD_LINE_OFFSET_LIST[zoom - 1];

            L.d("Zoom = " + zoom);
            L.d("fOffset = " + fOffset);

            // A and B sit diagonally around the camera centre, e.g. centre (35.0, 139.0) at zoom
            // 14 gives A (34.993, 138.993) and B (35.007, 139.007).
            LatLng aPointLatLng = new LatLng(camera.target.latitude - fOffset, camera.target.longitude - fOffset);
            LatLng bPointLatLng = new LatLng(camera.target.latitude + fOffset, camera.target.longitude + fOffset);
            addABLineProc(aPointLatLng, bPointLatLng, true);
        }
    }


    //
    // 既存の地図ラインを削除
    //

    private void removeLine() {
        // The menu is shown before the map is ready; until then there is no line to remove.
        if (map == null) {
            return;
        }
        // Removal happens only when the user confirms; Cancel has no listener and just closes the
        // dialog.
        Resources resources = getResources();
        new AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.msg_delete_line_warning_title))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(resources.getString(R.string.msg_delete_line))
            .setPositiveButton(resources.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Logged before the line is removed.
                    TreasureEvent.addNonParamsEvent(Screen.AUTOLAP_EDIT, Event.MENU_DELETE_RECORDLINE);
                    removeABLineProc();
                }
            })
            .setNegativeButton(resources.getString(R.string.btn_cancel), null)
            .show();
    }


    //
    // マップ種別変更
    //

    private void changeMapType() {
        // Guards the Map item, which is shown before the map is ready.
        if (map == null) {
            return;
        }
        // Toggles satellite and normal; any other type also goes to satellite.
        if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            TreasureEvent.addNonParamsEvent(Screen.AUTOLAP_EDIT, Event.MENU_MAP);

        } else {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            TreasureEvent.addNonParamsEvent(Screen.AUTOLAP_EDIT, Event.MENU_SATELLITE_MAP);
        }

        // Rebuilds the menu so the Map item's icon matches the new type.
        invalidateOptionsMenu();
    }


    /**
     * Uses the coordinate texts as the test for whether a line is placed: setABLatLngText fills
     * them and removeABLineProc empties them.
     */
    private boolean isAddLine() {
        return (!aPointText.getText().toString().equals("")) && (!bPointText.getText().toString().equals(""));
    }


    // 保存
    private AutoLapData getSaveData() {
        // Builds the returned copy; it needs a non-null map for the current zoom.
        CameraPosition cameraPosition;
        cameraPosition = map.getCameraPosition();
        // Name comes from editData, not the EditText; the back callback sends the typed name as a
        // separate extra.
        String fileName = editData.getFileNameStr();
        Date date = new Date();
        String dateFormat = getString(R.string.format_date);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        // Save time formatted with the pattern from resources, in English so month and day names
        // do not depend on the device language.
        String dateStr = sdf.format(date);
        // Round-trips through the six-decimal text, so saved points match what the screen showed.
        double aLat = Utility.convertStringToDouble(createLatLngText(editData.getAPointLat()));
        double aLng = Utility.convertStringToDouble(createLatLngText(editData.getAPointLng()));
        double bLat = Utility.convertStringToDouble(createLatLngText(editData.getBPointLat()));
        double bLng = Utility.convertStringToDouble(createLatLngText(editData.getBPointLng()));
        // Map centre saved as the midpoint of A and B, e.g. latitudes 35.0 and 35.01 give 35.005.
        double mapLat = ( aLat + bLat ) / 2;
        double mapLng = ( aLng + bLng ) / 2;
        // Zoom comes from the current camera, while the centre above ignores where the camera is.
        float mapZoom = cameraPosition.zoom;

        return new AutoLapData(fileName, dateStr, aLat, aLng, bLat, bLng, mapLat, mapLng, mapZoom);
    }

    /**
     * Logs which fields changed between the opened data and the data being returned, using the
     * name the user typed.
     */
    private void treasureEventEdit(String fileName){
        // prevData is set only when an existing line was opened, so new lines are never logged
        // here.
        if(this.prevData == null || this.editData == null) return;

        // The unrounded values and the original date string are used, so only the user's edits
        // count as differences.
        AutoLapData afterData = new AutoLapData(
                fileName, this.editData.getDateStr(),
                this.editData.getAPointLat(), this.editData.getAPointLng(),
                this.editData.getBPointLat(), this.editData.getBPointLng(),
                this.editData.getMapLat(), this.editData.getMapLng(), this.editData.getMapZoom()
        );

        // Field names that differ from the snapshot; an empty list means nothing was edited.
        List<String> diffParams = afterData.getDiffObjList(this.prevData);

        // Nothing is logged when no field changed.
        if(diffParams.isEmpty()) return;

        Map<String, Object> paramMap = new HashMap<String, Object>();
        // The diff list is sent under the name parameter with the screen and event keys.
        paramMap.put("Screen", TreasureEvent.Screen.AUTOLAP_EDIT);
        paramMap.put("Event", TreasureEvent.Event.EDIT);
        paramMap.put(TreasureEvent.Parameter.NAME.getValue(), diffParams);
        TreasureEvent.addEvent(paramMap);
    }

    /**
     * Inclusive range 2–21; zooms outside it are replaced by a distance-based value in setupMap.
     */
    private boolean isMapZoomValid(float mapZoom) {
        return (2.0 <= mapZoom) && (mapZoom <= 21.0);
    }

}
