/*
 * Shows two laps on a satellite map for comparison: the master lap as a red track with a red pin,
 * and the other selected lap as a blue track with a blue pin, each with a white record line.
 * onCreateView embeds a platform MapFragment and requests the map asynchronously; onMapReady then
 * draws tracks and pins and installs a one-shot camera listener that fits the view to the longer
 * lap. mMap stays null until then, so every callback checks it first. Taps on the map and record
 * or lap changes from SensorsRecordIF reposition the pins or rebuild the whole map.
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

import java.util.Random;

public class CompareMapViewFragment extends Fragment implements OnSensorsDataChangeListener, OnMapReadyCallback {
    private View mView;
    Random random = new Random();

    /**
     * Created in createMarker; every method that moves them assumes createMapInfo has already run.
     */
    private Marker masterMarker, slaveMarker;
    private GoogleMap mMap;
    private MapFragment mMapFragment;

    private int masterFileIdx;
    private int masterLapIdx;
    private int slaveFileIdx;
    private int slaveLapIdx;
    /**
     * File and lap of whichever lap has more display points; it bounds the pin position range, the
     * tap lookup and the camera fit.
     */
    private int targetFileIndex;
    private int targetLapIndex;

    private final static String TAG_MAP_FRAGMENT = "MAP_FRAGMENT";
    private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();

    private CalcNearByDataManager	calcManager;

    /**
     * Fallback when no point has a usable position: stops tile drawing, hides the map view and
     * shows the static background image from the layout in its place.
     */
    protected void MapFragmentInVisible() {
        //No valid data to draw map
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        View viewMapFragment = mMapFragment.getView();
        if (viewMapFragment != null) {
            viewMapFragment.setVisibility(View.INVISIBLE);
        }

        LinearLayout    linearLayout = mView.findViewById(R.id.compareMapFragment);
        ImageView imageView = linearLayout.findViewById(R.id.background_map_image);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // commit() is asynchronous, so the replace into compareMapFragment runs after the inflated
        // view below has been returned and attached.
        mMapFragment = MapFragment.newInstance();
        android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.compareMapFragment, mMapFragment, TAG_MAP_FRAGMENT).commit();
        mMapFragment.getMapAsync(this);

        mView = inflater.inflate(R.layout.fragment_compare_map, container, false);
        return mView;
    }

    @Override
    public void onDestroyView() {
        mSensorsRecordIF.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without storage permission the fragment never registers for data changes, so the map is
        // never rebuilt.
        if (!Utility.storagePermissionIsGranted(getActivity())) return;
        mSensorsRecordIF.addListener(this);

        // On a later resume, re-issues the current zoom and reinstalls the one-shot fit listener
        // so the camera is fitted to the track again.
        if (null != mMap) {
            mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom));
            setZoomSize();
        }
    }

    @Override
    public void onRecordSeekComplete() {
    }

    private void createMapInfo() {
        if (mMap == null) {
            return;
        }
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(true);

        masterFileIdx = mSensorsRecordIF.getMasterFileIndex();
        masterLapIdx  = mSensorsRecordIF.getMasterLapIndex();
        // -1 marks no second lap until the selected laps show one that is not the master.
        slaveFileIdx  = -1;
        slaveLapIdx   = -1;

        SensorsRecordIF.SelectedLap[] selectedLap = mSensorsRecordIF.getSelectedLaps(true);
        if (selectedLap[0].getState() != SensorsRecordIF.SelectedState.MASTER) {
            slaveFileIdx = selectedLap[0].getFileIndex();
            slaveLapIdx  = selectedLap[0].getLapIndex();
        }
        int masterDispCount = mSensorsRecordIF.getDispCount(masterFileIdx, masterLapIdx);
        int slaveDispCount = mSensorsRecordIF.getDispCount(slaveFileIdx, slaveLapIdx);
        // Ties pick the master; for example master 500 points and slave 620 makes the slave the
        // target, so pins can travel all 620 positions.
        targetFileIndex = ((masterDispCount < slaveDispCount) ? slaveFileIdx: masterFileIdx);
        targetLapIndex = ((masterDispCount < slaveDispCount) ? slaveLapIdx: masterLapIdx);

        createPolyline();
        createMarker();

        // A tap runs the nearby-data lookup on the target lap and moves both pins.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
            @Override
            public void onMapClick(LatLng pos) {
                moveMarker(pos);
            }
        });
    }

    private void moveMarker( LatLng pos )
    {
        // Both pins are hidden while the lookup and repositioning run, then shown together.
        masterMarker.setVisible( false );
        slaveMarker.setVisible( false );
        calcManager.getNearByData( pos, targetFileIndex, targetLapIndex );
        reloadMarker();
        masterMarker.setVisible( true );
        slaveMarker.setVisible( true );
    }

    public void reloadMarker() {
        // Only positions inside the target (longer) lap move the pins; anything else leaves them
        // where they are.
        if (mSensorsRecordIF.getCurrentPosition() >= 0 &&
                mSensorsRecordIF.getCurrentPosition() < mSensorsRecordIF.getDispCount(targetFileIndex, targetLapIndex)) {

            LatLng pt;
            // The shorter lap is clamped to its last record: with master 500, slave 620 and
            // position 550, the red pin sits on record 499 and the blue pin on record 550.
            if (mSensorsRecordIF.getCurrentPosition() < mSensorsRecordIF.getDispCount(masterFileIdx, masterLapIdx)) {
                pt = new LatLng(mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), masterFileIdx, masterLapIdx).mLat,
                mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), masterFileIdx, masterLapIdx).mLon);
            } else {
                // Holds the last record index of the master lap, not a file index.
                int fileIndex = mSensorsRecordIF.getDispCount(masterFileIdx, masterLapIdx) - 1;
                pt = new LatLng(mSensorsRecordIF.getRecordData(fileIndex, masterFileIdx, masterLapIdx).mLat,
                mSensorsRecordIF.getRecordData(fileIndex, masterFileIdx, masterLapIdx).mLon);
            }
            masterMarker.setPosition(pt);

            if (mSensorsRecordIF.getCurrentPosition() < mSensorsRecordIF.getDispCount(slaveFileIdx, slaveLapIdx)) {
                pt = new LatLng(mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), slaveFileIdx, slaveLapIdx).mLat,
                        mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), slaveFileIdx, slaveLapIdx).mLon);
            } else {
                int fileIndex = mSensorsRecordIF.getDispCount(slaveFileIdx, slaveLapIdx) - 1;
                pt = new LatLng(mSensorsRecordIF.getRecordData(fileIndex, slaveFileIdx, slaveLapIdx).mLat,
                        mSensorsRecordIF.getRecordData(fileIndex, slaveFileIdx, slaveLapIdx).mLon);
            }
            slaveMarker.setPosition(pt);
        }
    }

    private void createPolyline() {
        // Master track is red and raised to z-index 3, above the blue track at the default level.
        PolylineOptions option = new PolylineOptions();
        option.color(Color.RED);
        option.width(4.0f);
        option.zIndex(3.0f);

        LatLng pt;
        int fileIdx = 0;
        int count = 0;
        int dispCount = mSensorsRecordIF.getDispCount(masterFileIdx, masterLapIdx);
        for (int disp = 0; disp < dispCount; disp++) {
            SensorsRecord record = mSensorsRecordIF.getRecordData(disp, masterFileIdx, masterLapIdx);
            // Records without a usable longitude and latitude are skipped, leaving no gap marker
            // in the line.
            if (!record.IsEffectiveLonLat()) {
                continue;
            }
            pt = new LatLng(record.mLat, record.mLon);
            option.add(pt);
            // Counts every valid master point; count is reset per chunk, so this total decides
            // whether anything was drawn.
            fileIdx++;
            count++;
            // Tracks are split once a chunk passes 1000 points; each new chunk starts with the
            // last point of the previous one so the pieces join without a gap.
            if (count > 1000) {
                mMap.addPolyline(option);
                option = new PolylineOptions();
                option.color(Color.RED);
                option.width(4.0f);
                option.zIndex(3.0f);
                option.add(pt);
                count = 0;
            }
        }
        //No valid data to draw map
        if (fileIdx <= 0) {
            MapFragmentInVisible();
            return;
        }

        // Flushes the last partial chunk; a chunk flushed exactly at the limit leaves count at
        // zero and nothing more to add.
        if (count > 0) {
            mMap.addPolyline(option);
        }

        SensorsRecordLine line = mSensorsRecordIF.getRecordLine(masterFileIdx);
        // Master record line goes at z-index 4, above both tracks.
        createReordLine(line, 4);

        option = new PolylineOptions();
        option.color(Color.rgb(51, 181, 229));
        option.width(4.0f);
        count = 0;
        dispCount = mSensorsRecordIF.getDispCount(slaveFileIdx, slaveLapIdx);
        for (int disp = 0; disp < dispCount; disp++) {
            SensorsRecord record = mSensorsRecordIF.getRecordData(disp, slaveFileIdx, slaveLapIdx);
            if (!record.IsEffectiveLonLat()) {
                continue;
            }
            pt = new LatLng(record.mLat, record.mLon);
            option.add(pt);
            count++;
            if (count > 1000) {
                mMap.addPolyline(option);
                option = new PolylineOptions();
                option.color(Color.rgb(51, 181, 229));
                option.width(4.0f);
                option.add(pt);
                count = 0;
            }
        }
        if (count > 0) {
            mMap.addPolyline(option);
        }
        line = mSensorsRecordIF.getRecordLine(slaveFileIdx);
        // Slave record line goes at z-index 2, above the blue track but below the red one.
        createReordLine(line, 2);
    }

    /**
     * The length argument is used only as the z-index of a white two-point line from the record
     * line start to its end; a null line draws nothing.
     */
    private void createReordLine( SensorsRecordLine line, int length ) {
        if( line == null ) {
            return;
        }
        PolylineOptions option = new PolylineOptions();
        option.width(7.0f);
        option.zIndex(length);
        option.color(Color.WHITE);
        option.add(new LatLng(line.mStartLat, line.mStartLon));
        option.add(new LatLng(line.mEndLat, line.mEndLon));
        mMap.addPolyline(option);
    }

    private void createMarker() {
        MarkerOptions slaveMarkerOption = new MarkerOptions();
        MarkerOptions masterMarkerOption = new MarkerOptions();

        // Both pins start at the shared current position without clamping, so that position must
        // be valid in both laps here.
        SensorsRecord masterRecord = mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), masterFileIdx, masterLapIdx);
        SensorsRecord slaveRecord = mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), slaveFileIdx, slaveLapIdx);

        slaveMarkerOption.position(new LatLng(slaveRecord.mLat, slaveRecord.mLon));
        slaveMarkerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin_blue));
        slaveMarker = mMap.addMarker(slaveMarkerOption);

        masterMarkerOption.position(new LatLng(masterRecord.mLat, masterRecord.mLon));
        masterMarkerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.mappin_red));
        masterMarker = mMap.addMarker(masterMarkerOption);
    }

    private void setZoomSize() {
        if (mMap == null) {
            return;
        }
        // The listener fits the camera on the next camera change; dispPolylineCenter removes it
        // afterwards so later user panning and zooming are not overridden.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                dispPolylineCenter();
            }
        });
    }

    /**
     * Collects every valid point of the target lap into bounds and moves the camera to show them
     * all with 15 pixels of padding.
     */
    private void dispPolylineCenter() {
        LatLngBounds.Builder b = LatLngBounds.builder();
        int count = 0;
        int dispCount = mSensorsRecordIF.getDispCount(targetFileIndex, targetLapIndex);
        for (int disp = 0 ; disp < dispCount; disp++) {
            final SensorsRecord record = mSensorsRecordIF.getRecordData(disp, targetFileIndex, targetLapIndex);
            if (!record.IsEffectiveLonLat()) {
                continue;
            }
            LatLng pt = new LatLng(record.mLat, record.mLon);
            b.include(pt);
            count++;
        }
        // No valid point means the map is replaced by the background image and the listener stays
        // installed.
        if (count <= 0) {
            MapFragmentInVisible();
            return;
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 15));

        // Pins are set from the current position directly, without the clamping reloadMarker
        // applies to the shorter lap.
        masterMarker.setPosition(new LatLng(
        mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), masterFileIdx, masterLapIdx).mLat,
        mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), masterFileIdx, masterLapIdx).mLon));

        slaveMarker.setPosition(new LatLng(
        mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), slaveFileIdx, slaveLapIdx).mLat,
        mSensorsRecordIF.getRecordData(mSensorsRecordIF.getCurrentPosition(), slaveFileIdx, slaveLapIdx).mLon));
        mMap.setOnCameraChangeListener(null);
    }

    @Override
    public void onRecordChanged(SensorsRecordIF.REC_CHANGE_FROM from) {
        // Changes reported as coming from the map are ignored here; all others reposition the pins
        // from the new current position.
        if (from != SensorsRecordIF.REC_CHANGE_FROM.RECORD_CHANGE_FROM_MAP) {
            if( null != mMap )reloadMarker();
        }
    }

    @Override
    public void onLapChanged() {
        if(null != mMap){
            // A lap change removes every track, line and pin, rebuilds them for the new selection
            // and refits the camera right away instead of waiting for the listener.
            mMap.clear();
            createMapInfo();
            dispPolylineCenter();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The nearby-data helper is created before createMapInfo so taps handled after setup can
        // use it.
        calcManager = new CalcNearByDataManager();
        createMapInfo();
        setZoomSize();
    }
}
