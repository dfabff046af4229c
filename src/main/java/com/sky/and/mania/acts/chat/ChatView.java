/*
 * Shows one chat room's details and member list, and turns the user's actions into "maniam"
 * web-service calls. On resume it requests getChatInfoWithMember. The reply is merged into the
 * shared `chat` map and drawn by setUpDataGui. Join, exit, invite, share, alarm and member-rights
 * actions pass through confirm, menu or rights dialogs. Each ends in a web call whose reply
 * returns to doWebResultCallback. That method updates `chat`, the member adapter and the local
 * database. It also sets the activity result, with `chat` in the DATA extra, so the calling screen
 * can update or drop its entry.
 */
package com.sky.and.mania.acts.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

public class ChatView extends CommonActivity implements ConfirmCallback,MenuDialogCallback ,DialogInterface.OnDismissListener{

	/**
	 * Checked by doResume to decide whether to request the chat info from the server.
	 */
	private boolean isLoaded=false;
	
	private View hdrLeft=null,layAlm=null;
	private ImageView butAlramOnOff=null;
	
	private View hdrRight=null; 
	private TextView tvTit=null;
	private ImageView ivImg=null;
	private TextView tvCom=null,tvNick=null,tvJonNum=null;
	private TextView tvDefright=null,tvMyright=null;
	private View layCtrl=null;
	private View butExit=null,butShare=null,butInvite=null;
	private View layMy=null;
	
	private ListView lstMain = null;
	private ChatUsrListAdapter adapter=null;
	
	private View butAskJoin=null;
	
	/**
	 * Tags the header menu so menuDialogCallback can tell its selections apart from other menus.
	 */
	private static final int MENU_WHAT_HDR_DOT = 1223212;
	
	/**
	 * Request codes for child screens; only REQ_ACT_INVITE gets its own handling in
	 * onActivityResult.
	 */
	private static final int REQ_ACT_CHATFORM= 3333;
	private static final int REQ_ACT_INVITE= 45453;

	/**
	 * Whether board features appear in the rights summaries and the rights dialog.
	 */
	public boolean brdacitve=true;
	
	/**
	 * The single state of this chat room. It is filled from the DATA extra, merged with each
	 * server "chat" reply, written to the local database and returned to the caller as DATA.
	 */
	private SkyDataMap chat=new SkyDataMap();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Board features count as active unless the menu configuration explicitly says BRD_YN is
		// "N", so a missing key leaves them on.
		brdacitve= !super.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.chat.Chat").isEqual("BRD_YN", "N");
		
		// Canceled is the default, so paths that finish without setting a result (removeCht, a
		// null base param) report cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
		
		String data =getIntent().getStringExtra("DATA");
		// Without a DATA extra, `chat` stays as it was, and later requests use whatever CHT_SEQ it
		// holds.
		if(data!=null) chat.parseFromTransSt(data);
		
		setUpLayout();
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes later getIntent calls see this intent. The new DATA is merged into the
		// existing `chat`; the layout is not rebuilt and nothing is reloaded here.
		setIntent(intent);
		setResult(Activity.RESULT_CANCELED);
		
		String data =getIntent().getStringExtra("DATA");
		if(data!=null) chat.parseFromTransSt(data);
		
	}

	@Override
	public void onBackPressed() {
		// Back returns the current chat state as RESULT_OK, the same as the header-left button in
		// onClick.
		Intent resultint=new Intent();
		resultint.putExtra("DATA", chat.toTransString());
		setResult(Activity.RESULT_OK,resultint);
		finish();
	}
	
	//============================================================================================
	public void removeCht(SkyDataMap data)
	{
		// Closes this screen only when the deleted chat is the one shown, comparing CHT_SEQ as
		// ints.
		if(chat.getAsInt("CHT_SEQ")==data.getAsInt("CHT_SEQ"))
		{
			Util.toastShort(R.string.senten_deleted);
			finish();
		}
	}

	//============================================================================================
	private void setUpDataGui() {
		
		// Rebuilds every view from `chat`; it runs after each successful getChatInfoWithMember
		// reply.
		Log.d(tag, chat.toString());
		
		if(chat.checkSt("CHT_SEQ"))
		{
			// The image is keyed by CHT_SEQ and requested only when that field is set. Its cache
			// lifetime comes from changCacheSecond for R.string.ChatOTImgUrl.
			ChangImgLoader.getInstance()
						.addToList
						(
								chat.getAsString("CHT_SEQ"),
								ivImg,
								R.string.ChatOTImgUrl,
								this,
								250
						);
		}
		
		tvTit.setText(chat.getAsString("TIT"));
		tvCom.setText(chat.getAsString("COM"));
		// JON_NUM is substituted into the form_jon_num template under the key NUM.
		tvJonNum.setText(Util.getString(R.string.form_jon_num,new SkyDataMap("NUM",chat.getAsString("JON_NUM"))));;
		
		tvNick.setText(Util.getString("#word_opener# : "+chat.getAsString("NICK")));

		// The join button and header menu are hidden first and shown again below only for the
		// matching membership state.
		butAskJoin.setVisibility(View.GONE);
		hdrRight.setVisibility(View.GONE);
		
		String defrig="";
		// Builds the default-rights summary: approval mode, default chat right, then default board
		// right. For example, ATO_JON_YN "Y", DEF_WRI_YN "N" and DEF_BRD_RIG "RO" give
		// "#phase_cht_auto_apr#, #word_chat#(#word_read#), #word_board#(#word_read#)".
		defrig=defrig+(chat.isEqual("ATO_JON_YN", "Y")?"#phase_cht_auto_apr#, ":"#phase_cht_man_apr#, ");
		
		if(chat.isEqual("DEF_WRI_YN", "Y")) defrig+="#word_chat#(#word_read#,#word_write#)";
		else defrig+="#word_chat#(#word_read#)";
		
		
		// The whole else-if chain sits under the brace-less if(brdacitve). A DEF_BRD_RIG value
		// other than NO, RO, RS or RW adds no board part.
		if(brdacitve)
			if(chat.isEqual("DEF_BRD_RIG", "NO")) defrig+=", #word_board#(#word_noright#)";
			else if(chat.isEqual("DEF_BRD_RIG", "RO")) defrig+=", #word_board#(#word_read#)";
			else if(chat.isEqual("DEF_BRD_RIG", "RS")) defrig+=", #word_board#(#word_read#,#word_sat#)";
			else if(chat.isEqual("DEF_BRD_RIG", "RW")) defrig+=", #word_board#(#word_read#,#word_write#)";
			
		
		tvDefright.setText(Util.getString(defrig));
		tvDefright.setTextColor(getResources().getColor(R.color.color_text_weak));
		
		// joined member
		if(chat.isEqual("JON_YN", "Y"))
		{
			
			// Joined members get the header menu, their own rights panel and the alarm switch.
			hdrRight.setVisibility(View.VISIBLE);
			layMy.setVisibility(View.VISIBLE);
			layAlm.setVisibility(View.VISIBLE);
			
			butExit.setVisibility(View.VISIBLE);
			// The user for whom isMe(chat) holds gets no exit button and reaches deletion through
			// the header menu instead. Other members who are not yet approved get no alarm switch.
			if(doc.git().isMe(chat)) 
			{
				butExit.setVisibility(View.GONE);
			}
			else
			{
				if(!chat.isEqual("APR_YN", "Y")) layAlm.setVisibility(View.GONE);
			}
			
			// The alarm setting comes from the local chat row. If no row exists, one is created
			// through touchCht with the alarm on and zero unread.
			SkyDataMap res=DbHelper.getInstance().selectForMap("selectCht_chtseq", chat);
			if(res!=null)
			{
				chat.put("ALM_YN", res.getAsString("ALM_YN"));
			}
			else
			{
				chat.put("ALM_YN", "Y");
				chat.put("UN_RED_NUM", 0);
				DbHelper.getInstance().excuteSql("touchCht", chat);
			}
			
			if(chat.isEqual("ALM_YN", "Y"))
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
			else
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_off);
			
			
			// The rights text is chosen in priority order: manager (BOS_YN), then an approved
			// member's own chat and board rights, then the pending-request notice.
			if(chat.isEqual("BOS_YN", "Y"))
			{
				String myright="#word_mnt# #word_right#";
				tvMyright.setText(Util.getString(myright));
				tvMyright.setTextColor(getResources().getColor(R.color.color_context));
			}
			else if(chat.isEqual("APR_YN", "Y"))
			{
				
				String myright="";
				
				if(chat.isEqual("WRI_RIG_YN", "Y"))
					myright="#word_chat#(#word_read#,#word_write#)";
				else
					myright="#word_chat#(#word_read#)";

				
				if(brdacitve)
					if(chat.isEqual("BRD_RIG_FLG", "NO")) myright+=", #word_board#(#word_noright#)";
					else if(chat.isEqual("BRD_RIG_FLG", "RO")) myright+=", #word_board#(#word_read#)";
					else if(chat.isEqual("BRD_RIG_FLG", "RS")) myright+=", #word_board#(#word_read#,#word_sat#)";
					else if(chat.isEqual("BRD_RIG_FLG", "RW")) myright+=", #word_board#(#word_read#,#word_write#)";
				
				
				tvMyright.setText(Util.getString(myright));
				tvMyright.setTextColor(getResources().getColor(R.color.color_text_mid));
			}
			else 
			{
				tvMyright.setText(Util.getString(R.string.phase_cht_asking_join));
				tvMyright.setTextColor(getResources().getColor(R.color.color_context));
			}
			
		}
		else
		{
			// Non-members see only the join button.
			layMy.setVisibility(View.GONE);
			layAlm.setVisibility(View.GONE);
			hdrRight.setVisibility(View.GONE);
			
			butAskJoin.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//============================================================================================
	private void setUpLayout() {
	
		// Binds the views and listeners. It runs once, from onCreate, before any server data has
		// arrived.
		setContentView(R.layout.act_chatview);
		
		hdrLeft = findViewById(R.id.hdrLeft);
		layAlm=findViewById(R.id.layAlm);
		butAlramOnOff =(ImageView)findViewById(R.id.butAlramOnOff);
		
		hdrRight = findViewById(R.id.hdrRight);
		
		tvTit=(TextView)findViewById(R.id.tvTit);
		tvCom =(TextView)findViewById(R.id.tvCom);
		ivImg=(ImageView)findViewById(R.id.ivImg);
		
		tvNick =(TextView)findViewById(R.id.tvNick);
		tvJonNum =(TextView)findViewById(R.id.tvJonNum);
		
		layMy=findViewById(R.id.layMy);
		tvDefright=(TextView)findViewById(R.id.tvDefright);
		tvMyright =(TextView)findViewById(R.id.tvMyright);
		
		lstMain = (ListView)findViewById(R.id.lstMain);
		// The adapter's two flags are taken from the intent-supplied `chat` at this moment. Later
		// server changes to BOS_YN do not reach the adapter.
		adapter = new ChatUsrListAdapter(this,doc.git().isMe(chat),chat.isEqual("BOS_YN", "Y"));
		lstMain.setAdapter(adapter);
		// Button and row events from the list come back through OnSkyEvent, with lstMain as the
		// event source.
		adapter.setOnSkyListener(this);
		
		butAskJoin =findViewById(R.id.butAskJoin);
		
		layCtrl=findViewById(R.id.layCtrl);
		
		butExit =findViewById(R.id.butExit);
		butShare =findViewById(R.id.butShare);
		butInvite =findViewById(R.id.butInvite);
		
		hdrLeft.setOnClickListener(this);
		butAlramOnOff.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		butExit.setOnClickListener(this);
		butShare.setOnClickListener(this);
		butInvite.setOnClickListener(this);
		butAskJoin.setOnClickListener(this);
		
		// The control bar is hidden here, and nothing else in this class shows it.
		layCtrl.setVisibility(View.GONE);
	}

	//============================================================================================
	@Override
	public void doResume() {

		if( ! isLoaded) 
		{
			// Sends the server request; the reply is drawn in the getChatInfoWithMember branch of
			// doWebResultCallback.
			loadFromServer();
			isLoaded=false;
		}
		
	}

	//============================================================================================
	private void loadFromServer() {

		// Every request in this class starts from getBaseParam. When that returns null, the screen
		// closes instead of calling the server.
		SkyDataMap params =doc.git().getBaseParam();
		
		if(params==null)
		{
			finish();
			return;
		}
		
		params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
		
		SkyWebServiceCaller.webServiceAction(this,"maniam", "getChatInfoWithMember", params, false);
		
	}

	@Override
	public boolean aliveOrDie() {
		// Returns true for the base class's aliveOrDie check.
		return true;
	}

	//============================================================================================
	@Override
	public void onClick(View v) { 
		
		
		int id=v.getId();
		// Header-left leaves the same way as onBackPressed, returning `chat` with RESULT_OK.
		if(id==R.id.hdrLeft){
			
			Intent resultint=new Intent();
		 	resultint.putExtra("DATA", chat.toTransString());
		 	setResult(Activity.RESULT_OK,resultint);
			finish();
			
		}
		else if(id==R.id.butShare)
		{
			outShareChat();
		}
		else if(id==R.id.butInvite)
		{
			inviteChat();
		}
		else if(id==R.id.butExit)
		{
			exitChat();
		}
		else if(id==R.id.hdrRight)
		{
			// Only members get the header menu. The user for whom isMe(chat) holds gets modify and
			// delete; everyone else gets quit. The choice arrives in menuDialogCallback under
			// MENU_WHAT_HDR_DOT.
			if(chat.isEqual("JON_YN", "Y"))
			{
				SkyDataList dat = new SkyDataList();
				dat.add(MenuDialog.makeMenuItem(this,R.string.menu_cht_outshare));
				dat.add(MenuDialog.makeMenuItem(this,R.string.menu_cht_inv));
				if(doc.git().isMe(chat))
				{
					dat.add(MenuDialog.makeMenuItem(this,R.string.menu_cht_modify));
					dat.add(MenuDialog.makeMenuItem(this,R.string.menu_cht_delete));
				}
				else
				{
					dat.add(MenuDialog.makeMenuItem(this,R.string.menu_cht_quit));
				}
				new MenuDialog(this, MENU_WHAT_HDR_DOT, dat,null);
			}
		}
		else if(id==R.id.butAskJoin)
		{
			// `chat` serves as the substitution map for the confirm text. Confirmation is handled
			// in confirmDialogResult under CONFIRM_WHAT_JOIN_CHAT.
			ConfirmDialog.pushConfirm(
					this,
					CONFIRM_WHAT_JOIN_CHAT,
					Util.getString(R.string.form_wnat_join,chat), 
					Util.getString(R.string.word_ok), 
					Util.getString(R.string.word_cancel),
					null
			);
		} 
		else if(id==R.id.butAlramOnOff)
		{
			// The alarm toggles in the UI at once, then goes to the server and the local database.
			// doWebResultCallback has no branch for setChatAlm, so the server's reply is not acted
			// on.
			if(chat.isEqual("ALM_YN", "Y"))
			{
				chat.put("ALM_YN", "N");
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_off);
			}
			else
			{
				chat.put("ALM_YN", "Y");
				butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
			}
			
			SkyDataMap params =doc.git().getBaseParam();
			if(params==null)
			{
				finish();
				return;
			}
			params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			params.put("ALM_YN", chat.getAsString("ALM_YN"));
			
			SkyWebServiceCaller.webServiceAction(this,"maniam", "setChatAlm", params, false);
			
			DbHelper.getInstance().excuteSql("setChatAlm", chat);
			
		}

	}

	//============================================================================================
	private void exitChat() {
		// Approval is handled in confirmDialogResult as CONFIRM_WHAT_QUIT_ME, which sends
		// quitChatMe.
		ConfirmDialog.pushConfirm(
				this,
				CONFIRM_WHAT_QUIT_ME,
				Util.getString(R.string.form_wnat_exit,chat), 
				Util.getString(R.string.word_ok), 
				Util.getString(R.string.word_cancel),
				null
		);
	}

	//============================================================================================
	private void inviteChat() {
		// The invite screen gets the chat, and its selected members come back through
		// onActivityResult as REQ_ACT_INVITE.
		Intent i=new Intent(this,ChatInvite.class);
		i.putExtra("DATA", chat.toTransString());
		startActivityForResult(i, REQ_ACT_INVITE);
	}

	//============================================================================================
	private void outShareChat() {
		// Shares plain text made of the share page address plus the Base64 form of
		// "MNA_CD=…&CHT_SEQ=…" as the pmrt value. The chat title is used as the subject and as the
		// chooser heading.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		String title=Util.getString(R.string.mania)+" : "+chat.getAsString("TIT");
		String url = doc.git().getHttpHost()+"/etcs/sharecht.sky?pmrt=";
		String params="MNA_CD="+chat.getAsString("MNA_CD")+"&CHT_SEQ="+chat.getAsString("CHT_SEQ");
		
		if(url.startsWith("https://")) 
		{
			url=url.replaceAll("https://", "http://");
		}
		
		params=Util.base64Encode(params);
		intent.putExtra(Intent.EXTRA_TEXT, url+params);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.setType("text/plain");
		
		startActivity(Intent.createChooser(intent, chat.getAsString("TIT")));
		
	}
	
	//============================================================================================
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{

		// Only a successful invite result is handled here; all results still reach the superclass
		// below.
		if(requestCode==REQ_ACT_INVITE&&resultCode==Activity.RESULT_OK)
		{

			String reuslts =data.getStringExtra("RESULT");
			SkyDataList chatmen=new SkyDataList();
			chatmen.parseFromTransSt(reuslts);
			// An empty selection only shows a toast and sends nothing.
			if(chatmen.size()==0) 
			{
				Util.toastShort(R.string.senten_no_selected_member);
				return;
			}
			
			SkyDataMap params =doc.git().getBaseParam();
			if(params==null)
			{
				finish();
				return;
			}
			params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
			params.put("targets", chatmen);
			params.put("CHK_DAT", doc.git().getChkDat());
			// CNT carries the chat title wrapped in double quotes, along with the target list and
			// CHK_DAT.
			params.put("CNT", "\""+chat.getAsString("TIT")+"\"");
			
			SkyWebServiceCaller.webServiceAction(this,"maniam", "inviteCht", params, true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//==========================================================================================
	private static final int CONFIRM_WHAT_JOIN_CHAT=212333;
	private static final int CONFIRM_WHAT_QUIT_USR=212334;
	private static final int CONFIRM_WHAT_QUIT_ME=212335;
	private static final int CONFIRM_WHAT_DEL_CHAT=212336;
	
	@Override
	public void OnSkyEvent(SkyEvent event) {

		// For list events, extraValue holds the member row's map and objValue holds the clicked
		// view.
		if(event.obj.getId()==R.id.lstMain)
		{
			
			SkyDataMap data=(SkyDataMap)event.extraValue;	
			
			
			int id=((View)event.objValue).getId();
			if(id==R.id.butAction)
			{
				// Only managers may act on members. An approved member opens the rights dialog; a
				// pending member is approved directly through joinChatAppr.
				if(!chat.isEqual("BOS_YN", "Y"))
				{
					Util.toastShort(R.string.senten_no_right);
					return;
				}
				if(data.isEqual("APR_YN","Y"))
				{
					
					// Tells the rights dialog whether board rights apply.
					data.put("BRD_YN",brdacitve?"Y":"N");
					
					// The edited rights are read back in onDismiss once the dialog closes.
					new ChatRigDialog(this,data,doc.git().isMe(chat)).setOnDismissListener(this);
					
				}
				else
				{
					SkyDataMap params =doc.git().getBaseParam();
					if(params==null)
					{
						finish();
						return;
					}
					params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
					params.put("TAR_SEQ", data.getAsString("USR_SEQ"));
					
					SkyWebServiceCaller.webServiceAction(this,"maniam", "joinChatAppr", params, true);
				}
			 	
			}
			else if(id==R.id.butRemove)
			{
				
				// The member map is passed as the confirm extra and returns as obj in
				// confirmDialogResult.
				if(!chat.isEqual("BOS_YN", "Y"))
				{
					Util.toastShort(R.string.senten_no_right);
					return;
				}
				
				ConfirmDialog.pushConfirm(
						this,
						CONFIRM_WHAT_QUIT_USR,
						Util.getString(R.string.form_wnat_exit_member,data), 
						Util.getString(R.string.word_ok), 
						Util.getString(R.string.word_cancel),
						data
				);
			} 
			
			else if(id==R.id.layRow)
			{
				// Tapping one's own row does nothing; other rows open that member's profile.
				if(doc.git().isMe(data)) return;
				Intent intent=new Intent(this,OneMemberView.class);
				intent.putExtra("TAR_SEQ", data.getAsString("USR_SEQ"));
				intent.addFlags
				(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
						|Intent.FLAG_ACTIVITY_SINGLE_TOP
						|Intent.FLAG_ACTIVITY_NEW_TASK
				);
				startActivity(intent);
			}
			
		}
		
	}

	//============================================================================================
	@Override
	public void doWebResultCallback(
			String service,
			String action,
			int result, 
			SkyDataMap re, 
			SkyDataMap p
	) {
		
		// Across the branches, result 1 means success. Where handled, -1 shows the server's ErrSt,
		// and any other value shows ErrSt when present, else a generic network error.
		if(action.equals("getChatInfoWithMember"))
		{

			if(result==1)
			{
				// Server fields overwrite the same keys in `chat` before redrawing. The member
				// list is loaded only for joined users.
				chat.putAll(re.getAsSkyMap("chat"));
				setUpDataGui();
				if(chat.isEqual("JON_YN", "Y"))
				{
					SkyDataList dat=re.getAsSkyList("memlist");
					adapter.setList(dat);
				}
				
			}
			else 
			{
				if(re!=null&&re.checkSt("ErrSt")) Util.toastShort(re.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
		}
		else if(action.equals("joinChatAsk"))
		{
			if(result==1)
			{
				// After a join request, the local row is reset to zero unread, no new board posts
				// and alarm on. If the server already approved the join, the screen returns
				// RES_CHAT_IN with the server's chat. Otherwise it reloads to show the pending
				// state.
				SkyDataMap dat=re.getAsSkyMap("chat");
								
				chat.put("UN_RED_NUM", 0);
				chat.put("NEW_BRD_YN", "N");
				chat.put("ALM_YN", "Y");
				
				DbHelper.getInstance().excuteSql("touchCht", chat);
				if(dat.isEqual("APR_YN", "Y"))
				{
					Util.toastLong(R.string.senten_proccess_done);
					
					Intent intent =new Intent();
					intent.putExtra("DATA", dat.toTransString());
					setResult(RES_CHAT_IN,intent);
					finish();
				} 
				else 
				{
					Util.toastLong(R.string.senten_proccess_done);
					loadFromServer();
					Chat.needRefresh=true;
				}
				
			}
			else if(result==-1) 
			{
				// A -1 reply is followed by a reload so the screen matches the server again.
				Util.toastShort(re.getAsString("ErrSt"));
				loadFromServer();
			}
			else
			{	
				if(re!=null&&re.checkSt("ErrSt")) Util.toastShort(re.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
		}
		else if(action.equals("joinChatAppr")
				
				||action.equals("minusChatWrite")
				||action.equals("plusChatWrite")
				||action.equals("setChatUserRig"))
		{
			// Each member change replaces that member's row with the server's "mem", merges any
			// returned chat fields and marks the result OK. Chat.needRefresh is also set.
			if(result==1)
			{
				
				Intent intent =new Intent();
				intent.putExtra("DATA", chat.toTransString());
				setResult(Activity.RESULT_OK,intent);
				
				SkyDataMap dat=re.getAsSkyMap("mem");
				
				adapter.replaceOne(dat);
				SkyDataMap uic=re.getAsSkyMap("chat");
				
				if(uic!=null) chat.putAll(uic);
				
				Chat.needRefresh=true;
			}
			else if(result==-1) 
			{
				Util.toastShort(re.getAsString("ErrSt"));
			}
			else
			{	
				if(re!=null&&re.checkSt("ErrSt")) Util.toastShort(re.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
					
		}
		else if(action.equals("quitChatUsr"))
		{
			if(result==1)
			{
				
				SkyDataMap uic=re.getAsSkyMap("chat");
				
				// `p` holds the request parameters. Copying TAR_SEQ into USR_SEQ gives it the key
				// that member rows use before deleteOne is called.
				p.copyField("TAR_SEQ", "USR_SEQ");
				adapter.deleteOne(p);
				
				chat.putAll(uic);
				// Here the member count is shown wrapped in parentheses.
				tvJonNum.setText("("+Util.getString(R.string.form_jon_num,new SkyDataMap("NUM",chat.getAsString("JON_NUM")))+")");;
				
				Util.toastShort(R.string.senten_proccess_done);
				
				Intent intent =new Intent();
				intent.putExtra("DATA", chat.toTransString());
				setResult(Activity.RESULT_OK,intent);
				Chat.needRefresh=true;
			}
			else if(result==-1) 
			{
				Util.toastShort(re.getAsString("ErrSt"));
			}
			else
			{	
				if(re!=null&&re.checkSt("ErrSt")) Util.toastShort(re.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
					
		}
		else if(action.equals("quitChatMe"))
		{
			if(result==1)
			{
				Util.toastShort(R.string.senten_proccess_done);
				
				// The local row is deleted first, and the caller is then told with DELETE_CHAT.
				DbHelper.getInstance().excuteSql("deleteCht", chat);
				
				Intent intent =new Intent();
				intent.putExtra("DATA", chat.toTransString());
				setResult(DELETE_CHAT);
				
				Chat.needRefresh=true;
				finish();
			}
			else if(result==-1) 
			{
				Util.toastShort(re.getAsString("ErrSt"));
			}
			else
			{	
				if(re!=null&&re.checkSt("ErrSt")) Util.toastShort(re.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
			
		}
		else if(action.equals("delChat"))
		{
			if(result==1)
			{
				Util.toastShort(R.string.senten_deleted);
				
				// Same cleanup as quitChatMe: drop the local row, flag the chat list for refresh,
				// then return DELETE_CHAT.
				DbHelper.getInstance().excuteSql("deleteCht", chat);
				Chat.needRefresh=true;
				
				setResult(DELETE_CHAT);
				finish();
			}
			else if(result==-1) 
			{
				Util.toastShort(re.getAsString("ErrSt"));
			}
			else
			{	
				if(re!=null&&re.checkSt("ErrSt")) Util.toastShort(re.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
					
		}
		else if(action.equals("inviteCht"))
		{
			if(result==1)
			{
				String tlkcdat=re.getAsString("CHK_DAT");
				// The invite sends talk messages. The server returns them with a CHK_DAT, and
				// PushProcessor stores them in the local database.
				PushProcessor.git().processTlkDataToDb(tlkcdat, re.getAsSkyList("tlklist"),re.getAsSkyList("tlkcntlist"));
				Chat.needRefresh=true;
				Util.toastShort(R.string.senten_invite_talk_sent);
			}
			else if(result==-1) 
			{
				Util.toastShort(re.getAsString("ErrSt"));
			}
			else
			{	
				if(re!=null&&re.checkSt("ErrSt")) Util.toastShort(re.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
					
		}
		
		
		
	
	}

	//============================================================================================
	@Override
	public void confirmDialogResult(boolean isSuccess, int callbackWhat,Object obj) {
		
		// Declined dialogs do nothing. obj is non-null only for CONFIRM_WHAT_QUIT_USR, whose
		// confirm in OnSkyEvent passes the member map.
		if(isSuccess)
		{
			SkyDataMap member=null;
			if(obj!=null) member=(SkyDataMap)obj;
			
			if(callbackWhat==CONFIRM_WHAT_QUIT_USR)// 추방
			{
				SkyDataMap params =doc.git().getBaseParam();
				if(params==null)
				{
					finish();
					return;
				}
				params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				params.put("TAR_SEQ", member.getAsString("USR_SEQ"));
				
				SkyWebServiceCaller.webServiceAction(this,"maniam", "quitChatUsr", params, true);
			}
			else if(callbackWhat==CONFIRM_WHAT_QUIT_ME)
			{
				SkyDataMap params =doc.git().getBaseParam();
				if(params==null)
				{
					finish();
					return;
				}
				params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				
				// The leave request carries only the chat seq; the server identifies the leaving
				// user from the base parameters.
				SkyWebServiceCaller.webServiceAction(this,"maniam", "quitChatMe", params, false);
			}
			else if(callbackWhat==CONFIRM_WHAT_DEL_CHAT)
			{
				SkyDataMap params =doc.git().getBaseParam();
				if(params==null)
				{
					finish();
					return;
				}
				params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				
				SkyWebServiceCaller.webServiceAction(this,"maniam", "delChat", params, false);
			}
			else if(callbackWhat==CONFIRM_WHAT_JOIN_CHAT)
			{
				SkyDataMap params =doc.git().getBaseParam();
				if(params==null)
				{
					finish();
					return;
				}
				params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				
				SkyWebServiceCaller.webServiceAction(this,"maniam", "joinChatAsk", params, false);
			}
			
		}
		
		
	}
	//=================================================================================================
	@Override
	public void doPause() 
	{
		
	}
	
	//=================================================================================================
	protected boolean isCanBeforeLogin() {
		// Allows this screen to open before login.
		return true;
	}	
	//=================================================================================================
	public static final int DELETE_CHAT=409992384;
	public static final int MODIFIED_CHAT=409992385;
	public static final int RES_CHAT_IN=344594;
	

	@Override
	public int changCacheSecond(int resourseId) {
		// Chat images are cached for hourAliveImgSeconds; other resources use the base class's
		// lifetime.
		if(resourseId==R.string.ChatOTImgUrl)
			return getResources().getInteger(R.integer.hourAliveImgSeconds);
		return super.changCacheSecond(resourseId);
	}

	//============================================================================================
	@Override
	public void menuDialogCallback(int what, int selectStrRes, Object extra) {
		// Menu items are matched by their string resource id, the same id used to build them in
		// onClick.
		if(what==MENU_WHAT_HDR_DOT)
		{
			if(selectStrRes==R.string.menu_cht_modify)
			{
				// Opens the edit form with the current chat. REQ_ACT_CHATFORM results get no
				// handling of their own in onActivityResult.
				Intent intent=new Intent(this,ChatForm.class);
				intent.addFlags
				(
						Intent.FLAG_ACTIVITY_SINGLE_TOP
						|Intent.FLAG_ACTIVITY_CLEAR_TOP
				);
				intent.putExtra("DATA", chat.toTransString());
				startActivityForResult(intent, REQ_ACT_CHATFORM);
			} 
			else if(selectStrRes==R.string.menu_cht_quit)
			{
				exitChat();
			}
			else if(selectStrRes==R.string.menu_cht_delete)
			{
				ConfirmDialog.pushConfirm(
						this,
						CONFIRM_WHAT_DEL_CHAT,
						Util.getString(R.string.form_wnat_del_chat,chat), 
						Util.getString(R.string.word_ok), 
						Util.getString(R.string.word_cancel),
						null
				);
			}
			else if(selectStrRes==R.string.menu_cht_outshare)
			{
				outShareChat();
			}
			
			else if(selectStrRes==R.string.menu_cht_inv)
			{
				inviteChat();
			}
		}
	}
	
	//=============================================================================================
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		// Only the rights dialog is handled. When it returns RESULT "OK", the edited BOS_YN,
		// WRI_RIG_YN and BRD_RIG_FLG go to setChatUserRig, and the reply updates the member row in
		// doWebResultCallback.
		if(dialog instanceof ChatRigDialog)
		{
			
			SkyDataMap data=((ChatRigDialog)dialog).getResponse();
			
			if(data.isEqual("RESULT","OK"))
			{
				SkyDataMap params =doc.git().getBaseParam();
				if(params==null)
				{
					finish();
					return;
				}
				params.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
				params.put("TAR_SEQ", data.getAsString("USR_SEQ"));
				params.put("BOS_YN", data.getAsString("BOS_YN"));
				params.put("WRI_RIG_YN", data.getAsString("WRI_RIG_YN"));
				params.put("BRD_RIG_FLG", data.getAsString("BRD_RIG_FLG"));
				
				SkyWebServiceCaller.webServiceAction(this,"maniam", "setChatUserRig", params, true);
				
			}
		}
		
	}
	
}
