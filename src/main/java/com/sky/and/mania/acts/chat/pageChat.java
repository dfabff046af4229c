/*
 * Shows a swipe-to-refresh list of chat rooms, fetched page by page from the "getChatListPage" web
 * service. SCR sets the scope sent to the server, and VIEW chooses between band rows and title
 * rows. The first viewSelected loads from scratch; later ones only re-mark new-post flags against
 * the local DB, and reaching the bottom appends the next page using the adapter's last item as a
 * cursor. needClear is set in loadFromServer and read in webResultCallback to choose replace or
 * append, while isGetting blocks overlapping requests. Row taps enter a room, preview it or start
 * room creation, and the play button toggles a room's sound through BsUtil.
 */
package com.sky.and.mania.acts.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.BsPlayInterface;
import com.sky.and.util.BsUtil;
import com.sky.and.util.Util;

public class pageChat extends PageFragmentInterface implements View.OnClickListener, OnSkyListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, BsPlayInterface {

	// 이 녀석은 채널 리스트 페이지!! 전체 리스트 이거나 MINE 리스트 인데.. VIEW 에 따라서 어댑터 만 다르다.
	private String tag = "pageChat";
	private View myView = null;
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	/**
	 * Either ChatBandListAdapter or ChatTitListAdapter, chosen once in setUpLayout; every later
	 * list operation goes through the ChatListInterface methods.
	 */
	private ChatListInterface adapter;
	/**
	 * Becomes true as soon as the first load is requested; invalidate resets it so the next
	 * viewSelected reloads page one, and replaceOne does nothing while it is false.
	 */
	private boolean isLoaded = false;
	/**
	 * Set when a request is sent and cleared only in webResultCallback for "getChatListPage".
	 */
	private boolean isGetting = false;
	private boolean needClear = false;
	
	/**
	 * Sent to the server as SCR; with "MINE" paging is turned off and stale local room rows are
	 * purged in setNew.
	 */
	private String SCR = "ALL";
	private String VIEW = "BAND";
	
	// 생성자
	public pageChat(Chat base, String scr, String view){
		this.base = base;
		this.SCR = scr;
		this.VIEW = view;
		// base must be assigned before this call, because the inflater and the adapters are built
		// from it.
		setUpLayout();
	}
	
	// 페이지 만들기
	private void setUpLayout() {
		
		// -- 기본 레이아웃 잡기 
		myView = LayoutInflater.from( base ).inflate( R.layout.page_chat, null);
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		
		// --- 리스트 잡기 --- //
		if ( "BAND".equals(this.VIEW) ){
			adapter = new ChatBandListAdapter(base, ((Chat)base).bsActive() );
			// Band rows get no divider, while title rows get a 1dp divider converted to pixels.
			lstMain.setDividerHeight(0);
		}else{
			adapter = new ChatTitListAdapter(base, ((Chat)base).bsActive() );
			lstMain.setDividerHeight( Util.dpToPixel(1, base) );
		}
		// The cast is needed because ListView takes a ListAdapter, and both adapter classes are
		// BaseAdapters as well as ChatListInterface.
		lstMain.setAdapter( (BaseAdapter) adapter );
		// Row taps come back from the adapter as SkyEvents to OnSkyEvent, with lstMain as e.obj.
		adapter.setOnSkyListener(this) ;
		
		// -- Swype
		swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);
		
		lstMain.setOnScrollListener(this);
		
	}
		
	@Override
	public void invalidate(){
		this.isLoaded = false;
	}
	
	// 채널 하나 업데이트 하기 
	public void replaceOne( SkyDataMap chtinfo ){
		if ( this.isLoaded )
			this.adapter.replaceOne(chtinfo);
	}
	
	@Override
	public void OnSkyEvent(SkyEvent e) {
		
		// e.extraValue holds the row's data and e.objValue the tapped view, matched by id or by
		// tag.
		if ( e.obj.getId() == R.id.lstMain ){
			
			SkyDataMap data = (SkyDataMap) e.extraValue;
			int id = ((View)e.objValue).getId();
			
			// 이 새끼는 전체 라인을 선택했을 때...  채팅방을 선택했을 때
			if( id == R.id.layRow || "layOne".equals( ((View)e.objValue).getTag() )){
				// A row without CHT_SEQ stands for the create-a-room entry rather than an existing
				// room.
				if ( ! data.checkSt("CHT_SEQ") ){  // 채널만드는 것!!!
					
					// 채팅방 만들기 창을 띄운다.
					((Chat)this.base).makeNewChat();
					
				}else{

					// 혹시 가입되어 있지 않으면 팅겨낸다.
					if (data.isEqual("JON_YN", "Y") && data.isEqual("APR_YN", "Y") ){
						
						Intent it = new Intent( base, ChatCont.class );
						it.putExtra("DATA", data.toTransString() );
						it.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP );
						base.startActivity(it);
						
					}else{
						Intent it = new Intent( base, ChatView.class );
						it.putExtra("DATA", data.toTransString() );
						it.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP );
						base.startActivityForResult(it, Chat.REQ_ACT_CHAT_VIEW );
					}
				}
				return;
			}
			
			// 채팅방 음악을 틀어 보아요
			if ( id == R.id.butBsPlay || "butBsPlay".equals( ((View)e.objValue).getTag() ) ){
				// If this room's sound is already playing, it is stopped and the list redrawn;
				// otherwise a new map holding the row's entries is played with this as the
				// BsPlayInterface, so playStarted and playStopped redraw later.
				if ( BsUtil.getInstance().isThis(data) ){
					BsUtil.getInstance().stopBs();
					adapter.notifyDataSetChanged();
				}else{
					SkyDataMap copy = new SkyDataMap();
					copy.putAll( data );
					BsUtil.getInstance().playBsUrl(copy, this);
				}
				return;
			}
			
		}
		
	}
		
	@Override
	public void viewSelected() {

		// isLoaded is set right after the request so the scroll handler can page; later selections
		// call checkNews(false), which never deletes local rows.
		if ( !isLoaded ){
			loadFromServer(true);
			isLoaded = true;
		}else{
			// 채팅방에 들어갔다가 온 것이라면.. 채팅방 다시 잡아주고.
			checkNews(false);
		}
		
	}
	
	// 채팅방!!!
	@Override
	public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {
		
		// 리스트뷰 
		if ( view.getId() == R.id.lstMain ){
			
            // Pull-to-refresh is enabled only when row 0 is first and its top sits at 0; an empty
            // list disables it.
            if ( lstMain.getChildCount() > 0) {
                boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
                boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
                swype.setEnabled( firstItemVisible && topOfFirstItemVisible );
            }else{
                swype.setEnabled( false );
            }
			
			// arg1 is the first visible index, arg2 the visible count, arg3 the total; with 20
			// rows and 8 visible, index 12 gives 12 >= 12 and triggers paging, while a total of 0
			// never does.
			if( arg1 >= arg3 - arg2 && arg3 != 0 ){
				
				if ( isGetting ) return;					
				
				// 더 읽을 거리가 있는 경우에만 출력!!!
				if ( adapter.getHasMore() && !isGetting && isLoaded ){
					Log.d( tag, "스크롤 끝에 다달았으니 가져오장!!" );
					loadFromServer(false);
				}
			}
		}
		
	}

	// 서비스를 콜한다. 
	private void loadFromServer( boolean frsload ){
		
		// Kept in a field because the reply is handled later in webResultCallback.
		this.needClear = frsload;
		
		isGetting = true;
		
		SkyDataMap param = doc.git().getBaseParam();
		if ( param == null ){
			this.base.finish();
			return;
		}
		
		param.put("SCR", this.SCR );
		
		// When paging, the adapter's last item's entries are merged into the request as the
		// cursor; a full reload skips them.
		SkyDataMap lastThing = adapter.getLastThing();
		if ( !this.needClear && lastThing != null ){
			Log.d( tag, "LastThing : " + adapter.getLastThing() );
			param.putAll(lastThing);
		}
		// SCR is written again after the merge so a SCR key from the cursor cannot replace the
		// page's scope.
		param.put("SCR", this.SCR);
		
		String token = ((Chat)base).getSearchToken();
		if ( Util.checkSt(token) ){
			param.put("TOKEN", token);
		}
		
		SkyWebServiceCaller.webServiceAction( this, "maniam", "getChatListPage" , param, true );
		
	}

	@Override
	public void onRefresh() {

		// 다시읽기!!!
		loadFromServer(true);
		
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if ( id == R.id.layNoti ){ // 추가!!
			
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void webResultCallback(String serviceName, String actionName, int netResult, SkyDataMap data, SkyDataMap sendData) {
		
		if ( actionName.equals("getChatListPage") ){		
			
			// Cleared before the result is checked, so a failed reply does not block later paging.
			isGetting = false;
			
			swype.setRefreshing(false);
			if ( netResult == 1 ){
				
				SkyDataList list = data.getAsSkyList("list");
				
				// MINE 때면 항상 한번 지나감 ㅡㅡ;;; 여기서 방에 새글 달린것을 체크한다.
				if ( sendData.isEqual("SCR","MINE") )  this.setNew(list, true);
				else this.setNew( list, false );
				
				// has more
				if ( list.size() == data.getAsInt("ROW_NUM") && !sendData.isEqual("SCR", "MINE") ) adapter.setHasMore(true);
				else adapter.setHasMore(false);
				
				// setNew has already written HAS_NEW into these rows before the adapter receives
				// them.
				if ( needClear ) 
					adapter.setList( list );
				else
					adapter.addAll(list);
				
			}else{
				
				if ( data != null && data.checkSt("ErrSt") ){
					Util.toastShort( data.getAsString("ErrSt") );
				}else{
					Util.toastShort( R.string.err_inet_com );
				}
				
			}
		
		}
	}
	
	/**
	 * Re-marks the rows the adapter already holds and redraws them, without calling the server.
	 */
	public void checkNews( boolean frsread ){
		
		this.setNew(this.adapter.getSource(), frsread );
		adapter.notifyDataSetChanged();
		
	}

	// 새 글이 있는지 체크하고 셋팅하는 녀석..
	private void setNew(SkyDataList inList, boolean frsread ){
		
		// 내가 읽은 정보를 가져와서 비교한다.
		SkyDataList mylist = DbHelper.getInstance().selectForList("selectMyCht");
		for (int i = 0; i < inList.size(); i++) {
			boolean hasnew = ((Chat)base).hasNewThis( inList.get(i), mylist );
			inList.get(i).put("HAS_NEW", ( hasnew ? "Y":"N" ) );
		}
		
		if ( ! frsread ) return;
		
		// 기존에 있던 것 의 이상한 것 들을 살펴서 Delete 한다???
		for (int i = 0; i < mylist.size(); i++) {
			// 삭제되거나 퇴장했을 때... 나의 리스트에서 아예 지워준다.
			if (  !mylist.get(i).checkSt("USE_YN") ){
				DbHelper.getInstance().excuteSql( "deleteCht" , mylist.get(i) );
			}
		}
		
	}
	
	@Override
	public void destroyFragmentView() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setDirection();
	}
	private void setDirection(){
	}

	@Override
	public void playStarted(SkyDataMap bs) {
		// The list is redrawn on play start and stop so each row's play button shows the current
		// state.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void playStopped(SkyDataMap bs) {
		adapter.notifyDataSetChanged();
	}
	
}
