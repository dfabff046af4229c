/*
 * Shows a list of places as markers on a Google map, with an info panel for one selected place and
 * a marker for the user's own position. onCreate reads the places from the intent, builds the
 * layout and asks for the map asynchronously. onMapReady then centers the camera using
 * getCenterPos, adds a marker for each place, stores that marker in the place's map under
 * "marker", and picks the first selection. Later location fixes and marker clicks go through
 * setSelected, which refreshes the panel, and the panel buttons act on the selected place.
 */
package com.sky.and.mania.acts.board;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.LocationWorker;
import com.sky.and.util.Util;

public class ActMapView extends CommonActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
	/**
	 * Not final: onCreate resets it on every creation, to 6 when ManiaCode is "M004" and to 10
	 * otherwise, and the value is shared by all instances.
	 */
	private static int INIT_ZOOM = 10;
	private static final int INIT_ZOOM_ONE = 16;
	private View hdrLeft = null;
	private TextView hdrTitle = null;
	private View hdrRight = null;
	private MapFragment mfMap = null;
	private GoogleMap gmap = null;
	
	/**
	 * Each entry that passes the POS_LAT check gains a "marker" key in onMapReady, which
	 * onMarkerClick later matches against.
	 */
	private SkyDataList posdatas = new SkyDataList();

	private Location myloc = null;
	private Marker mymos = null;
	private View layGeoInfo = null;
	private TextView 
		tvHomurl = null, 
		tvTelno = null, 
		tvPosNm = null, 
		tvAddr = null
		;
	private View butDetail = null;

	private boolean mapready = false;		//지도 초기화 입력이 되었는가?
	/**
	 * Null means the user's own position is selected, and the panel then shows N/A texts.
	 */
	private SkyDataMap selectedOne = null;	//지도 선택된 하나
	private boolean hasDetail = true;
	
	@Override
	protected boolean isCanBeforeLogin() { return true; }
	
	/**
	 * 액티비티 실행 엔트리 포인트이며 최초 1회만 호출되는 메소드
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getResources().getString(R.string.ManiaCode).equals("M004"))
			INIT_ZOOM = 6;
		else
			INIT_ZOOM = 10;
		
		//intent 넘어온 데이터 처리
		String datastr = getIntent().getStringExtra("DATA");
		// "DATA" takes precedence, and "DATADOC" is read only when it is absent; with neither
		// extra the list stays empty.
		if(datastr != null){
			posdatas.parseFromTransSt(datastr);
		}else{
			datastr = getIntent().getStringExtra("DATADOC");
			if(datastr != null)
				posdatas.addAll(Util.getDocDatAsList(datastr));
		}
		
		String detailyn = getIntent().getStringExtra("DETAIL_YN");
		if("N".equals(detailyn))
			hasDetail = false;
		
		// setUpData uses layGeoInfo, which is looked up in setUpLayout, so this order is required.
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * layout 세팅처리
	 */
	private void setUpLayout(){
		setContentView(R.layout.act_mapview);
		//좌측 메뉴
		hdrLeft = findViewById(R.id.hdrLeft);
		hdrRight = findViewById(R.id.hdrRight);
		layGeoInfo = findViewById(R.id.layGeoInfo);
		tvHomurl = (TextView) findViewById(R.id.tvHomurl);
		tvTelno = (TextView) findViewById(R.id.tvTelno);
		tvPosNm = (TextView) findViewById(R.id.tvPosNm);
		butDetail = findViewById(R.id.butDetail);
		tvAddr = (TextView) findViewById(R.id.tvAddr);
		
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		hdrRight.setVisibility(View.GONE);
		findViewById(R.id.butTel).setOnClickListener(this);
		findViewById(R.id.butHome).setOnClickListener(this);
		butDetail.setOnClickListener(this);
		
		// onMapReady runs later through this call; until then gmap stays null, which
		// LocationChanged checks for.
		mfMap = getMapFragment();
        mfMap.getMapAsync(this);
	}
	
	/**
	 * 그밖에 데이터 세팅( 지도 위치 제외 )
	 */
	private void setUpData(){
		if(hasDetail)
			layGeoInfo.setVisibility(View.VISIBLE);
		else
			layGeoInfo.setVisibility(View.GONE);
	}
	
	private MapFragment getMapFragment(){
		Log.d(tag , "sdk: " + android.os.Build.VERSION.SDK_INT);
        Log.d(tag , "release: " + android.os.Build.VERSION.RELEASE);
        return (MapFragment) getFragmentManager().findFragmentById(R.id.mfMap);
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Runs before gmap is assigned, and it also refreshes myloc from LocationWorker, which the
		// selection logic below reads.
		LatLng center = getCenterPos(); 
		gmap = googleMap;
		gmap.setOnMarkerClickListener(this);
		if(posdatas.size() == 1)
			gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, INIT_ZOOM_ONE));
		else
			gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, INIT_ZOOM));
		
		//지도 마킹 작업 
		for(int cnt=0; cnt<posdatas.size(); ++cnt){
			SkyDataMap place = posdatas.get(cnt);
			if(place.checkSt("POS_LAT")){
				// Parsed as float and then widened, so coordinates keep only float precision.
				double lati = Float.parseFloat(place.getAsString("POS_LAT"));
				double longi = Float.parseFloat(place.getAsString("POS_LOG"));
				LatLng tp = new LatLng(lati, longi);
				Marker mos = gmap.addMarker(new MarkerOptions()
					.title(place.getAsString("POS_NM"))	//타이틀 POS_NM
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.geopininmap))
					.position(tp));
				
				place.put("marker", mos);	//지점에 마커 저장
				
				//내위치가 없으면 마지막 지점 선택
				if(cnt == (posdatas.size()-1) && myloc == null)
					setSelected(place);
				
				//지점이 한점일 경우
				if(posdatas.size() == 1){
					mos.showInfoWindow();
					setSelected(place);
				}
			}
			
		}
		
		//현재 내위치 표시 
		if(myloc != null){
			double lati = myloc.getLatitude();
			double longi = myloc.getLongitude();
			LatLng tp = new LatLng(lati, longi);
			mymos = gmap.addMarker(new MarkerOptions()
					.title(Util.getString(R.string.phase_myposition))				//타이틀 내위치
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.geomypos))
					.position(tp));
			//지점이 한개가 아닐 경우 내위치 정보창 표시
			if(posdatas.size() != 1){
				mymos.showInfoWindow();
				setSelected(null);
			}
		}
		
		mapready = true;
	}
	
	/**
	 * 하나 선택된 대상 저장 / 레이아웃 반영 처리
	 * 기준: 내위치(선택null) 정보창 & 대상 하나 한번에 공존하지 않는다. 
	 * @param selected
	 */
	private void setSelected(SkyDataMap selected){
		selectedOne = selected;
		// The detail button is hidden first and shown again only for a real place when there are
		// several places.
		butDetail.setVisibility(View.GONE);
		if(selectedOne != null){
			tvPosNm.setText(selectedOne.getAsString("POS_NM"));
			tvTelno.setText(selectedOne.getAsString("TEL_NO"));
			tvHomurl.setText(selectedOne.getAsString("HOM_URL"));
			tvAddr.setText(selectedOne.getAsString("POS_ADDR"));
			
			if(posdatas.size() > 1)
				butDetail.setVisibility(View.VISIBLE);
			
			//snippet에 현재 위치와 거리 설정
			Marker tm = (Marker) selectedOne.get("marker");
			// The snippet needs both a marker and a known position; distanceTo gives metres, which
			// Util.getDistanceSt formats.
			if(tm != null && myloc != null){
				LatLng tp = tm.getPosition();
				Location prev = new Location(LocationManager.GPS_PROVIDER);
				prev.setLatitude(tp.latitude);
				prev.setLongitude(tp.longitude);
				tm.setSnippet(Util.getDistanceSt(myloc.distanceTo(prev)));		//거리 설정
			}
		}else{
			tvPosNm.setText(Util.getString(R.string.phase_myposition));
			tvTelno.setText(Util.getString(R.string.word_na));
			tvHomurl.setText(Util.getString(R.string.word_na));
			tvAddr.setText(Util.getString(R.string.word_na));
		}
	}

	/**
	 * 현재 위치 변경 처리
	 */
	@Override
	public void LocationChanged(Location loc) {
		//지도 준비 안되면 사용금지
		if(gmap == null)
			return;
			
		// Fixes that arrive before the map is ready are dropped entirely, so myloc is not updated
		// by them.
		myloc = loc;
		double lati = myloc.getLatitude();
		double longi = myloc.getLongitude();
		LatLng tp = new LatLng(lati, longi);
		// The first fix after the map is ready creates the user's marker; later fixes only move
		// it.
		if(mymos == null){
			MarkerOptions mop = new MarkerOptions()
			.title(Util.getString(R.string.phase_myposition))				//타이틀 내위치
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.geomypos))
			.position(tp);
			mymos = gmap.addMarker(mop);
			mymos.showInfoWindow();
			
			//여러개일 경우 이동
			if(posdatas.size() > 1){
				//지도 이동
				gmap.moveCamera(CameraUpdateFactory.newLatLng(tp));
				//선택 아이템 없음으로 변경
				setSelected(null);
			}
			
			//우측 정렬 메뉴 기능 반영
			hdrRight.setVisibility(View.VISIBLE);
		}else{
			mymos.setPosition(tp);
		}
	}
	
	/**
	 * 마커 클릭시 preview 정보 업데이트 처리
	 */
	@Override
	public boolean onMarkerClick(Marker target_mos) {
		Log.d(tag, "onMarkerClick : " + target_mos);
		for(int cnt=0; cnt<posdatas.size(); ++cnt){
			// A click on the user's own marker matches no place, so the current selection is left
			// unchanged.
			if(target_mos.equals(posdatas.get(cnt).get("marker"))){
				//현재 위치 대상만큼의 데이터로 변경
				setSelected(posdatas.get(cnt));
				break;
			}
		}
		
		// Returning false keeps the map's default handling, which centers on the marker and opens
		// its info window.
		return false;
	}
	
	/**
	 * 입력된 지점에 대한 중심 위치 계산 및 처리
	 * 기준 정보가 없다면... 현재 위치 기준, 아니면.. 포지션들의 평균치 처리.. 
	 * 새로 생길 수 있는 예외상황: 리스트가 없다...
	 */
	public LatLng getCenterPos(){
		LatLng resultp = null;
		myloc = LocationWorker.getInstance().getCurrentLocation();
		// With a known position and any count other than one, including zero places, the map
		// centers on the user. Otherwise one place is used directly without the POS_LAT check.
		// Otherwise the places are averaged: for example, (37.0, 127.0) and (37.2, 127.4) give
		// (37.1, 127.2).
		if(myloc != null && posdatas.size() != 1){
			hdrRight.setVisibility(View.VISIBLE);
			resultp = new LatLng(myloc.getLatitude(), myloc.getLongitude());
		}else{
			if(posdatas.size() == 1){
				//지점이 하나 일 경우
				SkyDataMap place = posdatas.get(0);
				resultp = new LatLng(Float.parseFloat(place.getAsString("POS_LAT")),Float.parseFloat(place.getAsString("POS_LOG")));
			}else{
				//여러개일 경우 평균 위치
				float lati = 0, longi = 0;
				for(int cnt=0; cnt<posdatas.size(); ++cnt){
					SkyDataMap place = posdatas.get(cnt);
					lati += Float.parseFloat(place.getAsString("POS_LAT"));
					longi += Float.parseFloat(place.getAsString("POS_LOG"));
				}
				// With no places and no position, both sums are 0 and the size is 0, so float
				// division yields NaN.
				lati = (lati / posdatas.size());
				longi = (longi / posdatas.size());
				resultp = new LatLng(lati, longi);
			}
		}
		return resultp;
	}
	
	@Override
	public void doResume() {
		// The activity listens for location updates only between doResume and doPause, so
		// LocationChanged fires only in that window.
		LocationWorker.getInstance().addLocationObserver(this);
	}
	@Override
	public void doPause() {
		LocationWorker.getInstance().removeLocationObserver(this);
	}

	@Override
	public void onClick(View v) {
		int _id = v.getId();
		if(_id == R.id.hdrLeft){
			finish();
			return;
		}else if(_id == R.id.hdrRight){
			//지도 중심 맞추기
			double lati = myloc.getLatitude();
			double longi = myloc.getLongitude();
			LatLng tp = new LatLng(lati, longi);
			if(gmap != null)
				gmap.moveCamera(CameraUpdateFactory.newLatLng(tp));
			return;
		//전화버튼
		}else if(_id == R.id.butTel){
			if(selectedOne == null)
				return;
			if(!selectedOne.checkSt("TEL_NO")){
				Util.toastShort(Util.getString(R.string.senten_thereis_no_phonenumber));
				return;
			}
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:"+selectedOne.getAsString("TEL_NO")));
			startActivity(intent);
		//홈페이지 버튼
		}else if(_id == R.id.butHome){
			if(selectedOne == null)
				return;
			if(!selectedOne.checkSt("HOM_URL")){
				Util.toastShort(Util.getString(R.string.senten_thereis_no_homepage));
				return;
			}
			String url = selectedOne.getAsString("HOM_URL");
			if(!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			Intent irt = new Intent(Intent.ACTION_VIEW);
			irt.setData(Uri.parse(url));
			startActivity(irt);
		//자세히 버튼
		}else if(_id == R.id.butDetail){
			if(selectedOne == null)
				return;
			Intent intent = new Intent(ActMapView.this, BoardView.class);
			// The flag is written into the selected entry itself, so it stays on that entry in
			// posdatas after returning.
			selectedOne.put("FROM_MAP", "Y");	//지도로부터의 접근 설정
			intent.putExtra("board", selectedOne.toTransString());
			// CLEAR_TOP together with SINGLE_TOP reuses an existing BoardView in the task and
			// drops the activities above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		event.obj.getId();
	}
	@Override
	public void doWebResultCallback(String cmd, String result_code, int result_state, SkyDataMap retdata, SkyDataMap userdata) {
		if(result_code.equals("saveUserInfo") || result_code.equals("saveUserInfoFile") ) {
			//처리할 내용 없음
		}
	}

	@Override
	public boolean aliveOrDie() { return true; }	//살아있다.
}
