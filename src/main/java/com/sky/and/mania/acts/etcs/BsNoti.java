/*
 * Shows a broadcast notice screen for the map passed as the "bs" extra, with its title, its URL
 * and a slider for the music stream volume. onCreate parses the extra and builds the screen only
 * when BS_URL is present. Otherwise doResume clears the broadcast notification and closes. The
 * stop button stops the broadcast through BsUtil, and a tap on the background only closes the
 * screen.
 */
package com.sky.and.mania.acts.etcs;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.util.BsUtil;

/**
 * 방송 알림
 *
 */
public class BsNoti extends CommonActivity  implements  SeekBar.OnSeekBarChangeListener {

	private SkyDataMap bsinfo = null;

	private View layBase = null;
	private TextView tvTit = null;
	private TextView tvBsUrl = null;
	private View butStop = null;

	private SeekBar     seekVolume = null;

    /**
     * False when the extra is missing or lacks BS_URL; in that case setContentView is never called
     * and the view fields stay null.
     */
    private boolean isValidBs=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		String sbs = getIntent().getStringExtra("bs");
		if(sbs != null) {
			bsinfo = new SkyDataMap();
			bsinfo.parseFromTransSt(sbs);
		}

		if( bsinfo == null || !bsinfo.checkSt("BS_URL") ) {
            isValidBs = false;
        }else{
			setUpLayout();
			setUpData();
		}
	}
	
	private void setUpLayout() {
		setContentView(R.layout.act_bs_noti);


		layBase = findViewById(R.id.layBase);
		tvTit = (TextView)findViewById(R.id.tvTit);
		tvBsUrl = (TextView)findViewById(R.id.tvBsUrl);
		butStop = findViewById(R.id.butStop);
		seekVolume = (SeekBar)findViewById(R.id.seekVolume);

		layBase.setOnClickListener(this);
		butStop.setOnClickListener(this);
		seekVolume .setOnSeekBarChangeListener(this);

	}


	private void setUpData() {

		// The slider's range is the stream's maximum volume, and it starts at the current volume
		// so moving it continues from the real level.
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		int nMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int nCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		seekVolume.setMax(nMaxVolume);
		seekVolume.setProgress(nCurVolume);


		if(bsinfo==null) {return;}

		tvTit.setText(bsinfo.getAsString("TIT"));
		tvBsUrl.setText(bsinfo.getAsString("BS_URL"));
	}

	
	
	@Override
	public void doResume() {
      // An invalid broadcast leaves no screen to show, so the notification is cleared and the
      // activity closes.
      if( !isValidBs ){
		    BsUtil.getInstance().clearBsNoti();
		    finish();
      }
	}

	@Override
	public void doPause() {

	}

	@Override
	public void onClick(View view) {
		int oid = view.getId();
		
		// Stop ends playback before closing, while tapping layBase closes the screen and leaves
		// the broadcast running.
		if(oid == R.id.butStop){
			BsUtil.getInstance().stopBs();
			finish();

		}else if(oid == R.id.layBase){
			finish();
		} 
	}

	/*
	 * OnSkyListener Methods Start
	 * */
	@Override
	public void OnSkyEvent(SkyEvent evt) {
		int oid = evt.obj.getId();
    }
	/*
	 * OnSkyListener Methods END
	 * */

	/*
	 * WebResultCallback Methods Start
	 * */
	@Override
	public void doWebResultCallback(String svc, String action, int result, SkyDataMap resultData, SkyDataMap inputParam) {
		
		if(action.equals("login")) {
		
		}
	}


	/*
	 * WebResultCallback Methods End
	 * */

	public void menuDialogCallback(int id, int selPos, Object retObj) {}


	@Override public boolean aliveOrDie() { return true; }



	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Every progress change, including the setProgress call in setUpData, writes the music
		// stream volume; flags 0 request no system volume UI.
		AudioManager audioMgr = (AudioManager) getSystemService( AUDIO_SERVICE);
		audioMgr.setStreamVolume( AudioManager.STREAM_MUSIC, progress, 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

}
