/*
 * Runs the message page of one chat room inside a ChatCont activity: it lists messages, loads them
 * from the "maniam" web service, and sends text, emoticons, photos, the device position and Google
 * Drive links. All list loads use getChatDlgList: a full load on the first viewSelected, newer
 * rows after the adapter's largest sequence, and older rows before its smallest on
 * pull-to-refresh. Every request's reply is handled in webResultCallback, which branches on the
 * method name. Loads and sends share the isGetting flag, so a new load is skipped while one is
 * still running. Menus, confirm dialogs, location fixes and Drive connection events return through
 * the implemented callback interfaces, where a "what" code picks the action.
 */
package com.sky.and.mania.acts.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.LocationObsInterface;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.board.ActArView;
import com.sky.and.mania.acts.board.ActMapView;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Page object whose callbacks each branch on a view id, a menu or confirm "what" code, or a
 * request code, all defined in this class.
 */
public class pageChatDlg extends PageFragmentInterface implements
			View.OnClickListener, OnSkyListener, SwipeRefreshLayout.OnRefreshListener, ChangImgLoaderInterface, MenuDialogCallback, 
			GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ConfirmCallback, LocationObsInterface {

	/**
	 * Holds the loaded rows. Its largest sequence sets MAX_SEQ for newer loads, and its smallest
	 * sets MIN_SEQ for older loads.
	 */
	private ChatDlgListAdapter adapter;
	
	/**
	 * Codes passed to MenuDialog and returned to menuDialogCallback, telling the attach menu apart
	 * from the per-message copy/share menu.
	 */
	private static final int MENU_WHAT_PLUS = 70001;
	private static final int MENU_WHAT_CNT = 70002;
	
	/**
	 * Codes passed to ConfirmDialog and returned to confirmDialogResult along with the object that
	 * was confirmed.
	 */
	private static final int CONFIRM_WHAT_ASK_DEL_CNT = 65457;
	private static final int CONFIRM_WHAT_ASK_SND_LNK = 65458;
	private static final int CONFIRM_WHAT_ASK_SND_POS = 65459;
	
	/**
	 * Request codes matched in onActivityResult for results of activities launched through base.
	 */
	public final static int REQ_ACT_CAMERA = 45457;
	public final static int REQ_ACT_GALLERY = 45456;
	public final static int REQ_CHAT_VIEW = 45458;
	public final static int REQ_ACT_GD_LINK = 45462;
	
	private String tag = "pageChatDlg";
	
	/**
	 * Set to GD_WHAT_LINK_FILE or GD_WHAT_LINK_FOLDER before connecting. onConnected and the Drive
	 * metadata callback read it to pick the picker and the link kind. 0 means no Drive action is
	 * pending.
	 */
	private int googleForWhat = 0;
	
	private View myView = null;
	/**
	 * True only when the ChtGoogleDrive integer resource is 1 and the Drive app package is
	 * installed.
	 */
	private boolean canGoogleDrive = false;
	
	/**
	 * False until the first viewSelected, and reset by invalidate. While it is false, pushed
	 * messages are ignored and the next viewSelected does a full load.
	 */
	private boolean isLoaded = false;
	private GoogleApiClient googleApiClient = null;
	
	/**
	 * Pending attachment: a picked or captured image file, or an emoticon code. The showEtcIv
	 * overloads and the close button keep at most one of these set.
	 */
	private File rawfile = null;
	private String emo_cd = null;
	
	private ImageView ivImg = null;
	private TextView tvCom = null;
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private ImageView butPlus = null;
	private EditText etCnt = null;
	private ImageView butEmo = null;
	private Button butSend = null;
	
	private View layIvEtc = null;
	private ImageView ivEtc = null;
	private ImageView butEtcX = null;
	
	private ListView lstEmo = null;
	private EmoAdapter emoadt = null;
	private TextView tvTmpCnt = null;
	
	/**
	 * Set while a list load or a send is in flight. Load methods return early when it is set, and
	 * webResultCallback clears it on list and send replies.
	 */
	private boolean isGetting = false;
	/**
	 * Decides whether the attach menu offers "my position". It is set once in the constructor.
	 */
	public boolean canPos = false;
	
	/**
	 * Order matters here: setUpData writes to tvCom and ivImg, which exist only after setUpLayout
	 * has found them. canPos is true only when the chat menu intent carries GEO_YN "Y" and
	 * location permission is already granted.
	 */
	public pageChatDlg(ChatCont base){
		this.base = base;
		SkyDataMap param = base.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.chat.Chat");
		if(param != null){
			if(param.isEqual("GEO_YN", "Y") &&
					LocationWorker.hasLocationPermission(base)
			){
				canPos = true;
			}
		}
		if(base.getResources().getInteger(R.integer.ChtGoogleDrive) == 1){
			if(Util.isInstalledPackage(base,
					base.getResources().getString(R.string.google_driver_app_package))){
				canGoogleDrive = true;
			}
		}
		setUpLayout();
		setUpData();
	}
	private void setUpLayout(){
		// Inflated with no parent. The host gets this view through getFragmentView.
		myView = LayoutInflater.from(base).inflate(R.layout.page_chat_dlg, null);
		ivImg = (ImageView)myView.findViewById(R.id.ivImg);
		tvCom = (TextView)myView.findViewById(R.id.tvCom);
		swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
			adapter = new ChatDlgListAdapter(base);
			lstMain.setAdapter(adapter);
		butPlus = (ImageView)myView.findViewById(R.id.butPlus);
		
		etCnt = (EditText)myView.findViewById(R.id.etCnt);
		// The message box always carries the filter from Util.getFilterNoX, and a click on it
		// closes the emoticon list (see onClick).
		etCnt.setFilters(new InputFilter[]{Util.getFilterNoX()});
		etCnt.setOnClickListener(this);
		butEmo = (ImageView)myView.findViewById(R.id.butEmo);
		butSend = (Button)myView.findViewById(R.id.butSend);
		butSend.setOnClickListener(this);
		lstEmo = (ListView)myView.findViewById(R.id.lstEmo);
			emoadt = new EmoAdapter(base);
			lstEmo.setAdapter(emoadt);
			emoadt.setOnSkyListener(this);
			// The emoticon grid is filled from the code table, and picks come back to OnSkyEvent
			// under the lstEmo id.
			SkyDataList emos = CodeData.getEmos();
			emoadt.setList(emos);
			
		butPlus.setOnClickListener(this);
		butEmo.setOnClickListener(this);
		
		adapter.setOnSkyListener(this);
		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);
		
		layIvEtc = myView.findViewById(R.id.layIvEtc);
		ivEtc = (ImageView)myView.findViewById(R.id.ivEtc);
		butEtcX = (ImageView)myView.findViewById(R.id.butEtcX);
		tvTmpCnt = (TextView)myView.findViewById(R.id.tvTmpCnt);
		butEtcX.setOnClickListener(this);
		tvTmpCnt.setOnClickListener(this);
		
		// Runs last because it sizes lstEmo, which must already be found.
		setEmolistSize();
	}
	private void setUpData(){
		// Chat info comes from the host. Without a COM value, "..." is shown as the room title.
		final SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
		if(bInfo.checkSt("COM")){
			tvCom.setText(bInfo.getAsString("COM"));
		}else{
			tvCom.setText("...");
		}
		// Queues the room cover image under its CHT_SEQ, with this page as the image processor.
		// The ChatOTImgUrl key gives it the hour-long cache lifetime in changCacheSecond.
		ChangImgLoader.getInstance().addToList(
				bInfo.getAsString("CHT_SEQ"),
				ivImg,
				R.string.ChatOTImgUrl,
				this,
				250
			);
	}
	
	/**
	 * Called when a message is pushed for this room. If the bottom row is not visible, a temporary
	 * "NICK:CNT" banner is shown. For example, with 20 rows and the last visible index at 15, the
	 * banner appears. Then newer rows are fetched with NED_CHT set.
	 */
	public void newChatDlgArrived(SkyDataMap parsedJsonData)
	{
		if(isLoaded == false){
			return;
		}
		
		//최하단을 보여주고 있지 않다면 태그를 켬
		if(lstMain.getLastVisiblePosition() != adapter.getCount() - 1){
			putTmpCnt(parsedJsonData.getAsString("NICK") + ":" + parsedJsonData.getAsString("CNT"));
		}
		
		loadNewFromServer(false);
	}
	/**
	 * Ignores rows that have no CHT_CNT_SEQ.
	 */
	public void removeChtCnt(SkyDataMap one){
		if(one == null || one.checkSt("CHT_CNT_SEQ") == false){
			return;
		}
		adapter.removeOne(one);
	}
	
	/*
	 * 프래그먼트 to 액티비티 메소드
	 */
	public boolean canBackFinish(){
		if(lstEmo.getVisibility() != View.GONE){
			lstEmo.setVisibility(View.GONE);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Resets this room's unread count in the local database and clears its notification, keyed by
	 * CHT_SEQ.
	 */
	private void clearChtNoti(){
		SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
		DbHelper.getInstance().excuteSql("setChtUnredTo0", bInfo);
		PushProcessor.git().clearChtNoti(bInfo.getAsInt("CHT_SEQ"));
	}
	
	/*
	 * 
	 * 스카이이벤트 정리
	 * 
	 */
	@Override
	public void OnSkyEvent(SkyEvent oEvent) {
		int viewID = oEvent.obj.getId();
		if(viewID == R.id.lstMain){
			SkyDataMap one = (SkyDataMap)adapter.getItem(oEvent.intValue);
			int evdID = ((View)oEvent.objValue).getId();
			if(evdID == R.id.ivUsrYouImg){
				Intent intent = new Intent(base, OneMemberView.class);
				intent.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
				base.startActivity(intent);
			}else if(evdID == R.id.ivYouImg || evdID == R.id.ivMyImg){
				Util.showImageViewer(base, R.string.TlkImgUrl, one.getAsInt("FIL_SEQ"), one.getAsString("MNA_CD"), false);
			}else if(evdID == R.id.tvMyCnt || evdID == R.id.tvYouCnt){
				SkyDataList menus = new SkyDataList();
				menus.add(MenuDialog.makeMenuItem(base, R.string.menu_cnt_copy));
				menus.add(MenuDialog.makeMenuItem(base, R.string.menu_cnt_share));
				new MenuDialog(this, MENU_WHAT_CNT, menus, one);
			}else if(evdID == R.id.butYouDel){
				ConfirmDialog.pushConfirm(this, 
						CONFIRM_WHAT_ASK_DEL_CNT, 
						Util.getString(R.string.senten_wnat_delete_chtdlg), 
						Util.getString(R.string.word_ok), 
						Util.getString(R.string.word_cancel), one);
			}else if(evdID == R.id.butMyDel){
				SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
				SkyDataMap param = doc.git().getBaseParam();
				param.put("CHT_SEQ", bInfo.getAsString("CHT_SEQ"));
				param.put("CHT_CNT_SEQ", one.getAsString("CHT_CNT_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "deleteChtDlg", param, true);
			}else if(evdID == R.id.butMap || evdID == R.id.butAr){
				SkyDataList table = new SkyDataList();
				one.put("POS_NM", one.getAsString("NICK"));
				table.add(one);
				Intent intent = new Intent(base, evdID == R.id.butMap ? ActMapView.class : ActArView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("DATA", table.toTransString());
				intent.putExtra("DETAIL_YN", "N");
				base.startActivity(intent);
			}
		}else if(viewID == R.id.lstEmo){
			// A picked emoticon becomes the pending attachment, which drops any picked image, and
			// then the list closes.
			SkyDataMap one = (SkyDataMap)emoadt.getItemWithRp(oEvent.intValue);
			showEtcIv(one.getAsString("CD"));
			lstEmo.setVisibility(View.GONE);
		}
	}

	@Override
	public void invalidate() {
		isLoaded = false;
	}
	
	@Override
	public void viewSelected() {
		clearChtNoti();
		if(isLoaded == false){
			loadFromServer();
			isLoaded = true;
		}else{
			loadNewFromServer(false);
		}
	}
	/**
	 * MAX_SEQ is sent only when the adapter has rows. getMaxSeq returns 0 for an empty list, so no
	 * bound is sent and the server picks the range.
	 */
	private void loadFromServer() {
		if(isGetting){
			return;
		}
		isGetting = true;
		SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
		int max = adapter.getMaxSeq();
		SkyDataMap param = doc.git().getBaseParam();
		param.put("CHT_SEQ", bInfo.getAsString("CHT_SEQ"));
		if(max != 0){
			param.put("MAX_SEQ", max);
		}
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChatDlgList", param, true);
	}
	
	/**
	 * The flag is inverted: NED_CHT "Y" is sent when ned_cht is false, and every caller shown here
	 * passes false. Unlike loadFromServer, it passes false as the last argument to
	 * webServiceAction.
	 */
	public void loadNewFromServer(boolean ned_cht) {
		if(isGetting){
			return;
		}
		SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
		isGetting = true;
		int max = adapter.getMaxSeq();
		SkyDataMap param = doc.git().getBaseParam();
		if(ned_cht == false){//알람등 외부에서 전달되어 값을 강제로 따와야 할 때
			param.put("NED_CHT", "Y");
		}
		param.put("CHT_SEQ", bInfo.getAsString("CHT_SEQ"));
		if(max != 0){
			param.put("MAX_SEQ", max);
		}
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChatDlgList", param, false);
	}
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid == R.id.butSend){
			sendChatCnt();
		}else if(vid == R.id.butEmo){
			if(lstEmo.getVisibility() == View.VISIBLE){
				lstEmo.setVisibility(View.GONE);
			}else{
				lstEmo.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager)base.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etCnt.getWindowToken(), 0);
			}
		}else if(vid == R.id.butPlus){
			SkyDataList menuList = new SkyDataList();
			menuList.add(MenuDialog.makeMenuItem(base, R.string.menu_camera));
			menuList.add(MenuDialog.makeMenuItem(base, R.string.menu_gallery));
			// "My position" needs both a live location permission and the room's canPos setting.
			if(LocationWorker.hasLocationPermission(base)) {
				if (canPos) {
					menuList.add(MenuDialog.makeMenuItem(base, R.string.menu_my_position));
				}
			}
			new MenuDialog(this, MENU_WHAT_PLUS, menuList, null);
		}else if(vid == R.id.butEtcX){
			// Discards whichever attachment is pending and hides its preview.
			emo_cd = null;
			rawfile = null;
			layIvEtc.setVisibility(View.GONE);
		}else if(vid == R.id.etCnt){
			if(lstEmo.getVisibility() == View.VISIBLE){
				lstEmo.setVisibility(View.GONE);
			}
		}else if(vid == R.id.tvTmpCnt){
			// Tapping the new-message banner closes it and jumps to the last row.
			closeTmpCnt();
			if(adapter.getCount() > 0) {
				lstMain.setSelection(adapter.getCount() - 1);
			}
		}
	}
	
	/**
	 * Checks run in this order: text length, the paid-room gate, empty content, then the processed
	 * image size. Points are consumed only after a successful reply, in webResultCallback. For
	 * example, if MAX_DLG_STR_LENGTH were 500, text of 501 characters shows the too-long toast
	 * with NUM 500 and sends nothing.
	 */
	private void sendChatCnt() {
		String cnt = etCnt.getText().toString();
		//일단 길이 체크( 씹히지 않을경우 ) - 문자 기본
		if(cnt.length() > base.getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH)){
			Util.toastShort(Util.getString(R.string.form_too_long_dlg,
					new SkyDataMap("NUM", 
							String.valueOf(base.getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH)))));
			return;
		}
		
		if(ChatCont.ispay){//유료방이라면, 페이작업이 필요한지 여부 판단(페이정액제가 아닌 경우)
			// The pay screen opens as a popup only when the user has no flat-rate payment and not
			// enough points. Otherwise sending goes on.
			if(doc.git().isPayed() == false
				&& doc.git().hasEnoughPnt() == false
			){
				Intent intent = new Intent(base, doc.git().getPayActClass());
				intent.putExtra("AS_POP", "Y");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				base.startActivity(intent);
				return;
			}
		}
		
		SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
		
		if(Util.checkSt(cnt) == false && emo_cd == null && rawfile == null){
			//보낼 내용이 없으면 중단
			return;
		}
		
		SkyDataMap param = doc.git().getBaseParam();
		param.put("CHT_SEQ", bInfo.getAsString("CHT_SEQ"));
		param.put("CNT", cnt);
		
		// An emoticon takes priority over an image: if emo_cd is set, the image step is skipped.
		// The size check applies to the file produced for sending, not to the raw file.
		File sendfile = Util.getSendTmpFile(base);
		if(emo_cd != null){
			param.put("EMO_CD", emo_cd);
		}else{
			if(rawfile != null){
				sendfile = Util.generateImageFileForSend(rawfile, sendfile);
				//7M이 넘어가는 파일에 대해서 경고
				if(sendfile.length() > (1024 * 1024 * 7)){
					Util.toastLong(R.string.senten_too_big_file);
					return;
				}
			}
		}
		
		// The button stays disabled and isGetting stays set until the sendChatDlg reply arrives.
		butSend.setEnabled(false);
		isGetting = true;
		
		// With no image file, a plain request is sent. With one, the processed sendfile is
		// uploaded with the request.
		if(rawfile == null){
			SkyWebServiceCaller.webServiceAction(this, "maniam", "sendChatDlg", param, false);
		}else{
			SkyWebServiceCaller.webServiceAction(this, "maniam", "sendChatDlg", param, sendfile, true);
		}
		
		// Scrolls to the last row only when the list has at least two rows.
		if(adapter.getCount() - 1 > 0) {
			lstMain.setSelection(adapter.getCount() - 1);
		}
	}
	
	/**
	 * Sends the position as a message. CNT holds placeholder tokens with the accuracy rounded to
	 * whole meters and the provider name: an accuracy of 12.6 gives "13m". The POS_LAT parameter
	 * later tells the reply handler to keep the typed draft.
	 */
	private void sendGpsChat(Location location) {
		SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
		
		SkyDataMap param = doc.git().getBaseParam();
		param.put("CHT_SEQ", bInfo.getAsString("CHT_SEQ"));
		String lat = String.valueOf(location.getLatitude());
		String log = String.valueOf(location.getLongitude());
		param.put("CNT", "#phase_loc_acc#:" + Math.round(location.getAccuracy()) + "m" + ",#phase_loc_mth#:" + location.getProvider());
		param.put("POS_LAT", lat);
		param.put("POS_LOG", log);
		isGetting = true;
		SkyWebServiceCaller.webServiceAction(this, "maniam", "sendChatDlg", param, false);
		if(adapter.getCount() - 1 > 0){
			lstMain.setSelection(adapter.getCount() - 1);
		}
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
		if(googleApiClient != null){
			if(googleApiClient.isConnected() || googleApiClient.isConnecting()){
				googleApiClient.disconnect();
				googleApiClient = null;
			}
		}
	}
	@Override
	public void webResultCallback(String commName, String methodName,
			int resultCode, SkyDataMap result, SkyDataMap retParam) {
		if(methodName.equals("getChatDlgList")) {
			isGetting = false;
			if (resultCode == 1) {
				swype.setRefreshing(false);
				// Records whether the user was at the bottom before the new rows are added,
				// treating an empty list as the bottom. Only then does an appended page scroll to
				// the end.
				boolean isBottom = false;
				if (adapter.getCount() == 0) {
					isBottom = true;
				}
				if (isBottom == false) {
					//최하단을 보여주고 있다면, 상동, 아니면 태그 켤 준비
					if (lstMain.getLastVisiblePosition() == adapter.getCount() - 1) {
						isBottom = true;
					}
				}
				SkyDataList list = result.getAsSkyList("list");
				// The boss flag comes from the chat info's BOS_YN on every load.
				adapter.setBoss(((ChatCont)base).getChatInfo().isEqual("BOS_YN", "Y"));

				adapter.genDupList(list);
				// Only onRefresh sends MIN_SEQ, so its presence marks an older page. That page is
				// prepended, and the view stays one row above the former first row: if that row is
				// now at index 20, index 19 is selected, and indexes 0 or 1 select 0.
				if(retParam.checkSt("MIN_SEQ")){
					adapter.addBefore(list);
					int pos = adapter.getIndexOf(retParam.getAsString("MIN_SEQ"));
					if(pos > 1){
						lstMain.setSelection(pos - 1);
					}else{
						lstMain.setSelection(0);
					}
				}else{
					adapter.addAfter(list);
					if (isBottom && adapter.getCount() - 1 > 0) {
						lstMain.setSelection(adapter.getCount() - 1);
					}
				}
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}else if(methodName.equals("sendChatDlg") || methodName.equals("sendChatDlgFile")){
			// Both send variants re-enable the button. In a paid room without a flat-rate payment,
			// points are consumed only after the server accepts the message.
			isGetting = false;
			butSend.setEnabled(true);
			if(resultCode == 1) {
				swype.setRefreshing(false);
				if(ChatCont.ispay){
					if(doc.git().isPayed() == false) {
						base.consumePntForPay();
					}
				}
				// Position and Drive-link sends do not use the draft. Position sends carry
				// POS_LAT, so the typed text and attachment are kept for them, and cleared after
				// every other successful send.
				if(retParam.checkSt("POS_LAT") == false) {
					etCnt.setText("");
					emo_cd = null;
					rawfile = null;
					layIvEtc.setVisibility(View.GONE);
				}
			}else if(resultCode == -1){
				Util.toastShort(result.getAsString("ErrSt"));
			}else if(resultCode == -15){
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}
			}else{
				if(result != null && result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(methodName.equals("deleteChtDlg")){
			// The request's own parameters, which include CHT_CNT_SEQ, identify the row to remove.
			if(resultCode == 1){
				adapter.deleteOne(retParam);
				Util.toastShort(R.string.senten_deleted);
			}else{
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == REQ_ACT_GALLERY && resultCode == ChatCont.RESULT_OK) {
			Uri selectedImageUri = result.getData();
			
			String path = Util.getImageMediaPath(base, selectedImageUri);
			
			rawfile = new File(path);
			
			showEtcIv(Util.getTumbImg(rawfile, 200));
	    }else if(requestCode == REQ_ACT_CAMERA && resultCode == ChatCont.RESULT_OK){
	    	rawfile = Util.tmpCameraFile(base, "");
	    	showEtcIv(Util.getTumbImg(rawfile, 200));
	    }else if(requestCode == REQ_ACT_GD_LINK && resultCode == ChatCont.RESULT_OK){
	    	DriveId driveId = result.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
	    	DriveResource resource = driveId.asDriveResource();
	    	// The wait popup stays up during the metadata request, and every path in the callback
	    	// hides it.
	    	Util.pushWaitPopup(base);
	    	resource.getMetadata(googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
				@Override
				public void onResult(DriveResource.MetadataResult result) {
					Metadata md = result.getMetadata();
					if(!result.getStatus().isSuccess()) {
						Util.toastShort(R.string.err_fail_in_getgooglefile);
						Util.hideWaitPopup();
						return;
					}
					// Only shared Drive items are accepted. Their resource id, title and kind go
					// into the confirm dialog's text and its returned object.
					if(md.isShared() == false){
						Util.toastLong(R.string.err_google_driver_not_shared);
						Util.hideWaitPopup();
						return;
					}
					SkyDataMap linkinfo = new SkyDataMap();
					linkinfo.put("LNK_ID", md.getDriveId().getResourceId());
					linkinfo.put("LNK_TIT", md.getTitle());
					if(googleForWhat == GD_WHAT_LINK_FILE){
						linkinfo.put("LNK_KND_CD", "FILE");
					}else if(googleForWhat == GD_WHAT_LINK_FOLDER){
						linkinfo.put("LNK_KND_CD", "FOLD");
					}
					ConfirmDialog.pushConfirm(pageChatDlg.this,
							CONFIRM_WHAT_ASK_SND_LNK,
							Util.getString(R.string.form_want_sendlink, linkinfo),
							Util.getString(R.string.word_ok), 
							Util.getString(R.string.word_cancel),
							linkinfo
							);
					Util.hideWaitPopup();
				}
			});
	    }else if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == ChatCont.RESULT_OK) {
            Log.i(tag, "in onActivityResult() - resolving connection, connecting...");
            googleApiClient.connect();
	    }
	}
	
	@Override
	public void menuDialogCallback(int menuWhat, int menuItem, Object param) {
		if(menuWhat == MENU_WHAT_PLUS){
			if(menuItem == R.string.menu_gallery){
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				base.startActivityForResult(intent, REQ_ACT_GALLERY);
			}else if(menuItem == R.string.menu_camera){
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// Any old temporary photo is deleted first, so the file read in onActivityResult
				// comes from this capture.
				File tmpfile = Util.tmpCameraFile(base, "");
			    if(tmpfile.exists()){
			    	tmpfile.delete();
			    }
				
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(base, tmpfile));
			    base.startActivityForResult(intent, REQ_ACT_CAMERA);
			}else if(menuItem == R.string.menu_google_pick_file){
				googleForWhat = GD_WHAT_LINK_FILE;
				if(googleApiClient == null){
					buildGoogleApiClient();
				}
				Util.pushWaitPopup();
				if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
					googleApiClient.disconnect();
				}
				googleApiClient.connect();
			}else if(menuItem == R.string.menu_google_pick_folder){
				googleForWhat = GD_WHAT_LINK_FOLDER;
				if(googleApiClient == null){
					buildGoogleApiClient();
				}
				Util.pushWaitPopup();
				if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
					googleApiClient.disconnect();
				}
				googleApiClient.connect();
			}else if(menuItem == R.string.menu_google_driver){
				Intent intent = doc.getApplication().getPackageManager().getLaunchIntentForPackage(
						base.getResources().getString(R.string.google_driver_app_package)
					);
				if (intent != null) getContext().startActivity(intent);
				else Util.toastShort(R.string.senten_cann_driver_app);
			}else if(menuItem == R.string.menu_my_position){
				//GPS 사용가능하게
				locationSend();
			}
		}else if(menuWhat == MENU_WHAT_CNT){
			// The message menu copies the row's CNT to the clipboard, or shares it as plain text
			// with a title built from the row.
			SkyDataMap one = (SkyDataMap)param;
			if(menuItem == R.string.menu_cnt_copy){
				ClipboardManager cm =(ClipboardManager)base.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipdata = ClipData.newPlainText("label", one.getAsString("CNT"));
				cm.setPrimaryClip(clipdata);
				Util.toastShort(R.string.senten_copyed_clipboard);
			}else if(menuItem == R.string.menu_cnt_share){
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				String titleForTitleContent = Util.getString(R.string.form_make_share_text, one);
				intent.putExtra(Intent.EXTRA_TEXT,one.getAsString("CNT"));
				intent.putExtra(Intent.EXTRA_TITLE,titleForTitleContent);
				intent.setType("text/plain");
				base.startActivity(Intent.createChooser(intent, Util.getString(R.string.word_share)));
			}
		}
	}
	
	/**
	 * When GPS is off, a non-blocking dialog offers the location settings, and the observer is
	 * registered either way. Any fix then goes to LocationChanged.
	 */
	private void locationSend() {
		if(LocationWorker.isOnGps(base) == false){
			AlertDialog.Builder builder = new AlertDialog.Builder(base);
			builder.setTitle(Util.getString(R.string.phase_send_pos));
			builder.setMessage(Util.getString(R.string.senten_want_gps));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					base.startActivity(intent);
				}
			}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
		}
		LocationWorker.getInstance().addLocationObserver(this, true);
		Util.toastLong(R.string.senten_alram_gps);
	}
	@Override
	public void LocationChanged(Location location) {
		if(location.getAccuracy() < 100f) {
			ConfirmDialog.pushConfirm(this,
					CONFIRM_WHAT_ASK_SND_POS,
					Util.getString(R.string.senten_wnat_send_gps),
					Util.getString(R.string.word_ok),
					Util.getString(R.string.word_cancel),
					location
			);
		}
		LocationWorker.getInstance().removeLocationObserver(this);
	}
	/**
	 * The client asks for Drive file scope and reports to this page's connection callbacks. It is
	 * built only once.
	 */
	private void buildGoogleApiClient() {
        Log.i(tag, "Building the client");
        if(googleApiClient == null){
        	googleApiClient = new GoogleApiClient.Builder(base)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    @Override
    public void onConnected(Bundle arg0) {
    	IntentSender intentSender = null;
    	Util.hideWaitPopup();
    	if(googleForWhat == GD_WHAT_LINK_FILE || googleForWhat == GD_WHAT_LINK_FOLDER){
        	if(googleForWhat == GD_WHAT_LINK_FILE){
        		//파일 선택
        		intentSender =
        				Drive.DriveApi.newOpenFileActivityBuilder()
        				.build(googleApiClient);
        	}else if(googleForWhat == GD_WHAT_LINK_FOLDER){
        		intentSender =
        				Drive.DriveApi.newOpenFileActivityBuilder()
        				.setMimeType(new String[] {
        						DriveFolder.MIME_TYPE,
                                "application/vnd.google-apps.folder"
                                })
        				.build(googleApiClient);
        	}
            try {
                base.startIntentSenderForResult(
                        intentSender, REQ_ACT_GD_LINK, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.i(tag, "Unable to send intent", e);
            }
    	}
    }
    
    public final static int REQUEST_CODE_RESOLUTION = 103;
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	Util.hideWaitPopup();
        Log.i(tag, "Connection failed - result: " + result.toString());
        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), base, 0).show();
            return;
        }
        try {
            Log.i(tag, "trying to resolve the Connection failed error...");
        	result.startResolutionForResult(base, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            Log.i(tag, "Exception while starting resolution activity", e);
        }
    }
    @Override
    public void onConnectionSuspended(int cause) {
    	Util.hideWaitPopup();
    	switch (cause) {
        case CAUSE_NETWORK_LOST:
                Log.i(tag, "Connection suspended - Cause: Connection lost");
                break;
        case CAUSE_SERVICE_DISCONNECTED:
                Log.i(tag, "Connection suspended - Cause: Service disconnected");
                break;
        default:
                Log.i(tag, "Connection suspended - Cause: Unknown");
                break;
    	}
    }
    /**
     * Values stored in googleForWhat. Neither equals 0, the idle value.
     */
    private final static int GD_WHAT_LINK_FOLDER = 3;
    private final static int GD_WHAT_LINK_FILE = 2;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	setEmolistSize();
    	emoadt.setDirection();
    }
    
    /**
     * Example: 1920 px at density 3.0 is 640 dp, above 420, so the list is 210 dp, or 630 px. 800
     * px at density 2.0 is 400 dp, so it is 140 dp, or 280 px.
     */
    private void setEmolistSize(){
    	//화면 높이가 420dp를 넘으면 210dp, 아니면 140dp
    	DisplayMetrics dm = base.getResources().getDisplayMetrics();
    	int pixelHeight = dm.heightPixels;
    	float density = base.getResources().getDisplayMetrics().density;
    	float dpHeight = pixelHeight / density;
    	if(dpHeight > 420){
    		lstEmo.getLayoutParams().height = (int)(210 * density);
    	}else{
    		lstEmo.getLayoutParams().height = (int)(140 * density);
    	}
    }
    @Override
    public void onRefresh() {
		SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
		int min = adapter.getMinSeq();
		isGetting = true;
		SkyDataMap param = doc.git().getBaseParam();
		param.put("CHT_SEQ", bInfo.getAsString("CHT_SEQ"));
		if(min != 0){
			param.put("MIN_SEQ", min);
		}
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChatDlgList", param, true);
    }
	@Override
	public Bitmap changImgGenProcessor(Bitmap raw, int imgUrlId) {
		if(imgUrlId == R.string.prfThumbImgUrl){
			return Util.getCircledBitmap(raw);
		}else{
			return raw;
		}
	}
	@Override
	public int changCacheSecond(int imgUrlId) {
		if(imgUrlId == R.string.prfThumbImgUrl){
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else if(imgUrlId == R.string.emoIcoUrl){
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else if(imgUrlId == R.string.ChatOTImgUrl){
			return base.getResources().getInteger(R.integer.hourAliveImgSeconds);
		}else {
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View target, int imgUrlId) {
		if(target instanceof ImageView) {
			if(bitmap == null || target == null){
				return;
			}
			((ImageView) target).setImageBitmap(bitmap);
			target.requestLayout();
		}
	}
	/**
	 * Timer for hiding the new-message banner. Both fields are null while no banner is showing.
	 */
	private TimerTask mTmpCntTask = null;
	private Timer mTmpCntTimer = null;
	/**
	 * Each new message cancels the earlier timer, so the banner hides 3000 ms after the latest
	 * one. The timer thread posts the hide to the UI thread because views may only be changed
	 * there.
	 */
	private void putTmpCnt(String cnt){
		tvTmpCnt.setVisibility(View.VISIBLE);
		tvTmpCnt.setText(cnt);
		if(mTmpCntTimer != null){
			mTmpCntTimer.cancel();
		}
		mTmpCntTask = new TimerTask() {
			@Override
			public void run() {base.runOnUiThread(new Runnable() {
				public void run() {
					closeTmpCnt();
				}
			});}
		};
		mTmpCntTimer = new Timer();
		mTmpCntTimer.schedule(mTmpCntTask, 3000);
	}
	
	/**
	 * Used by both the timer and a tap on the banner. It cancels and clears the timer, so a later
	 * putTmpCnt starts fresh.
	 */
	private void closeTmpCnt() {
		tvTmpCnt.setVisibility(View.GONE);
		tvTmpCnt.setText("");
		if(mTmpCntTimer != null)mTmpCntTimer.cancel();
		mTmpCntTimer = null;
		mTmpCntTask = null;
	}
	@Override
	public void confirmDialogResult(boolean isOk, int what, Object param) {
		if(isOk){
			SkyDataMap bInfo = ((ChatCont)base).getChatInfo();
			if(what == CONFIRM_WHAT_ASK_DEL_CNT){
				SkyDataMap one = null;
				if(param != null){
					one = (SkyDataMap)param;
				}
				SkyDataMap sendParam = doc.git().getBaseParam();
				sendParam.put("CHT_SEQ", bInfo.getAsString("CHT_SEQ"));
				sendParam.put("CHT_CNT_SEQ", one.getAsString("CHT_CNT_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "deleteChtDlg", sendParam, true);
			}else if(what == CONFIRM_WHAT_ASK_SND_LNK){
				SkyDataMap linkInfo = null;
				if(param != null){
					linkInfo = (SkyDataMap)param;
				}
				SkyDataMap sendParam = doc.git().getBaseParam();
				sendParam.put("CHT_SEQ", bInfo.getAsString("CHT_SEQ"));
				sendParam.putAllExceptMe(linkInfo);
				if(linkInfo.isEqual("LNK_KND_CD", "FILE")){
					sendParam.put("CNT", "#phase_google_filelnk#");
				}else{
					sendParam.put("CNT", "#phase_google_dirlnk#");
				}
				butSend.setEnabled(false);
				isGetting = true;
				SkyWebServiceCaller.webServiceAction(this, "maniam", "sendChatDlg", sendParam, false);
			}else if(what == CONFIRM_WHAT_ASK_SND_POS){
				Location loca = (Location)param;
				sendGpsChat(loca);
			}
		}
	}
	/**
	 * Used for picked and captured images. The caller has already set rawfile, and clearing emo_cd
	 * makes the image the only pending attachment.
	 */
	private void showEtcIv(Bitmap bitmap) {
		emo_cd = null;
		ivEtc.setImageBitmap(bitmap);
		layIvEtc.setVisibility(View.VISIBLE);
	}
	/**
	 * Makes the emoticon the only pending attachment, and loads its icon under emoIcoUrl, which
	 * has the permanent cache lifetime.
	 */
	private void showEtcIv(String url) {
		emo_cd = url;
		rawfile = null;
		ChangImgLoader.getInstance().addToList(url, ivEtc, R.string.emoIcoUrl, this);
		layIvEtc.setVisibility(View.VISIBLE);
	}
}
