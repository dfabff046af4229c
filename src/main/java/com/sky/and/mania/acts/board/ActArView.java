/*
 * Shows the places passed in the intent as labels over the live camera preview, placed by their
 * direction and labelled with their distance. onCreate keeps only rows with POS_LAT and POS_LOG,
 * and setUpData builds one hidden label per kept row, in the same order. Accelerometer and
 * magnetometer events are smoothed and turned into an azimuth measured from true north. drawLabels
 * then places each label from the azimuth, the current location and the camera's view angle, and
 * it also runs whenever the location changes. The surface callbacks own the camera, and
 * doResume/doPause register and unregister the sensors and the location observer as a pair.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sky.and.arframe.camera.CameraCompatibility;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.LocationWorker;
import com.sky.and.util.Util;

import java.util.List;

/**
 * 카메라 화면 위에 지점들의 방향과 거리를 보여준다.
 * extra : DATA (지점 목록) 또는 DATADOC (저장된 목록 이름), ACT_YN (Y 이면 지점을 눌러 글보기)
 */
public class ActArView extends CommonActivity implements SurfaceHolder.Callback, SensorEventListener {

	/**
	 * Used as the horizontal field of view in degrees until surfaceChanged reads a positive angle
	 * from the camera.
	 */
	private static final float DEFAULT_VIEW_ANGLE = 60f;
	/**
	 * Labels are stacked in this many rows, cycling by index, so labels at the same bearing
	 * overlap less.
	 */
	private static final int LABEL_ROWS = 6;

	private TextView hdrTitle = null;
	private TextView tvPosInf = null;
	private FrameLayout layLabels = null;
	private SurfaceView svCamera = null;

	private Camera camera = null;
	/**
	 * Full field of view in degrees; a place shows only when its relative bearing is within half
	 * of it on either side.
	 */
	private float viewAngle = DEFAULT_VIEW_ANGLE;

	private SensorManager sensorManager = null;
	/**
	 * Smoothed sensor vectors; each stays null until its sensor reports once, and no azimuth is
	 * computed before both exist.
	 */
	private float[] gravity = null;
	private float[] geomagnetic = null;
	/**
	 * Degrees clockwise from true north in [0, 360); it is read only once hasAzimuth is true.
	 */
	private float azimuth = 0f;
	private boolean hasAzimuth = false;
	/**
	 * Time of the last sensor-driven redraw, used to limit redraws to one per 100 ms.
	 */
	private long lastDraw = 0L;

	private SkyDataList posdatas = new SkyDataList();
	/**
	 * labels[i] always belongs to posdatas.get(i); drawLabels depends on this index pairing.
	 */
	private TextView[] labels = new TextView[0];
	private Location myloc = null;
	private boolean canAct = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//intent 넘어온 데이터 처리
		String datastr = getIntent().getStringExtra("DATA");
		// DATA takes priority; DATADOC is read only when DATA is absent, and if both are missing
		// the list stays empty.
		SkyDataList list = new SkyDataList();
		if(datastr != null){
			list.parseFromTransSt(datastr);
		}else{
			datastr = getIntent().getStringExtra("DATADOC");
			if(datastr != null){
				SkyDataList dl = Util.getDocDatAsList(datastr);
				if(dl != null)
					list.addAll(dl);
			}
		}
		// Rows without both coordinates are dropped here, so every later step can assume that the
		// keys are present, though not that they parse.
		for(int i=0; i<list.size(); i++){
			if(list.get(i).checkSt("POS_LAT") && list.get(i).checkSt("POS_LOG"))
				posdatas.add(list.get(i));
		}
		// Only the exact value "Y" lets taps open the post; a missing extra or any other value
		// leaves the labels display-only.
		canAct = "Y".equals(getIntent().getStringExtra("ACT_YN"));

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		setUpLayout();
		setUpData();
	}

	private void setUpLayout(){
		setContentView(R.layout.act_ar_view);
		findViewById(R.id.hdrLeft).setOnClickListener(this);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		tvPosInf = (TextView) findViewById(R.id.tvPosInf);
		layLabels = (FrameLayout) findViewById(R.id.layLabels);
		svCamera = (SurfaceView) findViewById(R.id.svCamera);
		svCamera.getHolder().addCallback(this);
	}

	private void setUpData(){
		// A single place uses its own name as the title; zero or many places use the generic
		// title.
		if(posdatas.size() == 1)
			hdrTitle.setText(posdatas.get(0).getAsString("POS_NM"));
		else
			hdrTitle.setText(Util.getString(R.string.phase_ar_view));

		// The labels are rebuilt from scratch and start GONE, so nothing shows until drawLabels
		// has a location and a direction.
		layLabels.removeAllViews();
		labels = new TextView[posdatas.size()];
		float density = getResources().getDisplayMetrics().density;
		for(int i=0; i<posdatas.size(); i++){
			final SkyDataMap place = posdatas.get(i);
			TextView tv = new TextView(this);
			tv.setTextColor(0xFFFFFFFF);
			tv.setBackgroundColor(0xA0000000);
			tv.setGravity(Gravity.CENTER);
			int pad = (int)(6 * density);
			tv.setPadding(pad, pad, pad, pad);
			tv.setVisibility(View.GONE);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPlace(place);
				}
			});
			layLabels.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			labels[i] = tv;
		}

		// Seeds the location so labels can appear before the first location update arrives.
		myloc = LocationWorker.getInstance().getCurrentLocation();
		drawLabels();
	}

	private void openPlace(SkyDataMap place){
		if(!canAct)
			return;
		Intent intent = new Intent(ActArView.this, BoardView.class);
		// Marks the map in place, so the flag stays on the shared row held in posdatas.
		place.put("FROM_MAP", "Y");	//지도로부터의 접근 설정
		intent.putExtra("board", place.toTransString());
		// SINGLE_TOP with CLEAR_TOP reuses a BoardView already in the task and closes the screens
		// above it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * 지점 라벨을 방향(화면 가로 위치)과 거리로 다시 그린다.
	 */
	private void drawLabels(){
		// With no location, no distances can be computed, so every label is hidden.
		if(myloc == null){
			tvPosInf.setText(Util.getString(R.string.senten_ar_no_location));
			for(int i=0; i<labels.length; i++)
				labels[i].setVisibility(View.GONE);
			return;
		}
		if(!hasAzimuth){
			tvPosInf.setText(Util.getString(R.string.senten_ar_no_direction));
		}else{
			tvPosInf.setText(Util.getString(R.string.word_ar_direction) + " " + Math.round(azimuth) + "°");
		}

		// Before the first layout the width is 0; distances are still written, but positions are
		// skipped until a later draw.
		int width = layLabels.getWidth();
		int height = layLabels.getHeight();
		float density = getResources().getDisplayMetrics().density;
		int rowHeight = (int)(64 * density);
		int top = (int)(56 * density);

		// A row whose coordinates do not parse as doubles is hidden, and the rest are still drawn.
		for(int i=0; i<labels.length; i++){
			SkyDataMap place = posdatas.get(i);
			TextView tv = labels[i];
			Location tar = new Location(LocationManager.GPS_PROVIDER);
			try{
				tar.setLatitude(Double.parseDouble(place.getAsString("POS_LAT")));
				tar.setLongitude(Double.parseDouble(place.getAsString("POS_LOG")));
			}catch(Exception e){
				tv.setVisibility(View.GONE);
				continue;
			}
			// bearingTo gives degrees east of true north in (-180, 180], which is why the azimuth
			// is also corrected to true north.
			float dist = myloc.distanceTo(tar);
			float bearing = myloc.bearingTo(tar);
			tv.setText(place.getAsString("POS_NM") + "\n" + Util.getDistanceSt(dist));

			if(!hasAzimuth || width == 0){
				tv.setVisibility(View.GONE);
				continue;
			}
			// Relative bearing is folded into [-180, 180]. Example: bearing 10 and azimuth 350
			// give -340, then 20.
			float rel = bearing - azimuth;
			while(rel > 180f) rel -= 360f;
			while(rel < -180f) rel += 360f;
			if(Math.abs(rel) > viewAngle / 2f){
				tv.setVisibility(View.GONE);
				continue;
			}
			tv.setVisibility(View.VISIBLE);
			// Maps rel linearly across the screen. Example: width 1080, viewAngle 60, rel 20 gives
			// 540 + (20/30)*540 = 900 px, which is then shifted left by half the label's current
			// width.
			float cx = width / 2f + (rel / (viewAngle / 2f)) * (width / 2f);
			tv.setTranslationX(cx - tv.getWidth() / 2f);
			// Example: i = 7 with 6 rows lands in row 1, at top + 64dp; a row that would run past
			// the layout's height goes back to the top row.
			int y = top + (i % LABEL_ROWS) * rowHeight;
			if(y + rowHeight > height)
				y = top;
			tv.setTranslationY(y);
		}
	}

	@Override
	public void LocationChanged(Location loc) {
		// A null update is ignored, so the last known location stays in use.
		if(loc == null)
			return;
		myloc = loc;
		drawLabels();
	}

	/* 카메라 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try{
			// Camera.open() without an index opens the first back-facing camera; on failure camera
			// stays null, and surfaceChanged then does nothing.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		}catch(Exception e){
			Util.log("ActArView camera : " + e);
			if(camera != null)
				camera.release();
			camera = null;
			Util.toastShort(R.string.senten_ar_no_camera);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(camera == null)
			return;
		try{
			// The preview must be stopped before parameters such as preview size can change.
			camera.stopPreview();
			Camera.Parameters param = camera.getParameters();
			List<Camera.Size> sizes = CameraCompatibility.getSupportedPreviewSizes(param);
			int rotation = CameraCompatibility.getRotation(this);
			boolean portrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
			if(sizes != null && sizes.size() > 0){
				// Camera sizes are given in landscape, so in portrait the surface dimensions are
				// swapped before comparing. Example: a 1080x1920 portrait surface is matched
				// against 1920x1080.
				int pw = portrait ? height : width;
				int ph = portrait ? width : height;
				Camera.Size best = sizes.get(0);
				for(Camera.Size s : sizes){
					// Picks the size with the smallest summed width and height difference; on a
					// tie, the earlier size in the list wins.
					if(Math.abs(s.width - pw) + Math.abs(s.height - ph) < Math.abs(best.width - pw) + Math.abs(best.height - ph))
						best = s;
				}
				param.setPreviewSize(best.width, best.height);
			}
			camera.setParameters(param);
			// In portrait, the camera's vertical angle spans the screen width, so that angle
			// becomes the horizontal field used for placement.
			float angle = portrait ? param.getVerticalViewAngle() : param.getHorizontalViewAngle();
			if(angle > 0f)
				viewAngle = angle;

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			// Surface.ROTATION_* values are 0 to 3, so rotation*90 gives degrees. Example: sensor
			// orientation 90 gives 90 in ROTATION_0 and 0 in ROTATION_90.
			camera.setDisplayOrientation((info.orientation - rotation * 90 + 360) % 360);
			camera.startPreview();
		}catch(Exception e){
			Util.log("ActArView preview : " + e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private void releaseCamera(){
		if(camera == null)
			return;
		try{
			// stopPreview failures are ignored so that release is still reached.
			camera.stopPreview();
		}catch(Exception e){}
		camera.release();
		camera = null;
	}

	/* 방향 센서 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = lowPass(event.values, gravity);
		else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = lowPass(event.values, geomagnetic);
		if(gravity == null || geomagnetic == null)
			return;

		float[] r = new float[9];
		float[] remap = new float[9];
		// getRotationMatrix returns false when gravity cannot be resolved, for example in free
		// fall, and the sample is skipped.
		if(!SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
			return;
		int rotation = CameraCompatibility.getRotation(this);
		// Each display rotation maps the axes so that the azimuth follows the direction the camera
		// points while the device is held upright.
		if(rotation == Surface.ROTATION_90)
			SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remap);
		else if(rotation == Surface.ROTATION_180)
			SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, remap);
		else if(rotation == Surface.ROTATION_270)
			SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, remap);
		else
			SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, remap);
		float[] orientation = new float[3];
		SensorManager.getOrientation(remap, orientation);

		float az = (float) Math.toDegrees(orientation[0]);
		if(myloc != null){
			GeomagneticField gf = new GeomagneticField((float) myloc.getLatitude(), (float) myloc.getLongitude(),
					(float) myloc.getAltitude(), System.currentTimeMillis());
			// Declination converts magnetic north to true north, so azimuth and bearingTo share
			// the same reference.
			az += gf.getDeclination();
		}
		// Wraps negatives into [0, 360). Example: -10 becomes 350.
		azimuth = (az + 360f) % 360f;
		hasAzimuth = true;

		long now = System.currentTimeMillis();
		if(now - lastDraw > 100L){
			lastDraw = now;
			drawLabels();
		}
	}

	/**
	 * Exponential smoothing: each value moves 15% of the way toward the new sample. Example: 10
	 * with input 20 gives 11.5. The first sample is cloned so the event's array is not kept.
	 */
	private float[] lowPass(float[] input, float[] output){
		if(output == null)
			return input.clone();
		for(int i=0; i<input.length && i<output.length; i++)
			output[i] = output[i] + 0.15f * (input[i] - output[i]);
		return output;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void doResume() {
		// The location observer and both sensors are registered here and removed in doPause; a
		// sensor the device lacks is skipped, and no azimuth is produced without both.
		LocationWorker.getInstance().addLocationObserver(this);
		if(sensorManager != null){
			Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if(acc != null)
				sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
			if(mag != null)
				sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void doPause() {
		LocationWorker.getInstance().removeLocationObserver(this);
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.hdrLeft)
			finish();
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		event.obj.getId();
	}

	@Override
	public void doWebResultCallback(String cmd, String method, int result, SkyDataMap data, SkyDataMap param) {
	}

	@Override
	public boolean aliveOrDie() { return true; }
}
