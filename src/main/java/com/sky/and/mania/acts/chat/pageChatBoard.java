/*
 * Shows a swipe-to-refresh list of one chat room's board posts, fetched page by page from
 * "getBoardList" with the room's CHT_SEQ, the board kind brd_knd_cd and an optional search token.
 * lknd picks the row layout through getBoardListAdapter. viewSelected clears the local new-post
 * flag each time and loads page one only while not yet loaded; reaching the bottom appends using
 * the adapter's last sequence. Tapping a post opens BoardView for a result, and onActivityResult
 * either refetches an edited post through "getBoardForReplace" or drops a deleted one. Tapping an
 * author opens either MyInfo or that member's profile.
 */
package com.sky.and.mania.acts.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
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
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.board.BoardListAdapterBigImg;
import com.sky.and.mania.acts.board.BoardListAdapterImg;
import com.sky.and.mania.acts.board.BoardListAdapterImgTit;
import com.sky.and.mania.acts.board.BoardListAdapterInterface;
import com.sky.and.mania.acts.board.BoardListAdapterTit;
import com.sky.and.mania.acts.board.BoardListAdatper;
import com.sky.and.mania.acts.board.BoardNew;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageChatBoard extends PageFragmentInterface implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnSkyListener, AbsListView.OnScrollListener {

	// 채널 게시판 리스트 페이지. lknd 에 따라서 어댑터가 다르다.
	private String tag = "pageChatBoard";
	private View myView = null;
	/**
	 * "CHTN" boards are gated by the room's BRD_RIG_FLG on open; "CHTB" picks which local new flag
	 * viewSelected clears.
	 */
	private String brd_knd_cd = "CHTN";
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private BoardListAdapterInterface adapter;
	private boolean isLoaded = false;
	private boolean isGetting = false;
	/**
	 * Set by setSearchToken and sent as TOKEN only when checkSt accepts it.
	 */
	private String _cur_token = "";
	private boolean needClear = false;
	/**
	 * Row layout code: NOR, IMG, TIT, BIT or BMG.
	 */
	private String lknd = "NOR";
	
	// 생성자
	public pageChatBoard(ChatCont base, String brd_knd_cd, String lknd ){
		this.base = base;
		this.brd_knd_cd = brd_knd_cd;
		this.lknd = lknd;
		// Called after the fields are set, since getBoardListAdapter reads lknd.
		this.setUpLayout();
		
		
	}
	
	// 페이지 만들기
	private void setUpLayout() {
		
		// -- 기본 레이아웃 잡기 
		myView = LayoutInflater.from( base ).inflate( R.layout.page_chat_board, null);
		swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		
		lstMain.setOnScrollListener(this);
		
		// -- 리스트 잡기 
		adapter = getBoardListAdapter(this.lknd);
		lstMain.setAdapter( (BaseAdapter) adapter );
		adapter.setOnSkyListener(this) ;
		
		// -- Swype
		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);
		
	}
	
	private BoardListAdapterInterface getBoardListAdapter(String lknd){
		
		// Any unknown code falls back to the plain adapter, the same as "NOR".
		if ( lknd.equals("NOR") ){
			return new BoardListAdatper(this.base);
		}else if( lknd.equals("IMG") ){
			return new BoardListAdapterImg(this.base);
		}else if( lknd.equals("TIT") ){
			return new BoardListAdapterTit(this.base);
		}else if( lknd.equals("BIT") ){
			return new BoardListAdapterImgTit(this.base);
		}else if( lknd.equals("BMG") ){
			return new BoardListAdapterBigImg(this.base);
		}else{
			return new BoardListAdatper(this.base);		
		}

	}
	
	@Override
	public void OnSkyEvent(SkyEvent e) {
		
		if ( e.obj.getId() == R.id.lstMain ){
			
			SkyDataMap data = (SkyDataMap) e.extraValue;
			int id = ((View)e.objValue).getId();
			String tag = null;
			
			// The tag may be null, so toString is called only when one is set; "layOne".equals
			// then handles null.
			if ( ((View)e .objValue) .getTag() != null ) tag = ((View)e .objValue) .getTag().toString() ;
			
			// 이 새끼는 전체 라인을 선택했을 때...
			if( id == R.id.layRow || "layOne".equals( tag ) ){
				
				// 접근 권한을 살펴본다.
				SkyDataMap chtinfo = ( ((ChatCont)base).getChatInfo() );
				// Only "CHTN" boards check rights: BRD_RIG_FLG "NO" shows a toast and opens
				// nothing.
				if ( "CHTN".equals(this.brd_knd_cd) ){
					if( chtinfo.isEqual("BRD_RIG_FLG", "NO") ){
						Util.toastShort(R.string.senten_no_right);
						return;
					}
				}
				
				Intent it = new Intent( base, BoardView.class );
	 			it.putExtra("board", data.toTransString() );
	 			it.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP );
	 			
	 			// ACT_BRD_VIEW is matched again in onActivityResult to act on an edit or delete.
	 			base.startActivityForResult(it, BoardNew.ACT_BRD_VIEW );
				
				return ;
			}
			
			// MYINFO VIEW 이동!!!
			if ( id == R.id.layUsr){
				
				// doc.git().isMe(data) chooses between the user's own info screen and the author's
				// profile, which gets the row's USR_SEQ as TAR_SEQ.
				if ( doc.git().isMe(data)){
					Intent it = new Intent( base , MyInfo.class );
					it.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP );
					base.startActivity( it );
				}else{
					Intent it = new Intent( base, OneMemberView.class );
					it.putExtra("TAR_SEQ", data.getAsString("USR_SEQ") );
					it.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP );
					base.startActivity(it);
				}
				
			}
			
		}
		
	}
	
	/**
	 * Only marks the page stale; the new token is used by the load the next viewSelected starts.
	 */
	public void setSearchToken( String token ){
		this.isLoaded = false;
		this._cur_token = token;
	}
	
	@Override
	public void invalidate(){
		this.isLoaded = false;
		// Unlike the room list page, invalidate also empties the adapter, so stale posts are not
		// shown before the reload.
		adapter.removeAll();
	}	
	
	@Override
	public void viewSelected() {

		SkyDataMap chtinfo = ( ((ChatCont)base).getChatInfo() );
		// Runs on every selection: "CHTB" clears the room's notice flag, any other kind its board
		// flag.
		if ( "CHTB".equals(brd_knd_cd) ){
			DbHelper.getInstance().excuteSql( "setNoNewChtNot", chtinfo, true );
		}else{
			DbHelper.getInstance().excuteSql( "setNoNewChtBrd", chtinfo, true );
		}
		
		
		if ( !isLoaded ){
			loadFromServer(true);
			isLoaded = true;
			
			// 채널의 새글 알림을 지운다.
			PushProcessor.git().clearChtBrdNoti( chtinfo.getAsInt("CHT_SEQ") );
			
		}
		
	}
	
	@Override
	public void onRefresh() {

		// 다시읽기!!!
		loadFromServer(true);
		
	}
	
	public String getBrdKndCd(){
		return this.brd_knd_cd;
	}
	
	// 채팅방!!!
	@Override
	public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {
		
		// 리스트뷰 
		if ( view.getId() == R.id.lstMain ){
			
            // Pull-to-refresh is enabled only when row 0 is fully at the top; an empty list
            // disables it.
            if ( lstMain.getChildCount() > 0) {
                boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
                boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
                swype.setEnabled( firstItemVisible && topOfFirstItemVisible );
            }else{
                swype.setEnabled( false );
            }
			
			// With 30 rows and 10 visible, first index 20 gives 20 >= 20 and requests the next
			// page; a total of 0 never does.
			if( arg1 >= arg3 - arg2 && arg3 != 0 ){
				
				if ( isGetting ) return;					
				
				// 더 읽을 거리가 있는 경우에만 출력!!!
				if ( adapter.getHasMore() && isLoaded ){
					loadFromServer(false);
				}
			}
			
		}
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}
	
	// 서비스를 콜한다. 
	private void loadFromServer( boolean frsload ){
		
		this.needClear = frsload;
		
		isGetting = true;
		
		SkyDataMap param = doc.git().getBaseParam();
		if ( param == null ){
			this.base.finish();
			return;
		}
		
		// START_SEQ is the cursor for the next page, sent only when paging and the adapter's last
		// sequence is above 0.
		if ( !this.needClear && adapter.getLastSeq() > 0 ){
			param.put("START_SEQ", adapter.getLastSeq() );
		}
		// This page always asks with scope "ALL".
		param.put("SCR", "ALL" );
				
		if ( Util.checkSt(this._cur_token) ){
			param.put("TOKEN", this._cur_token );
		}
		
		param.put("BRD_KND_CD", this.brd_knd_cd );
		
		// 상위 데이터... Chat 에서 가져와야 되넹;;
		SkyDataMap chat = ( (ChatCont) base ).getChatInfo();
		// Without room info no request is sent.
		if ( chat == null ) return;
		param.put("CHT_SEQ", chat.getAsString("CHT_SEQ") );
		
		// The reply reaches webResultCallback as "getBoardList".
		SkyWebServiceCaller.webServiceAction( this, "maniam", "getBoardList" , param, true );
		
	}	
	
	@Override
	public void onClick(View v) {

		int id = v.getId();
		if ( id == R.id.layNoti ){ // 추가!!
			
		}

	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void webResultCallback(String serviceName, String actionName, int netResult, SkyDataMap data, SkyDataMap sendData) {
		
		if ( actionName.equals("getBoardList") ){		
			
			// Spinner and busy flag are reset before the result is checked, whatever the outcome.
			swype.setRefreshing(false);
			isGetting = false;
			
			if ( netResult == 1 ){
				
				SkyDataList list = data.getAsSkyList("list");
				if ( needClear )
					adapter.setList( list );
				else
					adapter.addAll(list);
				
				// has more
				if ( list.size() == data.getAsInt("ROW_NUM") ) adapter.setHasMore(true);
				else adapter.setHasMore(false);
				
			}else{
				
				if ( data != null && data.checkSt("ErrSt") ){
					Util.toastShort( data.getAsString("ErrSt") );
				}else{
					Util.toastShort( R.string.err_inet_com );
				}
				
			}
		
		}else if ( actionName.equals("getBoardForReplace") ){
			
			if ( netResult == 1 ){
				SkyDataMap brd = data.getAsSkyMap("brd");
				
		        adapter.replaceBrd(brd);
		        
			}else{
				
				if ( data != null && data.checkSt("ErrSt") ){
					Util.toastShort( data.getAsString("ErrSt") );
				}else{
					Util.toastShort( R.string.err_inet_com );
				}
				
			}
		
		}
		
	}

	@Override
	public void destroyFragmentView() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if ( requestCode == BoardNew.ACT_BRD_VIEW ){

			if (resultCode == Activity.RESULT_OK){
				// MODIFY refetches the post by BRD_SEQ and DELETE removes it locally; any other
				// result leaves the list alone.
				if ( "MODIFY".equals( data.getStringExtra("MODE") )){
					// 목록에서 수정된 녀석 체크해서 가져오기!!!!
					
					SkyDataMap param = doc.git().getBaseParam();
					if ( param == null ){
						this.base.finish();
						return;
					}
					param.put("BRD_SEQ", data.getStringExtra("BRD_SEQ"));
					SkyWebServiceCaller.webServiceAction( this, "maniam", "getBoardForReplace" , param, true );
					
				}else if ( "DELETE".equals( data.getStringExtra("MODE") )){
					adapter.deleteOne_brdseq( data.getStringExtra("BRD_SEQ") );
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The new orientation goes to the adapter before the redraw so rows can change their
		// layout.
		int orie = newConfig.orientation;
		adapter.setDirection( orie );
		((BaseAdapter)adapter).notifyDataSetChanged();
	}
	private void setUpData(){
	}
	
}
