/*
 * Edits a chat's settings (title, comment, broadcast URL, auto-join and default-write flags,
 * default board right, picture) and saves them through the "saveChat" web call. onCreate parses
 * the "DATA" extra into the shared `chat` map. doResume then either requests getChatInfo when
 * CHT_SEQ is present or fills new-chat defaults, and both paths end in setUpDataGui, which pushes
 * the map into the views. Button taps write straight into `chat`, while the text fields are copied
 * in only at save time. The picture choice is held in rawfile and delImg, which are set by the
 * menu dialog and onActivityResult and read by saveAction; a successful save returns RES_CHAT_NEW
 * with the saved map.
 */
package com.sky.and.mania.acts.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.BsUtil;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;

public class ChatForm extends CommonActivity implements MenuDialogCallback {

	/**
	 * Result code set on a successful save, with the saved chat as a transport string in the
	 * "DATA" extra; every other exit leaves RESULT_CANCELED.
	 */
	public static final int RES_CHAT_NEW = 23499;
	
	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int REQ_ACT_GALLERY = 45456;
	private static final int REQ_ACT_CAMERA = 45457;
	
	/**
	 * Identifies the picture menu in menuDialogCallback.
	 */
	private static final int MENU_WHAT_PIC = 10001	;
	
	/**
	 * Makes doResume load or default the data only once per intent; onNewIntent resets it so the
	 * next resume loads again.
	 */
	private boolean isLoaded = false;
	
	
	private View   hdrLeft = null;
	private View   hdrRight = null;
	
	
	
	private EditText etTit =  null;
	private EditText etCom =  null;
	private ImageView ivImg = null;
	
	
    private View      butAtoJonY = null;
	private ImageView ivAtoJonY = null;
	private View      butAtoJonN = null;
	private ImageView ivAtoJonN   = null;
	
	private View      butDefWriY = null;
	private ImageView ivDefWriY = null;
	private View      butDefWriN = null;
	private ImageView ivDefWriN   = null;
	
	
	
	private View      layBs   =  null;
	private EditText etBsUrl =  null;
	private View      butBsPlay = null;
	
	private View      butDefBrdNO = null;
	private ImageView ivDefBrdNO  = null;
	private View      butDefBrdRO = null;
	private ImageView ivDefBrdRO  = null;
	private View      butDefBrdRS = null;
	private ImageView ivDefBrdRS  = null;
	private View      butDefBrdRW = null;
	private ImageView ivDefBrdRW  = null;
	
	/**
	 * Working copy of the chat's fields (CHT_SEQ, TIT, COM, BS_URL, ATO_JON_YN, DEF_WRI_YN,
	 * DEF_BRD_RIG and others); saveAction sends every entry of it.
	 */
	private SkyDataMap chat = new SkyDataMap();
	
	/**
	 * Picture picked by camera or gallery; null means no new image to upload.
	 */
	private File rawfile = null;
	/**
	 * True after the user chose delete in the picture menu; saveAction reads it only when rawfile
	 * is null.
	 */
	private boolean delImg = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result, so leaving by back or hdrLeft reports no change to the caller.
		setResult(Activity.RESULT_CANCELED);
		
		String chatSt = getIntent().getStringExtra("DATA");
		
		if(chatSt != null){
			chat.parseFromTransSt(chatSt);
		}
		
		setUpLayout();
		// Only fills missing flag defaults; the views are filled later, from doResume or the
		// server callback.
		setUpData();
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		setResult(Activity.RESULT_CANCELED);
		
		// Clears everything left from the previous chat so an old picture choice or old fields are
		// not saved with the new one.
		chat = new SkyDataMap();
		rawfile = null;
		delImg = false;
		isLoaded = false;
		
		String chatSt = getIntent().getStringExtra("DATA");
		if(chatSt != null){
			chat.parseFromTransSt(chatSt);
		}
		// The views already exist, so only the data setup is repeated; clearing isLoaded makes the
		// next doResume load the new chat.
		setUpData();
	}
	
	@Override
	public void doPause() {
	}

	@Override
	public void doResume() {
		if(!isLoaded){
			// A CHT_SEQ means an existing chat: the views are filled when the getChatInfo reply
			// arrives, not here.
			if(chat.checkSt("CHT_SEQ")){
				loadFromServer();
			}else{
				chat.put("ATO_JON_YN", "Y");
				chat.put("DEF_WRI_YN", "Y");
				// New-chat markers; NEW_YN and MNA_CD are sent along with the rest of the map on
				// save.
				chat.put("NEW_YN",     "Y");
				chat.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				setUpDataGui();
			}
			// Set even while the server reply is pending, so a second resume does not send a
			// second request.
			isLoaded = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected boolean isCanBeforeLogin() {
		return true;
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}
	
	private void setUpLayout(){
		
		setContentView(R.layout.act_chatform);
		
		
		hdrLeft = findViewById(R.id.hdrLeft);
		hdrRight = findViewById(R.id.hdrRight);

		etTit =  (EditText)findViewById(R.id.etTit);
		etCom =  (EditText)findViewById(R.id.etCom);
		ivImg = (ImageView)findViewById(R.id.ivImg);
		
		
		butAtoJonY = findViewById(R.id.butAtoJonY);
		ivAtoJonY = (ImageView)findViewById(R.id.ivAtoJonY);	
		butAtoJonN = findViewById(R.id.butAtoJonN);
		ivAtoJonN = (ImageView)findViewById(R.id.ivAtoJonN);
		
		butDefWriY = findViewById(R.id.butDefWriY);
		ivDefWriY = (ImageView)findViewById(R.id.ivDefWriY);	
		butDefWriN = findViewById(R.id.butDefWriN);
		ivDefWriN = (ImageView)findViewById(R.id.ivDefWriN);
	
		
		
		butDefBrdNO= findViewById(R.id.butDefBrdNO);
		ivDefBrdNO= (ImageView)findViewById(R.id.ivDefBrdNO);	
		butDefBrdRO= findViewById(R.id.butDefBrdRO);
		ivDefBrdRO= (ImageView)findViewById(R.id.ivDefBrdRO);
		butDefBrdRS= findViewById(R.id.butDefBrdRS);
		ivDefBrdRS= (ImageView)findViewById(R.id.ivDefBrdRS);
		butDefBrdRW= findViewById(R.id.butDefBrdRW);
		ivDefBrdRW= (ImageView)findViewById(R.id.ivDefBrdRW);

		
		layBs   = findViewById(R.id.layBs);
		etBsUrl = (EditText)findViewById(R.id.etBsUrl);
		butBsPlay = findViewById(R.id.butBsPlay);
		
		
		
		ivImg.setOnClickListener(this);
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		
		
		butAtoJonY.setOnClickListener(this);
		butAtoJonN.setOnClickListener(this);
		
		butDefWriY.setOnClickListener(this);
		butDefWriN.setOnClickListener(this);
		
		
		
		butDefBrdNO.setOnClickListener(this);
		butDefBrdRO.setOnClickListener(this);
		butDefBrdRS.setOnClickListener(this);
		butDefBrdRW.setOnClickListener(this);
		
		butBsPlay.setOnClickListener(this);

		
		// The menu settings for the Chat screen decide which optional sections are shown.
		SkyDataMap mniD = super.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.chat.Chat");
		
		
		// The broadcast section shows only when BS_YN is exactly "Y", so a missing flag hides it.
		if(!mniD.isEqual("BS_YN", "Y")){
			layBs.setVisibility(View.GONE);
		}else{
			layBs.setVisibility(View.VISIBLE);
		}
		
		
		// The board section is the reverse: it hides only when BRD_YN is exactly "N", so a missing
		// flag shows it.
		if(!mniD.isEqual("BRD_YN", "N")){
			findViewById(R.id.layBrd).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.layBrd).setVisibility(View.GONE);
		}
	}

	private void setUpData(){
		
		// Fills defaults only for missing keys and never overwrites. setUpDataGui calls this
		// again, so a server reply that lacks these keys still ends with Y, Y and "RW".
		if(!chat.checkSt("ATO_JON_YN")) chat.put("ATO_JON_YN", "Y");
		if(!chat.checkSt("DEF_WRI_YN")) chat.put("DEF_WRI_YN", "Y");
				
		if(!chat.checkSt("DEF_BRD_RIG")) chat.put("DEF_BRD_RIG", "RW");
		
		
	}
	private void setUpDataGui(){
		
		setUpData();
		
		etTit.setText(chat.getAsString("TIT"));
		etCom.setText(chat.getAsString("COM"));
		
		etBsUrl.setText(chat.getAsString("BS_URL"));
		
		checkSet(chat.isEqual("ATO_JON_YN", "Y"), ivAtoJonY, ivAtoJonN);
		checkSet(chat.isEqual("DEF_WRI_YN", "Y"), ivDefWriY, ivDefWriN);
		
		// The picture is fetched through the shared loader, keyed by CHT_SEQ and the ChatOTImgUrl
		// resource; its cache lifetime comes from changCacheSecond.
		ChangImgLoader.getInstance().addToList(chat.getAsString("CHT_SEQ"), ivImg,R.string.ChatOTImgUrl , this);
		
		
		
		checkBrd(chat.getAsString("DEF_BRD_RIG"));

	}
	// marks the chosen default board right (NO/RO/RS/RW), RW when empty
	private void checkBrd(String onVal){
		
		
		if(!Util.checkSt(onVal)){
			onVal = "RW";
		}
		
		// Any value other than the four codes leaves every icon unchanged.
		if(onVal.equals("NO")){
			ivDefBrdNO.setImageResource(R.drawable.check_on);
			ivDefBrdRO.setImageResource(R.drawable.check_off);
			ivDefBrdRS.setImageResource(R.drawable.check_off);
			ivDefBrdRW.setImageResource(R.drawable.check_off);
		}else if(onVal.equals("RO")){
			ivDefBrdNO.setImageResource(R.drawable.check_off);
			ivDefBrdRO.setImageResource(R.drawable.check_on);
			ivDefBrdRS.setImageResource(R.drawable.check_off);
			ivDefBrdRW.setImageResource(R.drawable.check_off);
		}else if(onVal.equals("RS")){
			ivDefBrdNO.setImageResource(R.drawable.check_off);
			ivDefBrdRO.setImageResource(R.drawable.check_off);
			ivDefBrdRS.setImageResource(R.drawable.check_on);
			ivDefBrdRW.setImageResource(R.drawable.check_off);
		}else if(onVal.equals("RW")){
			ivDefBrdNO.setImageResource(R.drawable.check_off);
			ivDefBrdRO.setImageResource(R.drawable.check_off);
			ivDefBrdRS.setImageResource(R.drawable.check_off);
			ivDefBrdRW.setImageResource(R.drawable.check_on);
		}
		
	}
	
	
	/**
	 * Treats two icons as a radio pair: isOn checks the first and unchecks the second, false does
	 * the opposite.
	 */
	private void checkSet(boolean isOn, ImageView iv_on, ImageView iv_off){
		Log.d(tag, "checkSet" + isOn);
		if(isOn){
			iv_on.setImageResource(R.drawable.check_on);
			iv_off.setImageResource(R.drawable.check_off);
		}else{
			iv_on.setImageResource(R.drawable.check_off);
			iv_off.setImageResource(R.drawable.check_on);
		}
	}
	
	private void loadFromServer(){
		
		// Without base parameters the request cannot be built, so the screen closes instead.
		SkyDataMap wparam = doc.git().getBaseParam();
		if(wparam == null){
			finish();
			return;
		}
		
		wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
		
		// The reply comes back asynchronously in doWebResultCallback under "getChatInfo".
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChatInfo", wparam, false);
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.hdrLeft) {
			finish();
		} else if (id == R.id.butAtoJonY) {
			// Each option button stores its value first and then redraws the icons from the map,
			// so the display always shows what will be saved.
			chat.put("ATO_JON_YN", "Y");
			Log.d(tag, "butAtoJonY");
			checkSet(chat.isEqual("ATO_JON_YN", "Y"), ivAtoJonY, ivAtoJonN);
		} else if (id == R.id.butAtoJonN) {
			chat.put("ATO_JON_YN", "N");
			Log.d(tag, "butAtoJonN");
			checkSet(chat.isEqual("ATO_JON_YN", "Y"), ivAtoJonY, ivAtoJonN);
		} else if (id == R.id.butDefWriY) {
			chat.put("DEF_WRI_YN", "Y");
			Log.d(tag, "butDefWriY");
			checkSet(chat.isEqual("DEF_WRI_YN", "Y"), ivDefWriY, ivDefWriN);
		} else if (id == R.id.butDefWriN) {
			chat.put("DEF_WRI_YN", "N");
			Log.d(tag, "butDefWriN");
			checkSet(chat.isEqual("DEF_WRI_YN", "Y"), ivDefWriY, ivDefWriN);
		} else if (id == R.id.butDefBrdNO) {
			chat.put("DEF_BRD_RIG", "NO");
			checkBrd(chat.getAsString("DEF_BRD_RIG"));
		} else if (id == R.id.butDefBrdRO) {
			chat.put("DEF_BRD_RIG", "RO");
			checkBrd(chat.getAsString("DEF_BRD_RIG"));
		} else if (id == R.id.butDefBrdRS) {
			chat.put("DEF_BRD_RIG", "RS");
			checkBrd(chat.getAsString("DEF_BRD_RIG"));
		} else if (id == R.id.butDefBrdRW) {
			chat.put("DEF_BRD_RIG", "RW");
			checkBrd(chat.getAsString("DEF_BRD_RIG"));
		} else if(id == R.id.hdrRight){
			saveAction();
		} else if (id == R.id.ivImg) {
			// The three entries come back to menuDialogCallback as the string resource ids of
			// menu_camera, menu_gallery and menu_delete.
			SkyDataList list = new SkyDataList();
			
		
			list.add(MenuDialog.makeMenuItem(this,R.string.menu_camera));
			list.add(MenuDialog.makeMenuItem(this,R.string.menu_gallery));
			list.add(MenuDialog.makeMenuItem(this,R.string.menu_delete ));
			
			new MenuDialog(this, MENU_WHAT_PIC, list,null);
		} else if (id == R.id.butBsPlay) {
			
			
			// The test playback uses a throwaway map with only BS_URL and a fixed title, so `chat`
			// is not touched until saving.
			String brdurl = etBsUrl.getText().toString();
			
			if(!Util.checkSt(brdurl)){
				Util.toastShort(R.string.inputhint_bsurl);
				return;
			}
			
			SkyDataMap cht_temp = new SkyDataMap();
			cht_temp.put("BS_URL",brdurl  );
			cht_temp.put("TIT",Util.getString(R.string.phase_broadcast_test) );
			
			
			
			BsUtil.getInstance().playBsUrl(cht_temp, null);

		} 
		
	}
	
	private void saveAction(){
		
		String tit = etTit.getText().toString();
		// A title is required. The comment and broadcast URL may be empty.
		if(!Util.checkSt(tit)){
			Util.toastShort(R.string.inputhint_title);
			return;
		}
		
		
		String com = etCom.getText().toString();
		
		
		
		
		// The text fields are copied into `chat` only here, so the map keeps the old text until a
		// save is attempted.
		chat.put("TIT", tit);
		chat.put("COM", com);
		chat.put("BS_URL", etBsUrl.getText().toString());
		
		SkyDataMap wparam = doc.git().getBaseParam();
		if(wparam == null){
			finish();
			return;
		}
		
		// Every chat field is sent along with the base parameters.
		wparam.putAll(chat);
		
		
		
		if(rawfile == null){
			
			// The user asked to drop the stored picture: DEL_IMG tells the server to remove it,
			// and IMG_YN "N" marks that no file comes along.
			if(delImg){
				wparam.put("DEL_IMG", "Y");
				wparam.put("IMG_YN", "N");
			}
			
			// A new chat (no CHT_SEQ) without a picture sends IMG_YN "N". An existing chat that
			// was not changed sends whatever IMG_YN the map already holds, if any.
			if(!wparam.checkSt("CHT_SEQ")){
				wparam.put("IMG_YN", "N");
			}
			
			Util.log("wparam : " + wparam);
			
			SkyWebServiceCaller.webServiceAction(this, "maniam", "saveChat", wparam,true);
			
		}else{
			
			File tmp_pic = Util.getSendTmpFile(this);
			File pic_send_file = null;
			// The chosen picture is re-encoded into a temporary send file; a null result means
			// that step failed.
			pic_send_file = Util.generateImageFileForSend(rawfile, tmp_pic);
			
			wparam.put("IMG_YN", "Y");
			
			// Upload limit is 7 × 1024 × 1024 = 7,340,032 bytes; a larger or missing file shows an
			// error and nothing is sent.
			if(pic_send_file == null || pic_send_file.length() > 7*1024*1024){
				Util.toastLong(R.string.err_file_error);
				return;
			}
			
			SkyWebServiceCaller.webServiceAction(this, "maniam", "saveChat", wparam,pic_send_file,true);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The gallery returns a content URI, which is resolved to a file path; a 500-size
		// thumbnail is shown, and a new pick cancels any pending delete.
		if (requestCode == REQ_ACT_GALLERY && resultCode == Activity.RESULT_OK) {
			
			String imgPath = Util.getImageMediaPath(this,data.getData());
			rawfile = new File(imgPath);
			Bitmap aft = Util.getTumbImg(rawfile, 500);
			ivImg.setImageBitmap(aft);
			delImg = false;
		
		} else if (requestCode == REQ_ACT_CAMERA && resultCode == Activity.RESULT_OK) {
			
			// The camera wrote to the file passed as EXTRA_OUTPUT in menuDialogCallback, so the
			// same temp file name is rebuilt here; the returned intent is not read.
			rawfile = Util.tmpCameraFile(this,"cht");
			Bitmap aft = Util.getTumbImg(rawfile, 500);
			ivImg.setImageBitmap(aft);
			delImg = false;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public void OnSkyEvent(SkyEvent evt) {
		int id = evt.obj.getId();
	}

	@Override
	public void menuDialogCallback(int whatmenu, int resultcode,Object tag) {
		if(whatmenu == MENU_WHAT_PIC){
			if (resultcode == R.string.menu_camera) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				File tmpfile = Util.tmpCameraFile(this,"cht");
				// A leftover photo is removed first so that a cancelled or failed capture cannot
				// show an old image as the new one.
				if(tmpfile.exists()){
					tmpfile.delete();
				}
				
				
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(this,tmpfile));
				startActivityForResult(intent, REQ_ACT_CAMERA);
			}
			if (resultcode == R.string.menu_gallery) {
				Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQ_ACT_GALLERY);
			}
			if(resultcode == R.string.menu_delete ){
				// Clearing rawfile makes saveAction take the no-file branch, where delImg adds
				// DEL_IMG.
				delImg = true;
				rawfile = null;
				ivImg.setImageResource(R.drawable.noimage);
			}
		}
	}

	@Override
	public void doWebResultCallback(String namespace,
			String resultOperation, int callbackKey, SkyDataMap res,
			SkyDataMap addinfo) {
		if(resultOperation.equals("getChatInfo")){
			if(callbackKey == 1){
				// A successful reply merges the server's "chat" map over the local one, then
				// redraws every view. A failure shows the server's ErrSt, or a generic network
				// error when there is none.
				chat.putAll(res.getAsSkyMap("chat"));
				setUpDataGui();
			}else{
				if(res != null && res.checkSt("ErrSt")){
					Util.toastShort(res.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if (resultOperation.equals("saveChat") || resultOperation.equals("saveChatFile")){
			
			if(callbackKey == 1){
				// Points are taken only for a chat created under the pay setting by an unpaid
				// user. The check runs before the server map is merged on the next line, so
				// CHT_SEQ here shows whether the chat existed before this save.
				if(Chat.ispay && !doc.git().isPayed() && !chat.checkSt("CHT_SEQ")){
					consumePntForPay();
				}
				chat.putAll(res.getAsSkyMap("chat"));
				setUpDataGui();
				
				// The result is built before UN_RED_NUM, NEW_BRD_YN and ALM_YN are added, so those
				// three go only into the local "touchCht" update and not back to the caller.
				Intent intent = new Intent();
				intent.putExtra("DATA", chat.toTransString());
				setResult(RES_CHAT_NEW, intent);
				chat.put("UN_RED_NUM", 0);
				chat.put("NEW_BRD_YN", "N");
				chat.put("ALM_YN","Y");
				DbHelper.getInstance().excuteSql("touchCht", chat);
				
				// Drops the cached picture for this CHT_SEQ so the list shows the newly saved
				// image; needRefresh tells the Chat screen to reload.
				ChangImgLoader.getInstance().deleteCache(chat.getAsString("CHT_SEQ"),R.string.ChatOTImgUrl , this);
				
				Chat.needRefresh = true;
				
				finish();
			}else{
				if(res != null && res.checkSt("ErrSt")){
					Util.toastShort(res.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}


	@Override
	public int changCacheSecond(int ResId) {
		// Chat pictures use the hourAliveImgSeconds cache lifetime; every other resource keeps the
		// parent's value.
		if(ResId == R.string.ChatOTImgUrl ){
			return getResources().getInteger(R.integer.hourAliveImgSeconds);
		}
		return super.changCacheSecond(ResId);
	}
	

	
}
