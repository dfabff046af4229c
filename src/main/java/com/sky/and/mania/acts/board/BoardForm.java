/*
 * Runs a screen for writing or editing a board post: text content, an optional broadcast URL,
 * images and YouTube clips, Google Drive links and an optional survey, then saves it through a web
 * service. onCreate and onNewIntent fill the board map from intent extras, setUpData splits its
 * MDAS entries into image, clip and link lists, and the setUp*View methods redraw the UI from
 * those lists. Pickers, the camera and Drive callbacks add entries to the lists through
 * onActivityResult. doneAction sends saveBrdCnt; its callback records BRD_SEQ, and afterSave then
 * uploads each new local image one at a time through boardFileup, chaining through the callback
 * until the queue is empty and finish reports the result.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.IntentSender.SendIntentException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.util.MultiGallery;
import com.sky.and.mania.acts.util.YoutubeSearch;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.BsUtil;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * The activity is also the MenuDialog callback and the GoogleApiClient connection listener, so
 * menu choices and Drive connection events all come back to this class.
 */
public class BoardForm extends CommonActivity implements MenuDialogCallback, ConnectionCallbacks, OnConnectionFailedListener{

	private static final int MENU_WHAT_PIC_KND = 70004;
	
	/**
	 * Set in onCreate only when the BrdGoogleDrive resource integer is 1 and the Drive app package
	 * is installed; it gates the Drive link button and the Drive choice in the picture menu.
	 */
	private boolean canGoogleDrive = false;
	
	/**
	 * Request codes are matched in onActivityResult, so each must differ from the others here and
	 * from REQUEST_CODE_RESOLUTION.
	 */
	private static final int REQ_ACT_CAMERA = 45457;
	private static final int REQ_ACT_MULTI_GALLERY = 45456;
	private static final int REQ_ACT_GD_IMG_PIC = 45461;
	private static final int REQ_ACT_GD_LINK = 45462;
	
	private static final int MENU_WHAT_GOOGLE_PICK = 70005;
	
	/**
	 * Values for googleForWhat, which tells onConnected which Drive picker to open and tells the
	 * link metadata callback whether to tag the link FILE or FOLD.
	 */
	private static final int GD_WHAT_LINK_FILE = 2;
	private static final int GD_WHAT_LINK_FOLDER = 3;
	private static final int GD_WHAT_PIC = 1;
	
	/**
	 * Built lazily by buildGoogleApiClient on first Drive use, reconnected for each pick, and
	 * disconnected and nulled in onDestroy.
	 */
	private GoogleApiClient    googleApiClient = null;
	/**
	 * Set just before connect(); onConnected and the link callback read it later, so starting a
	 * new pick overwrites the purpose of any pending one.
	 */
	private int googleForWhat = 0;
	
	private static final int REQUEST_CODE_RESOLUTION = 103;
	
	private boolean isLoaded = false;
	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private View hdrRight = null;;
	
	private View layBs = null;
	private View butBsPlay = null;
	private EditText etHomUrl = null;

	private EditText etCnt = null;
	private ImageView butCamera = null;
	private ImageView butGallery = null;
	private ImageView butGoogleLink = null;
	private ImageView butMov = null;
	private ImageView butSuv = null;
	private TextView tvMovNum = null;
	private TextView tvImgNum = null;
	private TextView tvMdaNum = null;
	private View layMda = null;
	private LinearLayout lstMda1 = null;
	private LinearLayout lstMda2 = null;
	private LinearLayout lstMda3 = null;
	
	private View laySuv = null;
	private TextView tvSuvCnt = null;
	private TextView tvSuvEndYn = null;
	private TextView tvSuvJon = null;
	private LinearLayout lstSuvExm = null;

	private LinearLayout layLinkList = null;
	/**
	 * The post being edited: parsed from the board extra when editing, or holding only BRD_KND_CD
	 * when new; BRD_SEQ is written back into it after a save.
	 */
	private SkyDataMap board = new SkyDataMap();
	/**
	 * Queue of images without MDA_SEQ, filled by doneAction and drained one entry per upload by
	 * afterSave.
	 */
	private SkyDataList tmpImgList = new SkyDataList();
	/**
	 * False once a board extra was supplied; finish reports MODE NEW or MODIFY from it.
	 */
	private boolean isnew = true;
	/**
	 * Becomes 1 after a successful save or upload; finish returns RESULT_OK with BRD_SEQ only when
	 * it is nonzero.
	 */
	private int changeFlag = 0;
	
	/**
	 * Working media lists rebuilt from MDAS by setUpData and edited by the add and remove
	 * handlers; entries are tagged with MDA_KND_CD IMG, MOV or LNK.
	 */
	private SkyDataList imglist = new SkyDataList();
	private SkyDataList movlist = new SkyDataList();
	private SkyDataList linklist = new SkyDataList();
	
	/**
	 * Chat context parsed from CHT_DATA; when it has a positive CHT_SEQ, that value is copied onto
	 * saved media entries and requests.
	 */
	private SkyDataMap chat = new SkyDataMap();
	
	/**
	 * MAX_LINK_LIST is the number shown in the Drive link limit toast; MDA_PER_LINE is the cell
	 * count per media row used when padding the last row.
	 */
	private static final int MAX_LINK_LIST = 5;
	private static final int MDA_PER_LINE = 4;
	private static final int REQ_ACT_YOUTUBE = 45458;
	private static final int REQ_ACT_VOTE = 45459;
	private static final int REQ_ACT_MOV_GALLERY = 45460;
	
	/**
	 * True for board kinds whose code starts with MM; those show the broadcast section and need a
	 * broadcast URL before saving.
	 */
	private boolean isBs = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Drive support needs both the resource switch and the installed Drive app; otherwise
		// canGoogleDrive stays false.
		if(getResources().getInteger(R.integer.BrdGoogleDrive) == 1){
			if(Util.isInstalledPackage(this, getResources().getString(R.string.google_driver_app_package))){
				canGoogleDrive = true;
			}
		}

		// A serialized board extra means edit mode; without it only the kind code is taken, so the
		// new post knows which board it belongs to.
		String tmpstring = getIntent().getStringExtra("board");
		if(tmpstring != null){
			board.parseFromTransSt(tmpstring);
			isnew = false;
		}else{
			board.put("BRD_KND_CD", getIntent().getStringExtra("BRD_KND_CD"));
		}
		// setLayout runs after BRD_KND_CD is set because it checks that code's MM prefix to choose
		// broadcast mode.
		setLayout();
		// Without chat data the title comes from the board kind's name; with chat data the title
		// depends on whether the kind is CHTB.
		String chtStr = getIntent().getStringExtra("CHT_DATA");
		if(chtStr == null){
			SkyDataMap brdKnd = doc.git().getBrdKnd(board.getAsString("BRD_KND_CD"));
			if(brdKnd != null){
				hdrTitle.setText(Util.getString(brdKnd.getAsString("BRD_KND_ST") + " #word_make#"));
			}
		}else{
			chat.parseFromTransSt(chtStr);
			if(board.isEqual("BRD_KND_CD", "CHTB")){
				hdrTitle.setText(Util.getString("#word_notices# #word_make#/#word_modify#"));
			}else{
				hdrTitle.setText(Util.getString("#word_board#  #word_make#/#word_modify#"));
			}
		}

		// Fills the text fields and media views from board, which needs the views found by
		// setLayout.
		setUpData();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {  
        super.onNewIntent(intent);  
        setIntent(intent);

        String tmpstring = getIntent().getStringExtra("board");
        if(tmpstring != null){
			board.parseFromTransSt(tmpstring);
			isnew = false;
        }
        tmpstring = getIntent().getStringExtra("CHT_DATA");
        if(tmpstring != null){
			chat.parseFromTransSt(tmpstring);
			hdrTitle.setText(Util.getString("#word_board#  #word_make#/#word_modify#"));
        }
        setUpData();
    } 
	

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onConnected(Bundle arg0) {
		// The wait popup pushed before connect() is cleared on each connection outcome: connected
		// here, suspended or failed below.
		Util.hideWaitPopup();
        if(googleForWhat == GD_WHAT_PIC){
            Log.i(tag, "in onConnected() - we're connected, let's do the work in the background...");
            IntentSender intentSender = Drive.DriveApi
                    .newOpenFileActivityBuilder()
                    .setMimeType(new String[] { 
                    		DriveFolder.MIME_TYPE, 
                    		"image/png", 
                    		"image/jpeg", 
                    		"image/gif" }).build(googleApiClient);
            try {
                startIntentSenderForResult(intentSender, REQ_ACT_GD_IMG_PIC, null, 0, 0, 0);
            } catch (SendIntentException e) {
                Log.i(tag, "Unable to send intent", e);
            }
		}else if(googleForWhat == GD_WHAT_LINK_FILE || googleForWhat == GD_WHAT_LINK_FOLDER){
            IntentSender intentSender = null;
            if(googleForWhat == GD_WHAT_LINK_FILE){
	            intentSender = Drive.DriveApi
	                    .newOpenFileActivityBuilder()
	                    .build(googleApiClient);
	            
            }else if(googleForWhat == GD_WHAT_LINK_FOLDER){
	            intentSender = Drive.DriveApi
	                    .newOpenFileActivityBuilder()
	                    .setMimeType(new String[] { 
	                    		DriveFolder.MIME_TYPE, 
	                    		DriveFolder.MIME_TYPE})
	                    .build(googleApiClient);
            }
            try {
                startIntentSenderForResult( intentSender, REQ_ACT_GD_LINK, null, 0, 0, 0);
            } catch (SendIntentException e) {
                Log.i(tag, "Unable to send intent", e);
            }
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Util.hideWaitPopup();
        switch (cause) {
        case 1:
            Log.i(tag, "Connection suspended - Cause: Service disconnected");
            break;
        case 2:
            Log.i(tag, "Connection suspended - Cause: Connection lost");
            break;
        default:
            Log.i(tag, "Connection suspended - Cause: Unknown");
            break;
        }
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Util.hideWaitPopup();
        Log.i(tag, "Connection failed - result: " + result.toString());
        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }
        try {
            Log.i(tag, "trying to resolve the Connection failed error...");
            result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (SendIntentException e) {
            Log.i(tag, "Exception while starting resolution activity", e);
        }
	}

    /**
     * Creates the client once with Drive file scope and registers this activity for connection
     * callbacks; later calls keep the existing client.
     */
    private void buildGoogleApiClient() {
        Log.i(tag, "Building the client");
        if (googleApiClient == null) {
        	googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API).addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }
	
	
	
	/**
	 * Inflates the form, finds the views and wires their clicks to this activity's onClick. It
	 * must run before setUpData and before hdrTitle is used in onCreate.
	 */
	private void setLayout() {
		setContentView(R.layout.act_board_form);
		hdrLeft = (ImageView)findViewById(R.id.hdrLeft);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		hdrRight = findViewById(R.id.hdrRight);
		
		layBs = findViewById(R.id.layBs);
		butBsPlay = findViewById(R.id.butBsPlay);
		etHomUrl = (EditText)findViewById(R.id.etHomUrl);
		butBsPlay.setOnClickListener(this);


		etCnt = (EditText)findViewById(R.id.etCnt);
		butCamera = (ImageView)findViewById(R.id.butCamera);
		butGallery = (ImageView)findViewById(R.id.butGallery);
		butGoogleLink = (ImageView)findViewById(R.id.butGoogleLink);
		butMov = (ImageView)findViewById(R.id.butMov);
		butSuv = (ImageView)findViewById(R.id.butSuv);

		// The Drive link button needs both Drive support and doc.isputenable; the later
		// isputenable check also hides the clip button.
		if(canGoogleDrive && doc.isputenable){
			butGoogleLink.setVisibility(View.VISIBLE);
			butGoogleLink.setOnClickListener(this);
		}else{
			butGoogleLink.setVisibility(View.GONE);
		}
		
		tvMovNum = (TextView)findViewById(R.id.tvMovNum);
		tvImgNum = (TextView)findViewById(R.id.tvImgNum);
		tvMdaNum = (TextView)findViewById(R.id.tvMdaNum);
		layMda = findViewById(R.id.layMda);

		lstMda1 = (LinearLayout)findViewById(R.id.lstMda1);
		lstMda2 = (LinearLayout)findViewById(R.id.lstMda2);
		lstMda3 = (LinearLayout)findViewById(R.id.lstMda3);
		
		laySuv = findViewById(R.id.laySuv);
		tvSuvCnt = (TextView)findViewById(R.id.tvSuvCnt);
		tvSuvEndYn = (TextView)findViewById(R.id.tvSuvEndYn);
		tvSuvJon = (TextView)findViewById(R.id.tvSuvJon);
		lstSuvExm = (LinearLayout)findViewById(R.id.lstSuvExm);
		
		layLinkList = (LinearLayout)findViewById(R.id.layLinkList);
		
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		butCamera.setOnClickListener(this);
		butGallery.setOnClickListener(this);
		butMov.setOnClickListener(this);
		butSuv.setOnClickListener(this);
		laySuv.setOnClickListener(this);
		
		// Board kinds with an MM prefix are broadcast boards: a code starting MM shows layBs and
		// sets isBs, anything else hides the section.
		if(board.getAsString("BRD_KND_CD").startsWith("MM")){
			isBs = true;
			layBs.setVisibility(View.VISIBLE);
		}else{
			layBs.setVisibility(View.GONE);
		}
		Log.d(tag, "putenable : " + doc.isputenable);
		if(doc.isputenable == false){
			butGoogleLink.setVisibility(View.GONE);
			butMov.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies text fields from board and splits MDAS into the three working lists by MDA_KND_CD,
	 * dropping entries of any other kind. The lists are cleared first so a repeat call from
	 * onNewIntent does not duplicate entries.
	 */
	private void setUpData() {
		etHomUrl.setText(board.getAsString("HOM_URL"));
		etCnt.setText(board.getAsString("CNT"));
		
		imglist.clear();
		movlist.clear();
		linklist.clear();
		SkyDataList mdas = board.getAsSkyList("MDAS");
		// A missing MDAS list leaves all three lists empty.
		for(int i=0; mdas != null && i < mdas.size(); i++){
			if(mdas.get(i).isEqual("MDA_KND_CD", "IMG")){
				imglist.add(mdas.get(i));
			}else if(mdas.get(i).isEqual("MDA_KND_CD", "MOV")){
				movlist.add(mdas.get(i));
			}else if(mdas.get(i).isEqual("MDA_KND_CD", "LNK")){
				linklist.add(mdas.get(i));
			}
		}
		
		setUpMdaView();
		setUpLinkView();
		setUpSuvView();
	}

	/**
	 * Shows the survey panel only when SUV_YN is Y and VOTE_DATA exists; the participant text is
	 * filled only for saved posts with BRD_SEQ, and the ended label only when SUV_END_YN is Y.
	 */
	private void setUpSuvView() {
		if(board.isEqual("SUV_YN", "Y") == false){
			laySuv.setVisibility(View.GONE);
			return;
		}
		
		SkyDataMap vaData = board.getAsSkyMap("VOTE_DATA");
		laySuv.setVisibility(View.VISIBLE);

		if(vaData != null && board.isEqual("SUV_YN", "Y")){
			tvSuvCnt.setText(vaData.getAsString("SUV_CNT"));
			// SUV_JON_NUM is copied to NUM before vaData is passed to the form_jon_num string, the
			// same NUM key the limit toasts fill.
			vaData.put("NUM", vaData.getAsString("SUV_JON_NUM"));
			if(board.checkSt("BRD_SEQ")){
				tvSuvJon.setText(Util.getString(R.string.form_jon_num, vaData));
			}else{
				tvSuvJon.setText("");
			}
			if(vaData.isEqual("SUV_END_YN", "Y")){
				tvSuvEndYn.setText(Util.getString(R.string.phase_exited));
			}else{
				tvSuvEndYn.setText("");
			}
			setSuvExm(vaData.getAsSkyList("SUV_LST"));
		}else{
			laySuv.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the survey option rows, one full-width OneSuvExm per entry of SUV_LST.
	 */
	private void setSuvExm(SkyDataList lst) {
		lstSuvExm.removeAllViews();
		for(int i=0; i < lst.size(); i++){
			OneSuvExm os = new OneSuvExm(lst.get(i), this, 1);
			os.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			lstSuvExm.addView(os);
		}
	}

	/**
	 * Deletes temporary camera files and drops the Drive client so a later screen builds a fresh
	 * one.
	 */
	@Override
	protected void onDestroy() {
		truncateCameraDir(this);
        if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
		super.onDestroy();
	}

	@Override
	public void doPause() {
		
	}
	
	@Override
	public void doResume() {
		if(isLoaded == false){
			isLoaded = true;
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQ_ACT_MULTI_GALLERY && resultCode == RESULT_OK){
			String tmpstring = data.getStringExtra("RESULT");
			SkyDataList lst = new SkyDataList();
			lst.parseFromTransSt(tmpstring);
			Log.d(tag, lst.toString());
			addImgFromGallery(lst);
		}else if(requestCode == REQ_ACT_CAMERA && resultCode == RESULT_OK){
			// curCamTmpfile is the path handed to the camera as EXTRA_OUTPUT; if it is null the
			// photo cannot be located.
			if(curCamTmpfile == null){
				Util.toastShort(R.string.err_fail_in_getimage);
				return;
			}
			SkyDataMap pic = new SkyDataMap();
			pic.put("PATH", curCamTmpfile.getAbsolutePath());
			addImgFromCam(pic);
			// Cleared after use so the next capture sets its own path.
			curCamTmpfile = null;
		}else if(requestCode == REQ_ACT_YOUTUBE && resultCode == RESULT_OK){
			String tmpstring = data.getStringExtra("RESULT");
			SkyDataList lst = new SkyDataList();
			lst.parseFromTransSt(tmpstring);
			Log.d(tag, lst.toString());
			addMoveFromYoutube(lst);
		}else if(requestCode == REQ_ACT_VOTE && resultCode == RESULT_OK){
			// The survey form returns VOTE_DATA; storing it and setting SUV_YN to Y makes
			// setUpSuvView and doneAction treat the post as having a survey.
			String tmpstring = data.getStringExtra("VOTE_DATA");
			SkyDataMap suv = new SkyDataMap();
			suv.parseFromTransSt(tmpstring);
			board.put("VOTE_DATA", suv);
			board.put("SUV_YN", "Y");
			setUpSuvView();
		}else if(requestCode == REQ_ACT_MOV_GALLERY && resultCode == RESULT_OK){
			getPathFromUriMov(data.getData());
		}else if(requestCode == REQ_ACT_GD_IMG_PIC && resultCode == RESULT_OK){
            // The Drive resource id names both the item and its cache file, so picking the same
            // image again reuses the cached copy without downloading it.
            DriveId driveId = (DriveId) data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
            final DriveFile file = driveId.asDriveFile();
            final File localFile = Util.getMidCache(this, file.getDriveId().getResourceId());
            
            final SkyDataMap item = new SkyDataMap();
            item.put("ID", file.getDriveId().getResourceId());
            item.put("TIT", file.getDriveId().getResourceId());
            item.put("PATH", localFile.getAbsolutePath());
            Log.d(tag, "ONE : " + item.toString());
            if(localFile.exists() == true){
            	addImgFromGoogle(item);
            }else{
            	Util.pushWaitPopup(this);
            	// Opens the Drive contents read-only and copies them into the cache file in
            	// 4096-byte chunks on the result callback, then adds the image. When the open
            	// fails, a toast is shown and the item is not added.
            	file.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                        	Util.toastShort(Util.getString(R.string.err_fail_in_getgooglefile));
                            return;
                        }
                        DriveContents contents = result.getDriveContents();
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                        	fos = new FileOutputStream(localFile);
                        	is = contents.getInputStream();
                            byte[] buf = new byte[4096];
                            int c;
                            while ((c = is.read(buf)) > 0) {
                               fos.write(buf, 0, c);
                            }
                        } catch (Exception e) {
                        	Util.toastShort(Util.getString(R.string.err_fail_in_getgooglefile));
                        } finally {
                            try {
                            	if(is != null)is.close();
                            	if(fos != null)fos.close();
                            } catch (Exception e) {
                            }
                        }
                        Log.d(tag, localFile.getAbsolutePath());
                        // Releases the opened contents once they have been copied.
                        contents.discard(googleApiClient);
                        Util.hideWaitPopup();
                        addImgFromGoogle(item);
                    }
                });
            }
		}else if(requestCode == REQ_ACT_GD_LINK && resultCode == RESULT_OK){
            // Fetches metadata for the picked Drive item. Unshared items are rejected with a long
            // toast; a shared item becomes an LNK entry holding the resource id, title and
            // original file name, tagged FILE or FOLD from googleForWhat.
            DriveId openDriveId = (DriveId)data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
            DriveResource res = openDriveId.asDriveResource();
            Util.pushWaitPopup(this);
            res.getMetadata(googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult result) {
                	Metadata meta = result.getMetadata();
                	if(!result.getStatus().isSuccess() || meta == null){
                		Util.hideWaitPopup();
                		Util.toastShort(Util.getString(R.string.err_fail_in_getgooglefile));
                		return;
                	}
                	if(meta.isShared() == false){
                		Util.hideWaitPopup();
                		Util.toastLong(Util.getString(R.string.err_google_driver_not_shared));
                		return;
                	}
                	SkyDataMap item = new SkyDataMap();
                	item.put("MDA_KND_CD", "LNK");
                	item.put("MOV_ID", meta.getDriveId().getResourceId());
                	item.put("MDA_TIT", meta.getTitle());
                	item.put("FIL_NM", meta.getOriginalFilename());
                	if(googleForWhat == GD_WHAT_LINK_FILE){
                		item.put("MOV_KND_CD", "FILE");
                	}else if(googleForWhat == GD_WHAT_LINK_FOLDER){
                		item.put("MOV_KND_CD", "FOLD");
                	}
                	addGoogleLink(item);
                	Util.hideWaitPopup();
                }
            });
		}else if(requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK){
            Log.i(tag, "in onActivityResult() - resolving connection, connecting...");
            googleApiClient.connect();
		}
        // The superclass is called for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Queries the MediaStore DATA column for the URI and returns the first row's path, closing the
	 * cursor before returning.
	 */
	private String getPathFromUriMov(Uri contentUri) {
		String res = null;
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		res = cursor.getString(column_index);
		cursor.close();
		return res;
	}

	/**
	 * Redraws the media grid: all clips first, then images, four cells per row across lstMda1 to
	 * lstMda3. With 12 items, indices 0-3, 4-7 and 8-11 land in rows 1, 2 and 3. The count label
	 * shows the combined total against 12, and the panel hides when both lists are empty.
	 */
	private void setUpMdaView() {
		lstMda1.setVisibility(View.GONE);
		lstMda2.setVisibility(View.GONE);
		lstMda3.setVisibility(View.GONE);
		

		tvMovNum.setText(Util.getString("#word_clip# " + movlist.size()));
		tvImgNum.setText(Util.getString("#word_img# " + imglist.size()));
		tvMdaNum.setText((movlist.size() + imglist.size()) + "/" + 12);

		if(imglist.size() == 0 && movlist.size() == 0){
			layMda.setVisibility(View.GONE);
			return;
		}
		layMda.setVisibility(View.VISIBLE);
		
		// mdas is a new list, so placing clips before images here does not reorder imglist or
		// movlist.
		SkyDataList mdas = new SkyDataList();
		mdas.addAll(movlist);
		mdas.addAll(imglist);

		tvMdaNum.setText((movlist.size() + imglist.size()) + "/" + 12);
		
		LinearLayout here = null;
		BoardOneMda om = null;
		LinearLayout.LayoutParams lp = null;
		for(int i=0; i < mdas.size(); i++){
			// Each index divisible by 4 starts a row: i / 4 picks the row, which is shown and
			// cleared before its cells are added.
			if(i % 4 == 0){
				if(i / 4 == 0){
					here = lstMda1;
				}else if(i / 4 == 1){
					here = lstMda2;
				}else if(i / 4 == 2){
					here = lstMda3;
				}
				here.setVisibility(View.VISIBLE);
				here.removeAllViews();
			}
			// Each cell gets zero width and weight 1 so the cells share a row equally, with a 3dp
			// right margin.
			om = new BoardOneMda(mdas.get(i), R.drawable.but_img_x, 1, 1, this);
			om.setOnSkyListener(this);
			lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, Util.dpToPixel(3, this), 0);
			lp.weight = 1;
			om.setLayoutParams(lp);
			here.addView(om);
		}
		// Pads the last row with empty weighted views so its cells keep the same width; 6 items
		// leave 2 cells in lstMda2, so 2 spacers are added.
		int itt = (MDA_PER_LINE - here.getChildCount());
		View tmpv = null;
		for(int i=0; i < itt; i++){
			tmpv = new View(this);
			lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			lp.setMargins(0, 0, Util.dpToPixel(3, this), 0);
			tmpv.setLayoutParams(lp);
			here.addView(tmpv);
		}
	}


	/**
	 * Rebuilds the link rows from linklist, one full-width BoardOneLink per entry, and hides the
	 * list when it is empty; the rows' X taps reach OnSkyEvent.
	 */
	private void setUpLinkView() {
		layLinkList.removeAllViews();
		if(linklist.size() == 0){
			layLinkList.setVisibility(View.GONE);
			return;
		}
		layLinkList.setVisibility(View.VISIBLE);
		BoardOneLink obl = null;
		for(int i=0; i < linklist.size(); i++){
			obl = new BoardOneLink(linklist.get(i), R.drawable.but_img_x, this);
			obl.setOnSkyListener(this);
			obl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layLinkList.addView(obl);
		}
	}

	/**
	 * Tags the entry as a link and redraws; like the image and clip helpers below, it changes only
	 * the in-memory list until doneAction saves it.
	 */
	private void addGoogleLink(SkyDataMap item) {
		item.put("MDA_KND_CD", "LNK");
		linklist.add(item);
		setUpLinkView();
	}
	
	/**
	 * Camera images carry only PATH, so with no MDA_SEQ they are queued for upload in doneAction.
	 */
	private void addImgFromCam(SkyDataMap pic) {
		pic.put("MDA_KND_CD", "IMG");
		imglist.add(pic);
		setUpMdaView();
	}


	/**
	 * Tags each gallery result as IMG before appending, then redraws so the new total shows.
	 */
	private void addImgFromGallery(SkyDataList lst) {
		for(int i=0; i < lst.size(); i++){
			lst.getAsMap(i).put("MDA_KND_CD", "IMG");
		}
		imglist.addAll(lst);
		setUpMdaView();
	}
	
	private void addImgFromGoogle(SkyDataMap pic) {
		pic.put("MDA_KND_CD", "IMG");
		imglist.add(pic);
		setUpMdaView();
	}

	/**
	 * Each YouTube result becomes a MOV entry with MOV_KND_CD YTUBE; doneAction later reads its
	 * MOV_ID and title keys.
	 */
	private void addMoveFromYoutube(SkyDataList lst) {
		for(int i=0; i < lst.size(); i++){
			lst.getAsMap(i).put("MDA_KND_CD", "MOV");
			lst.get(i).put("MOV_KND_CD", "YTUBE");
		}
		movlist.addAll(lst);
		setUpMdaView();
	}


	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid == R.id.hdrLeft){
			finish();
		}else if(vid == R.id.hdrRight){
			doneAction();
		}else if(vid == R.id.butGoogleLink){
			if(linklist.size() > MAX_LINK_LIST){
				SkyDataMap dm = new SkyDataMap();
				dm.put("NUM", MAX_LINK_LIST);
				Util.toastShort(Util.getString(R.string.form_exp_googlefile_max, dm));
				return;
			}
			// The Drive menu offers a file link, a folder link or opening the Drive app; the
			// choice returns through menuDialogCallback under MENU_WHAT_GOOGLE_PICK.
			SkyDataList lst = new SkyDataList();
			lst.add(MenuDialog.makeMenuItem(this, R.string.menu_google_pick_file));
			lst.add(MenuDialog.makeMenuItem(this, R.string.menu_google_pick_folder));
			lst.add(MenuDialog.makeMenuItem(this, R.string.menu_google_driver));
			new MenuDialog(this, MENU_WHAT_GOOGLE_PICK, lst, null);
		}else if(vid == R.id.butGallery){

			if(imglist.size() + movlist.size() >= 12){
				SkyDataMap dm = new SkyDataMap();
				dm.put("NUM", 12);
				Util.toastShort(Util.getString(R.string.form_exp_media_max, dm));
				return;
			}
			// With the isReal resource set to 1 the local gallery is used directly; otherwise
			// devices with Drive support get a choice of gallery or Drive.
			if(getResources().getInteger(R.integer.isReal) == 1){
				pickPictureFromLocal();
			}else if(canGoogleDrive){
				SkyDataList lst = new SkyDataList();
				lst.add(MenuDialog.makeMenuItem(this, R.string.menu_pic_gallery));
				lst.add(MenuDialog.makeMenuItem(this, R.string.menu_pic_driver));
				new MenuDialog(this, MENU_WHAT_PIC_KND, lst, null);
			}else{
				pickPictureFromLocal();
			}
		}else if(vid == R.id.butCamera){
			if(imglist.size() + movlist.size() >= 12){
				SkyDataMap dm = new SkyDataMap();
				dm.put("NUM", 12);
				Util.toastShort(Util.getString(R.string.form_exp_media_max, dm));
				return;
			}
			// A fresh random file under boardtmp receives the full-size photo through
			// EXTRA_OUTPUT, and its path is kept in curCamTmpfile for the result.
			Intent cint = new Intent("android.media.action.IMAGE_CAPTURE");
			curCamTmpfile = getRandomCameraFile(this);
			cint.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(this, curCamTmpfile));
			startActivityForResult(cint, REQ_ACT_CAMERA);
		}else if(vid == R.id.butMov){
			if(imglist.size() + movlist.size() >= 12){
				SkyDataMap dm = new SkyDataMap();
				dm.put("NUM", 12);
				Util.toastShort(Util.getString(R.string.form_exp_media_max, dm));
				return;
			}
			searchYoutube();
		}else if(vid == R.id.butSuv || vid == R.id.laySuv){
			// A survey cannot be edited once it has ended or anyone has joined (SUV_JON_NUM above
			// 0); otherwise the current VOTE_DATA is passed to SuvForm.
			if(board.isEqual("SUV_END_YN", "Y")){
				Util.toastShort(R.string.senten_suv_cann_change);
				return;
			}
			if(board.getAsInt("SUV_JON_NUM") > 0){
				Util.toastShort(R.string.senten_suv_cann_change);
				return;
			}
			Intent yint = new Intent(this, SuvForm.class);
			SkyDataMap vdat = board.getAsSkyMap("VOTE_DATA");
			if(vdat != null){
				yint.putExtra("VOTE_DATA", vdat.toTransString());
			}
			yint.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(yint, REQ_ACT_VOTE);
        }else if(vid == R.id.butBsPlay){
			// Plays the typed broadcast URL as a preview; an empty field gives a hint toast
			// instead.
			String ust = etHomUrl.getText().toString();
			if(Util.checkSt(ust) == false){
				Util.toastShort(R.string.inputhint_bsurl);
				return;
			}
			SkyDataMap bdata = new SkyDataMap();
			bdata.put("BS_URL", ust);
			bdata.put("TIT", R.string.phase_broadcast_url);
        	BsUtil.getInstance().playBsUrl(bdata, null);
		}
	}
	
	/**
	 * MAX_SEL is the room left under the 12-item cap; 5 images and 2 clips allow 5 more.
	 */
	private void pickPictureFromLocal(){
		Intent gintent = new Intent(this, MultiGallery.class);
		gintent.putExtra("MAX_SEL", 12 - imglist.size() - movlist.size());
		gintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(gintent, REQ_ACT_MULTI_GALLERY);
	}
	
	/**
	 * Marks the pick as an image, shows the wait popup and reconnects; disconnecting first makes
	 * onConnected fire again even when the client was already connected.
	 */
	private void pickPictureFromDriver(){
		googleForWhat = GD_WHAT_PIC;
		if (googleApiClient == null) {
			buildGoogleApiClient();
		}
       Util.pushWaitPopup();
       if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
           googleApiClient.disconnect();
       }
       googleApiClient.connect();
	}
	
	/**
	 * Passes the same remaining room as MAX_SEL to the YouTube search screen.
	 */
	private void searchYoutube(){
		Intent yint = new Intent(this, YoutubeSearch.class);
		yint.putExtra("MAX_SEL", 12 - imglist.size() - movlist.size());
		yint.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(yint, REQ_ACT_YOUTUBE);
	}



	@Override
	public boolean aliveOrDie() {		
		return true;
	}
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		@SuppressWarnings("unused")
		int vid = se.obj.getId();

		if(se.obj instanceof BoardOneMda){
			SkyDataMap data = ((BoardOneMda)se.obj).getData();
			if(se.intValue == R.id.ivImg){
				if(data.isEqual("MDA_KND_CD", "IMG")){
				}else if(data.isEqual("MDA_KND_CD", "MOV")){
					Util.playYoutube(this, data.getAsString("MOV_ID"));
				}
			}else if(se.intValue == R.id.ivButton){
				imglist.remove(data);
				movlist.remove(data);
				setUpMdaView();
			}
		}else if(se.obj instanceof BoardOneLink){
			SkyDataMap data = ((BoardOneLink)se.obj).getData();
			if(se.intValue == R.id.ivButton){
				linklist.remove(data);
				setUpLinkView();
			}
		}
	}
	
	/**
	 * Checks the required text, then builds one saveBrdCnt request. Media that already have
	 * MDA_SEQ go into alv_mda, and every clip and link is also sent, reduced to its stored keys,
	 * in mov_list and lnk_list. New images are only queued in tmpImgList, to be uploaded after the
	 * post is saved and has a BRD_SEQ.
	 */
	private void doneAction() {
		String bus = etHomUrl.getText().toString();
		if(isBs){
			if(Util.checkSt(bus) == false){
				Util.toastShort(R.string.senten_bsurl_not_input);
				return;
			}
		}
		String stcont = etCnt.getText().toString();
		if(Util.checkSt(stcont) == false){
			Util.toastShort(R.string.senten_cont_not_input);
			return;
		}
		

		SkyDataList alvMdas = new SkyDataList();
		tmpImgList.clear();
		for(int i=0; i < imglist.size(); i++){
			SkyDataMap img = imglist.get(i);
			if(img.checkSt("MDA_SEQ")){
				alvMdas.add(img);
			}else{
				tmpImgList.add(img);
			}
			if(chat.getAsInt("CHT_SEQ") > 0){
				img.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			}
		}
		SkyDataList mlist = new SkyDataList();
		for(int i=0; i < movlist.size(); i++){
			SkyDataMap mov = movlist.get(i);
			if(mov.checkSt("MDA_SEQ")){
				alvMdas.add(mov);
			}
			// Only these keys are sent; a YouTube result's title key becomes MDA_TIT.
			SkyDataMap mdat = new SkyDataMap();
			mdat.put("MDA_KND_CD", "MOV");
			mdat.put("BRD_SEQ", mov.get("BRD_SEQ"));
			mdat.put("MDA_SEQ", mov.get("MDA_SEQ"));
			mdat.put("MOV_ID", mov.get("MOV_ID"));
			mdat.put("MDA_TIT", mov.get("title"));
			mdat.put("MOV_KND_CD", mov.get("MOV_KND_CD"));
			if(chat.getAsInt("CHT_SEQ") > 0){
				mdat.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			}
			mlist.add(mdat);
		}
		SkyDataList llist = new SkyDataList();
		for(int i=0; i < linklist.size(); i++){
			SkyDataMap link = linklist.get(i);
			if(link.checkSt("MDA_SEQ")){
				alvMdas.add(link);
			}
			SkyDataMap mdat = new SkyDataMap();
			mdat.put("MDA_KND_CD", "LNK");
			mdat.put("BRD_SEQ", link.get("BRD_SEQ"));
			mdat.put("MDA_SEQ", link.get("MDA_SEQ"));
			mdat.put("MOV_ID", link.get("MOV_ID"));
			mdat.put("MDA_TIT", link.get("MDA_TIT"));
			mdat.put("MOV_KND_CD", link.get("MOV_KND_CD"));
			mdat.put("FIL_NM", link.get("FIL_NM"));
			if(chat.getAsInt("CHT_SEQ") > 0){
				mdat.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			}
			llist.add(mdat);
		}

		// Missing base parameters or no logged-in user (USR_SEQ below 1) closes the screen without
		// saving.
		SkyDataMap param = doc.git().getBaseParam();
		if(param == null || param.getAsInt("USR_SEQ") < 1){
			finish();
			return;
		}
		// board is copied first so the edited text, URL and lists below overwrite any values with
		// the same keys.
		param.putAll(board);
		param.put("CNT", stcont);
		param.put("HOM_URL", bus);
		param.put("alv_mda", alvMdas);
		param.put("mov_list", mlist);
		param.put("lnk_list", llist);
		// Survey settings are lifted from VOTE_DATA to top-level keys, with its option list sent
		// as suv_exm_lst.
		if(board.isEqual("SUV_YN", "Y")){
			SkyDataMap vote = board.getAsSkyMap("VOTE_DATA");
			param.put("SUV_YN", board.getAsString("SUV_YN"));
			param.put("SUV_CNT", vote.getAsString("SUV_CNT"));
			param.put("SUV_TAR_CD", vote.getAsString("SUV_TAR_CD"));
			param.put("SUV_DUP_YN", vote.getAsString("SUV_DUP_YN"));
			param.put("suv_exm_lst", vote.getAsSkyList("SUV_LST"));
		}
		Util.pushWaitPopup();
		if(chat.checkSt("CHT_SEQ")){
			param.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
		}
		SkyWebServiceCaller.webServiceAction(this,  "maniam", "saveBrdCnt", param, false);

	}
	
	@Override
	public void doWebResultCallback(String service, String method, int callResult, SkyDataMap result, SkyDataMap inputParam) {
		if(method.equals("saveBrdCnt")){
			if(callResult == 1){
				changeFlag = 1;
				SkyDataMap brd = result.getAsSkyMap("brd");
				// Points are consumed only for a new post with no BRD_SEQ yet, when pay mode is on
				// and the user has not paid; this check has to run before BRD_SEQ is written
				// below, or a new post would look like an edit.
				if(BoardNew.ispay == true && doc.git().isPayed() == false){
					if(board.checkSt("BRD_SEQ") == false){
						consumePntForPay();
					}
				}
				board.put("BRD_SEQ", brd.getAsString("BRD_SEQ"));
				afterSave();
			}else if(callResult == -15){
				if(result.checkSt("ErrSt")){
					Util.toastShort(result.getAsString("ErrSt"));
				}
				Util.hideWaitPopup();
			}else{
				Util.hideWaitPopup();
				if(result != null && result.checkSt("ErrSt") == true){
					Util.toastShort(result.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(method.equals("boardFileup")){
			if(callResult == 1){
				changeFlag = 1;
				afterSave();
			}else{
				Util.toastShort(R.string.senten_partial_image_noupload);
				Util.hideWaitPopup();
				finish();
			}
		}
	}

	@Override
	public void finish() {
		if(changeFlag == 0){
			setResult(RESULT_CANCELED);
		}else{
			Intent resint = new Intent();
			resint.putExtra("BRD_SEQ", board.getAsString("BRD_SEQ"));
			if(isnew){
				resint.putExtra("MODE", "NEW");
			}else{
				resint.putExtra("MODE", "MODIFY");
			}
			setResult(RESULT_OK, resint);
		}
		super.finish();
	}

	/**
	 * Uploads the head of tmpImgList and removes it from the queue; when the queue is empty it
	 * shows the done toast and finishes. Each image is first re-encoded into a send temp file, and
	 * a missing result or one over 7 * 1048576 bytes (7 MiB) stops the chain with a partial-upload
	 * toast.
	 */
	private void afterSave() {
		if(tmpImgList.size() == 0){
			Util.toastShort(R.string.senten_proccess_done);
			Util.hideWaitPopup();
			finish();
			return;
		}
		SkyDataMap upMda = tmpImgList.get(0);
		// The saved post's BRD_SEQ ties the upload to that post, which is why uploads wait until
		// saveBrdCnt has succeeded.
		upMda.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
		tmpImgList.remove(0);
		

		Log.d(tag, "Upimag : " + upMda.toString());
		File prev = new File(upMda.getAsString("PATH"));
		File sfile = Util.generateImageFileForSendWidth(prev, Util.getSendTmpFile(this));
		if(sfile == null || sfile.length() > 7 * 1048576){
			Util.toastShort(R.string.senten_partial_image_toobig);
			Util.hideWaitPopup();
			finish();
			return;
		}
		// The title is the source file's name, such as a camera capture's random UUID name ending
		// in .jpg.
		upMda.put("MDA_TIT", prev.getName());

		SkyDataMap usave = doc.git().getBaseParam();
		if(usave == null || usave.getAsInt("USR_SEQ") < 1){
			finish();
			return;
		}
		usave.putAll(upMda);
		if(chat.getAsInt("CHT_SEQ") > 0){
			usave.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
		}
		SkyWebServiceCaller.webServiceAction(this, "maniam", "boardFileup", usave, sfile, false);
	}
	
	/**
	 * Path of the photo the camera is writing; set in onClick and consumed in onActivityResult.
	 */
	private File curCamTmpfile = null;
	
	/**
	 * Random UUID names keep captures from overwriting each other in the shared boardtmp folder.
	 */
	public File getRandomCameraFile(Context context) {
		File tmpCameraDir = tmpCameraDir(context);
		return new File(tmpCameraDir, UUID.randomUUID() + ".jpg");
	}
	
	/**
	 * Deletes the plain files in the app-specific boardtmp folder and leaves subfolders; a missing
	 * folder means there is nothing to delete.
	 */
	public void truncateCameraDir(Context context) {
		File dir = new File(context.getExternalFilesDir(null), "boardtmp"); 
		if(dir.exists() == false){
			return;
		}
		File[] lst = dir.listFiles();
		for(int i=0; i < lst.length; i++){
			if(lst[i].isFile()){
				Log.d(tag, "Deleting tmpfile : " + lst[i].getAbsolutePath());
				lst[i].delete();
			}
		}
	}
	
	/**
	 * Creates the boardtmp folder under the app's external files directory when it is first
	 * needed.
	 */
	public File tmpCameraDir(Context context){
		File tmpDir = new File(context.getExternalFilesDir(null), "boardtmp");
		if(!tmpDir.exists()){
			tmpDir.mkdirs();
		}
		return tmpDir;
	}

	@Override
	public void menuDialogCallback(int what, int stringId, Object tagObj) {
		if(what == MENU_WHAT_PIC_KND){
			if(stringId == R.string.menu_pic_gallery){
				pickPictureFromLocal();
			}else if(stringId == R.string.menu_pic_driver){
				pickPictureFromDriver();
			}
		}else if(what == MENU_WHAT_GOOGLE_PICK){
			if(stringId == R.string.menu_google_pick_file){
				googleForWhat = GD_WHAT_LINK_FILE;
				if (googleApiClient == null) {
					buildGoogleApiClient();
				}
				Util.pushWaitPopup();
			       if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
			           googleApiClient.disconnect();
			       }
			       googleApiClient.connect();
			}else if(stringId == R.string.menu_google_pick_folder){
				googleForWhat = GD_WHAT_LINK_FOLDER;
				if (googleApiClient == null) {
					buildGoogleApiClient();
				}
				Util.pushWaitPopup();
			       if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
			           googleApiClient.disconnect();
			       }
			       googleApiClient.connect();
			}else if(stringId == R.string.menu_google_driver){
			       Intent intent = doc.getApplication().getPackageManager().getLaunchIntentForPackage(getResources().getString(R.string.google_driver_app_package));
			       if (intent != null) {
			           getContext().startActivity(intent);
			       } else {
			    	   Util.toastShort(R.string.senten_cann_driver_app);
			       }
			}
		}
	}

}
