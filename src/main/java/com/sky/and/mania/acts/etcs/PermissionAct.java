package com.sky.and.mania.acts.etcs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sky.and.mania.Base.R;

import java.util.ArrayList;

/**
 * 앱 접근 권한 안내/요청 화면.
 * CommonActivity.onResume 이 권한이 모자라면 띄우고 (extra "ACT" = 부른 화면의 클래스명),
 * 요청 결과가 오면 그 화면으로 돌아간다 (그 화면이 isLastActivity 가 된다).
 */
public class PermissionAct extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/** 없으면 앱을 쓸 수 없는 권한 */
	public static final String[] NEED_PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/** 앱이 쓰는 모든 권한 (필수 + 선택) */
	public static final String[] ALL_PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.SEND_SMS
	};

	private static final int REQ_PERMISSIONS = 34645;

	/** 권한 요청을 마치고 돌아간 화면 */
	private static String last = null;
	/** 이번 실행(Application) 중에 이미 물어보았는지 */
	private static Application askedApp = null;

	private String act = null;

	public static boolean hasAllPermission(Activity act) {
		return hasPermissions(act, ALL_PERMISSIONS);
	}

	public static boolean hasNeedPermission(Activity act) {
		return hasPermissions(act, NEED_PERMISSIONS);
	}

	public static boolean isLastActivity(Activity act) {
		return act.getClass().getName().equals(last);
	}

	public static void setLastNull() {
		last = null;
	}

	private static boolean hasPermissions(Activity act, String[] perms) {
		for (int i = 0; i < perms.length; i++) {
			if (ContextCompat.checkSelfPermission(act, perms[i]) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = getIntent().getStringExtra("ACT");

		// 이미 한 번 물어보았고 필수 권한은 있으면, 선택 권한은 다시 묻지 않는다.
		if (askedApp == getApplication() && hasNeedPermission(this)) {
			goBack();
			return;
		}

		setContentView(R.layout.act_permission);
		findViewById(R.id.butOk).setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		act = intent.getStringExtra("ACT");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.butOk) {
			ArrayList<String> req = new ArrayList<String>();
			for (int i = 0; i < ALL_PERMISSIONS.length; i++) {
				if (ContextCompat.checkSelfPermission(this, ALL_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
					req.add(ALL_PERMISSIONS[i]);
			}
			if (req.size() == 0) {
				goBack();
				return;
			}
			ActivityCompat.requestPermissions(this, req.toArray(new String[req.size()]), REQ_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQ_PERMISSIONS)
			return;
		askedApp = getApplication();
		goBack();
	}

	@Override
	public void onBackPressed() {
		askedApp = getApplication();
		goBack();
	}

	/**
	 * 부른 화면(바로 아래에 있다)으로 돌아간다. 그 화면의 onResume 에서 isLastActivity 로 결과를 본다.
	 * (새 Intent 로 다시 띄우면 onNewIntent 에서 extra 를 다시 읽는 화면들이 자료를 잃으므로 finish 만 한다)
	 */
	private void goBack() {
		last = act;
		finish();
	}
}
