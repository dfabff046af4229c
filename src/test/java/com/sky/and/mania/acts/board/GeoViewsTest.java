/*
 * Drives the two place views reached from the board's place tab: the map screen and the camera
 * overlay. geoBoard seeds two places, one due north and one south-east of a simulated position set
 * before the menu opens, and switches to the place tab. One test gives ActMapView a FakeGoogleMap
 * and taps a marker. The other feeds ActArView a fake surface and sensor readings and checks which
 * labels show. Both then follow a place to BoardView.
 */
package com.sky.and.mania.acts.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

public class GeoViewsTest extends AppTest {
	private BoardNew geoBoard() throws Exception {
		post(null, "GEO", "남산 타워 구경", "GEO_YN", "Y", "POS_NM", "남산타워", "POS_LAT", "37.5512", "POS_LOG", "126.9882", "TEL_NO", "023334444");
		post(null, "GEO", "북쪽 카페", "GEO_YN", "Y", "POS_NM", "북악 카페", "POS_LAT", "37.6000", "POS_LOG", "126.9700", "HOM_URL", "cafe.test");
		joinThisDevice("하늘", "F");
		Location here=new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5700);
		here.setLongitude(126.9700);
		here.setTime(System.currentTimeMillis());
		// The position is set before the board menu opens.
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		BoardNew bn=openMenu(BoardNew.class);
		((androidx.viewpager.widget.ViewPager)bn.findViewById(R.id.pager)).setCurrentItem(2);
		settle();
		return bn;
	}

	@Test
	public void placesOnTheMap() throws Exception {
		BoardNew bn=geoBoard();
		bn.getFragmentView(2).findViewById(R.id.butMapView).performClick();
		ActMapView mv=next(bn, ActMapView.class);
		FakeGoogleMap fake=new FakeGoogleMap();
		// onMapReady is called by hand with the fake map, since no real map is drawn under
		// Robolectric.
		mv.onMapReady(fake.map);	// as the maps service does once the map is drawn
		settle();
		assertNotNull(fake.marker("남산타워"));
		assertNotNull(fake.marker("북악 카페"));
		assertNotNull(fake.marker(app.getString(R.string.phase_myposition)));
		// The first camera move centres on the simulated position at latitude 37.57.
		assertEquals(37.57, fake.cameraMoves.get(0).latitude, 0.001);	// centred on me

		fake.click(fake.marker("남산타워"));
		assertTrue(texts(mv).contains("남산타워"));
		// From (37.57, 126.97) the tower is 0.0188° south (2.09 km) and 0.0182° east (1.61 km),
		// which gives 2.64 km, shown as 2.6km.
		assertEquals("2.6km", fake.marker("남산타워").snippet);
		click(mv, R.id.butTel);
		assertEquals("tel:023334444", shadowOf(mv).getNextStartedActivity().getDataString());
		// This place has only TEL_NO, so the home button shows a toast.
		click(mv, R.id.butHome);	// no homepage
		assertEquals(app.getString(R.string.senten_thereis_no_homepage), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		click(mv, R.id.butDetail);
		Intent it=shadowOf(mv).getNextStartedActivity();
		assertEquals(BoardView.class.getName(), it.getComponent().getClassName());
		BoardView bv=start(BoardView.class, it);
		assertTrue(texts(bv).contains("남산 타워 구경"));
		// A post opened from the map screen hides its own map button.
		assertEquals(View.GONE, bv.findViewById(R.id.butMap).getVisibility());
	}

	@Test
	public void placesInTheCameraView() throws Exception {
		SensorManager sm=(SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc=ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag=ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before the AR screen opens.
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(mag);
		BoardNew bn=geoBoard();
		bn.getFragmentView(2).findViewById(R.id.butArView).performClick();
		ActArView ar=next(bn, ActArView.class);

		SurfaceView sv=(SurfaceView)ar.findViewById(R.id.svCamera);
		// The surface callbacks are called by hand, followed by a 480x800 size change, after which
		// camera 0 is open.
		for(SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
		shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Before any sensor reading, the screen shows the no-direction message.
		assertEquals(app.getString(R.string.senten_ar_no_direction), ((TextView)ar.findViewById(R.id.tvPosInf)).getText().toString());

		// the phone held up, its camera to the north
		for(int i=0; i<3; i++) {
			// Gravity lies along +y. The magnetic reading (0, -30, -20) crossed with gravity gives
			// east along +x, and gravity crossed with east gives north along -z, which is the
			// direction the back camera faces.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0f, 9.81f, 0f}).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] {0f, -30f, -20f}).build());
			// The readings are sent three times, spaced in wall-clock time, before the labels are
			// checked.
			Thread.sleep(120);
		}
		settle();
		FrameLayout labels=(FrameLayout)ar.findViewById(R.id.layLabels);
		TextView north=null, south=null;
		for(int i=0; i<labels.getChildCount(); i++) {
			TextView tv=(TextView)labels.getChildAt(i);
			if(tv.getText().toString().startsWith("북악 카페")) north=tv;
			if(tv.getText().toString().startsWith("남산타워")) south=tv;
		}
		// The cafe is 0.03° of latitude due north, about 3.34 km, so its label reads 3.3km. The
		// tower lies south of the camera's view, so its label is hidden.
		assertEquals("북악 카페\n3.3km", north.getText().toString());
		assertEquals(View.VISIBLE, north.getVisibility());
		assertEquals(View.GONE, south.getVisibility());	// behind me
		// Tapping a label opens BoardView with that place's post in the board extra.
		north.performClick();
		Intent it=shadowOf(ar).getNextStartedActivity();
		assertEquals(BoardView.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getStringExtra("board").contains("북쪽 카페"));
	}
}
