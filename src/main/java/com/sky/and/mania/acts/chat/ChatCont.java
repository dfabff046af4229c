/*
 * Shows one chat room as a ViewPager of tabs listed by the Chat menu's SODR. These are a dialog
 * page, plus board pages of kind CHTN and CHTB. startRoom reads the room from the intent and
 * builds the tabs at once when the room already has a TIT; it always asks the server for
 * getChatInfoWithMember. The reply is merged into chat and then either builds the missing tabs or,
 * for a user who is not a joined and approved member, opens ChatView instead. tabKinds, tabs and
 * tbuts are parallel arrays with one slot per page; all are null before setUpPages and after
 * clearPages, and most methods return early in that state.
 */
package com.sky.and.mania.acts.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.board.BoardForm;
import com.sky.and.mania.acts.board.BoardNew;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

import java.util.ArrayList;

/**
 * 채팅방. 대화(pageChatDlg), 게시판(pageChatBoard CHTN), 공지(pageChatBoard CHTB) 탭을 가진다.
 * 탭 구성은 Chat 메뉴의 SODR (CHAT_탭이름&BRD_탭이름_목록형태&NOTI_탭이름_목록형태)
 * extra : DATA (채팅방) 또는 POP_DATA (알림, CHT_SEQ)
 */
public class ChatCont extends CommonActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so the value set by the last room opened is shared by every instance. doResume reads
	 * it to decide whether checkMyPayInfo runs.
	 */
	public static boolean ispay = false;

	/**
	 * Answer code for BoardForm; a RESULT_OK reply reloads the tab that is on screen.
	 */
	private static final int REQ_ACT_BRD_FORM = 45464;

	private TextView hdrTitle = null;
	private LinearLayout layTabs = null;
	private ViewPager mPager = null;
	private View flbutNew = null;

	/**
	 * Replaced whole by startRoom, then grown by putAll from the server reply and from ChatView
	 * results. Keys missing from a later map therefore keep their old value.
	 */
	private SkyDataMap chat = new SkyDataMap();
	/**
	 * Set only when the Chat menu entry exists; when it is false, setUpPages skips BRD entries.
	 */
	private boolean brdactive = true;

	private String[] tabKinds = null;		// CHAT / BRD / NOTI
	private ToggleButton[] tbuts = null;
	private PageFragmentInterface[] tabs = null;
	/**
	 * Kept separately so push calls, back handling and leftover activity results can reach the
	 * dialog page; it is null when SODR has no CHAT entry.
	 */
	private pageChatDlg dlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without appinfo, ispay keeps whatever value an earlier room left in it.
		SkyDataMap appinfo = Util.getDocDatAsMap("appinfo");
		if(appinfo != null) {
			ispay = appinfo.isEqual("PAY_YN", "Y");
			if(ispay) {
				String arg = appinfo.getAsString("PAY_TARGET");
				if(arg == null) ispay = false;
				if(arg != null && arg.indexOf("cht") <= 0) ispay = false;
			}
		}

		setLayout();
		startRoom(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent for the room already open leaves the room and its pages untouched. For
		// example, with room 7 open, a push for 7 returns here, while a push for 9 rebuilds
		// through startRoom.
		SkyDataMap cur = chat;
		setIntent(intent);
		SkyDataMap nc = readChat(intent);
		if(nc.isEqual("CHT_SEQ", cur.getAsString("CHT_SEQ")))
			return;
		startRoom(intent);
	}

	private void setLayout() {
		setContentView(R.layout.act_chat_cont);
		findViewById(R.id.hdrLeft).setOnClickListener(this);
		findViewById(R.id.hdrRight).setOnClickListener(this);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		layTabs = (LinearLayout) findViewById(R.id.layTabs);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);
		flbutNew = findViewById(R.id.flbutNew);
		flbutNew.setOnClickListener(this);
		flbutNew.setVisibility(View.GONE);
	}

	/**
	 * DATA carries a whole room, while POP_DATA keeps only CHT_SEQ, so that room has no TIT until
	 * the server answers. With neither extra, the map is empty. Text that does not follow the
	 * trans grammar throws IllegalArgumentException.
	 */
	private SkyDataMap readChat(Intent it) {
		SkyDataMap cht = new SkyDataMap();
		String data = it.getStringExtra("DATA");
		if(data != null) {
			cht.parseFromTransSt(data);
		} else {
			String pop = it.getStringExtra("POP_DATA");
			if(pop != null) {
				SkyDataMap pm = new SkyDataMap();
				pm.parseFromTransSt(pop);
				cht.put("CHT_SEQ", pm.getAsString("CHT_SEQ"));
			}
		}
		return cht;
	}

	private void startRoom(Intent it) {
		// Old pages go first so that a room switch never shows the previous room's tabs. A room
		// without CHT_SEQ closes the screen.
		clearPages();
		chat = readChat(it);
		if(!chat.checkSt("CHT_SEQ")) {
			finish();
			return;
		}
		hdrTitle.setText(chat.getAsString("TIT"));
		// 목록에서 온 방정보로는 바로 탭을 만들고, 알림으로 왔으면 방정보를 받은 뒤 만든다.
		if(chat.checkSt("TIT"))
			setUpPages();
		loadChatInfo();
	}

	private void loadChatInfo() {
		SkyDataMap param = doc.git().getBaseParam();
		param.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
		// The last argument is true only when no tabs exist yet, meaning the room came without
		// TIT.
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChatInfoWithMember", param, tabs == null);
	}

	private void setUpPages() {
		SkyDataMap mnu = getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.chat.Chat");
		String sodr = null;
		if(mnu != null) {
			sodr = mnu.getAsString("SODR");
			brdactive = !mnu.isEqual("BRD_YN", "N");
		}
		if(!Util.checkSt(sodr))
			sodr = "CHAT_#phase_cht_dialog#&BRD_#phase_cht_dlg#_NOR&NOTI_#phase_cht_noti#_NOR";
		// Entries are split on & and each one on _ into kind, title and list type, after
		// Util.getString has been applied to the whole SODR text.
		String[] sodrs = Util.getString(sodr).split("&");

		ArrayList<String> kinds = new ArrayList<String>();
		ArrayList<String> tits = new ArrayList<String>();
		ArrayList<PageFragmentInterface> pages = new ArrayList<PageFragmentInterface>();
		for(int i = 0; i < sodrs.length; i++) {
			// For example, BRD_Board_LST gives kind BRD, title Board and type LST, while a bare
			// NOTI gives title "" and type NOR. Unknown kinds hit continue before the adds, so the
			// three lists stay aligned.
			String[] parts = sodrs[i].split("_");
			String lknd = parts.length > 2 ? parts[2] : "NOR";
			String tit = parts.length > 1 ? parts[1] : "";
			if("CHAT".equals(parts[0])) {
				dlg = new pageChatDlg(this);
				pages.add(dlg);
			} else if("BRD".equals(parts[0])) {
				if(!brdactive) continue;
				pages.add(new pageChatBoard(this, "CHTN", lknd));
			} else if("NOTI".equals(parts[0])) {
				pages.add(new pageChatBoard(this, "CHTB", lknd));
			} else {
				continue;
			}
			kinds.add(parts[0]);
			tits.add(tit);
		}

		// Index i now means the same tab in tabKinds, tabs and tbuts.
		tabKinds = kinds.toArray(new String[kinds.size()]);
		tabs = pages.toArray(new PageFragmentInterface[pages.size()]);
		tbuts = new ToggleButton[tabs.length];
		layTabs.removeAllViews();
		for(int i = 0; i < tabs.length; i++) {
			// Only the first button starts on, matching setCurrentItem(0). Weight 1 with zero
			// width gives each button an equal share of the row.
			ToggleButton b = new ToggleButton(this, tits.get(i), 14, (i == 0));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = 1f;
			b.setLayoutParams(params);
			b.setOnClickListener(this);
			layTabs.addView(b);
			tbuts[i] = b;
		}
		// A room with a single tab hides the tab row.
		if(tabs.length < 2)
			layTabs.setVisibility(View.GONE);
		else
			layTabs.setVisibility(View.VISIBLE);

		mPager.setAdapter(new pageAdtChatCont(this));
		mPager.setCurrentItem(0, false);
		setWriteButton();
		loadChtBrdStatus();
	}

	private void clearPages() {
		if(tabs == null)
			return;
		// The adapter is removed before the arrays go null, since the pager takes its count from
		// getPageCount.
		mPager.setAdapter(null);
		tabs = null;
		tbuts = null;
		tabKinds = null;
		dlg = null;
		layTabs.removeAllViews();
		flbutNew.setVisibility(View.GONE);
	}

	public SkyDataMap getChatInfo() {
		return chat;
	}

	public int getPageCount() { return tabs == null ? 0 : tabs.length; }
	public View getFragmentView(int idx) { return tabs[idx].getFragmentView(); }
	/**
	 * Guarded because the pager may release a page after clearPages has already nulled tabs.
	 */
	public void destroyFragmentView(int idx) { if(tabs != null && idx < tabs.length) tabs[idx].destroyFragmentView(); }

	/* PushProcessor 에서 부른다 */
	public void newChatDlgArrived(SkyDataMap data) {
		// Messages are dropped when there is no CHAT page. The chat tab gets an N badge only while
		// another tab is on screen.
		if(dlg == null)
			return;
		dlg.newChatDlgArrived(data);
		int idx = getKindIdx("CHAT");
		if(idx >= 0 && idx != mPager.getCurrentItem())
			tbuts[idx].setBadge("N");
	}

	public void removeChtCnt(SkyDataMap data) {
		if(dlg == null)
			return;
		dlg.removeChtCnt(data);
	}

	/* PushProcessor 에서 부른다 : 방이 지워졌거나 방에서 내보내졌다 */
	public void removeCht(SkyDataMap data) {
		// Compared as ints, so a missing CHT_SEQ reads as -1. Only the open room reacts: it sets
		// Chat.needRefresh and closes.
		if(chat.getAsInt("CHT_SEQ") != data.getAsInt("CHT_SEQ"))
			return;
		Util.toastShort(R.string.senten_deleted);
		Chat.needRefresh = true;
		finish();
	}

	/**
	 * 게시판/공지의 새글 표시 (로컬 DB 의 NEW_BRD_YN / NEW_NOT_YN)
	 */
	public void loadChtBrdStatus() {
		if(tabs == null)
			return;
		// The chat map is the query parameter for selectCht_chtseq; when no local row is found,
		// the badges stay as they are.
		SkyDataMap sts = DbHelper.getInstance().selectForMap("selectCht_chtseq", chat);
		if(sts == null)
			return;
		for(int i = 0; i < tabs.length; i++) {
			boolean isnew = false;
			if("BRD".equals(tabKinds[i]))
				isnew = sts.isEqual("NEW_BRD_YN", "Y");
			else if("NOTI".equals(tabKinds[i]))
				isnew = sts.isEqual("NEW_NOT_YN", "Y");
			else
				continue;
			// A tab without new posts loses its badge. The tab on screen is reloaded instead of
			// badged, and any other tab gets N.
			if(!isnew)
				tbuts[i].setBadge(null);
			else if(i == mPager.getCurrentItem()) {
				// 보고 있는 게시판이면 다시 읽는다.
				tabs[i].invalidate();
				tabs[i].viewSelected();
			} else
				tbuts[i].setBadge("N");
		}
	}

	private int getKindIdx(String kind) {
		if(tabKinds == null)
			return -1;
		for(int i = 0; i < tabKinds.length; i++)
			if(kind.equals(tabKinds[i]))
				return i;
		return -1;
	}

	// 게시판 : 방장 또는 RW 권한, 공지 : 방장만 글쓰기
	private void setWriteButton() {
		if(tabs == null) {
			flbutNew.setVisibility(View.GONE);
			return;
		}
		// CHAT or any other kind leaves canWrite false, which hides the button.
		String kind = tabKinds[mPager.getCurrentItem()];
		boolean canWrite = false;
		if("BRD".equals(kind))
			canWrite = chat.isEqual("BOS_YN", "Y") || chat.isEqual("BRD_RIG_FLG", "RW");
		else if("NOTI".equals(kind))
			canWrite = chat.isEqual("BOS_YN", "Y");
		flbutNew.setVisibility(canWrite ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int idx) {
		if(tabs == null)
			return;
		for(int i = 0; i < tbuts.length; i++)
			tbuts[i].setOnOff(i == idx);
		// The selected tab's badge is cleared and the page refreshes itself; the write button then
		// follows the new tab's kind.
		tbuts[idx].setBadge(null);
		tabs[idx].viewSelected();
		setWriteButton();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		int vid = view.getId();
		if(tbuts != null) {
			for(int i = 0; i < tbuts.length; i++) {
				// A tab button moves the pager only when that tab is not already shown; the pager
				// then reports the change through onPageSelected.
				if(view == tbuts[i] && mPager.getCurrentItem() != i)
					mPager.setCurrentItem(i);
			}
		}
		if(vid == R.id.hdrLeft) {
			finish();
		} else if(vid == R.id.hdrRight) {
			Intent intent = new Intent(this, ChatView.class);
			intent.putExtra("DATA", chat.toTransString());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// ChatView can answer DELETE_CHAT, or RESULT_OK with the updated room in DATA;
			// onActivityResult handles both.
			startActivityForResult(intent, pageChatDlg.REQ_CHAT_VIEW);
		} else if(vid == R.id.flbutNew) {
			if(tabs == null)
				return;
			Intent intent = new Intent(this, BoardForm.class);
			// The button is visible only on BRD or NOTI tabs, and setUpPages makes both of those
			// pageChatBoard, so the cast matches the visible tab.
			intent.putExtra("BRD_KND_CD", ((pageChatBoard) tabs[mPager.getCurrentItem()]).getBrdKndCd());
			intent.putExtra("CHT_DATA", chat.toTransString());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, REQ_ACT_BRD_FORM);
		}
	}

	@Override
	public void onBackPressed() {
		// The dialog page decides first; while canBackFinish is false, the back key does nothing.
		if(dlg != null && !dlg.canBackFinish())
			return;
		finish();
	}

	@Override
	public void finish() {
		// When this screen is the only one in its task, as when opened from a notification,
		// goToHome runs before closing and there is no exit animation.
		if(isTaskRoot()) {
			goToHome();
			super.finish();
			overridePendingTransition(0, 0);
			return;
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == pageChatDlg.REQ_CHAT_VIEW) {
			// DELETE_CHAT closes the room. An OK with DATA merges the new room fields, so the
			// title and write rights (BOS_YN, BRD_RIG_FLG) are read again.
			if(resultCode == ChatView.DELETE_CHAT) {
				finish();
				return;
			}
			if(resultCode == RESULT_OK && data != null && data.getStringExtra("DATA") != null) {
				SkyDataMap cht = new SkyDataMap();
				cht.parseFromTransSt(data.getStringExtra("DATA"));
				chat.putAll(cht);
				hdrTitle.setText(chat.getAsString("TIT"));
				setWriteButton();
			}
		} else if(requestCode == REQ_ACT_BRD_FORM) {
			if(resultCode == RESULT_OK && tabs != null) {
				tabs[mPager.getCurrentItem()].invalidate();
				tabs[mPager.getCurrentItem()].viewSelected();
			}
		} else if(requestCode == BoardNew.ACT_BRD_VIEW) {
			if(tabs != null)
				tabs[mPager.getCurrentItem()].onActivityResult(requestCode, resultCode, data);
		} else if(dlg != null) {
			dlg.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(tabs == null)
			return;
		for(int i = 0; i < tabs.length; i++)
			tabs[i].onConfigurationChanged(newConfig);
	}

	@Override
	public void doResume() {
		if(tabs == null)
			return;
		// Each return to the screen refreshes the visible tab and the board badges. With ispay set
		// and no payment, checkMyPayInfo runs.
		tabs[mPager.getCurrentItem()].viewSelected();
		loadChtBrdStatus();
		if(ChatCont.ispay && !doc.git().isPayed())
			super.checkMyPayInfo();
	}

	@Override
	public void doPause() {
	}

	@Override
	public void doWebResultCallback(String service, String method, int result, SkyDataMap response, SkyDataMap param) {
		if(method.equals("getChatInfoWithMember")) {
			// A reply whose request CHT_SEQ no longer matches the open room, for example after a
			// room switch, is ignored.
			if(param == null || !param.isEqual("CHT_SEQ", chat.getAsString("CHT_SEQ")))
				return;
			if(result == 1 && response.getAsSkyMap("chat") != null) {
				chat.putAll(response.getAsSkyMap("chat"));
				hdrTitle.setText(chat.getAsString("TIT"));
				// Both JON_YN and APR_YN must be Y to stay. Otherwise ChatView opens, and
				// super.finish skips the goToHome path of this class's finish.
				if(!chat.isEqual("JON_YN", "Y") || !chat.isEqual("APR_YN", "Y")) {
					// 참여중이 아니면 방 정보 화면으로
					Intent intent = new Intent(this, ChatView.class);
					intent.putExtra("DATA", chat.toTransString());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					super.finish();
					return;
				}
				// A room opened from a notification builds its tabs here, now that TIT is known.
				// onPageSelected(0) is called directly to set the first button, badge, page
				// refresh and write button.
				if(tabs == null) {
					setUpPages();
					onPageSelected(0);
				} else {
					setWriteButton();
					// 대화 목록은 방장 여부(BOS_YN)를 받은 뒤 다시 그린다 (남의 글 삭제 버튼)
					if(dlg != null)
						dlg.loadNewFromServer(true);
				}
			} else {
				if(response != null && response.checkSt("ErrSt"))
					Util.toastShort(response.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
				// A failed first load leaves no tabs, so the empty screen closes; a room whose
				// tabs are already shown stays open.
				if(tabs == null)
					finish();
			}
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		event.obj.getId();
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}
}
