package com.sky.and.mania.acts.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.etcs.NoticeView;
import com.sky.and.mania.acts.etcs.Notices;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.Util;
import com.sky.and.widgets.ImageViewSquare;

public class Home extends CommonActivity
	implements SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener {
	
	private static final int MENU_VIEW_ID = 203499;
	
	
	private boolean isLoaded		= false;

	private View layBase			= null;
	private SwipeRefreshLayout swype= null;
	private ListView lstNoti		= null;
	private HomeListAdapter adapter	= null;
	
	private SkyDataList menulist	= new SkyDataList();
	private int[] menunum			= null;
	
	private String topBadge			= null;
	private String tlkBadge			= null;
	private String appBadge			= null;
	private String chtBadge			= null;
	private String mmcBadge			= null;
	private boolean showNoti		= true;
	private int noti_row			= 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		String popdata = getIntent().getStringExtra("POP_DATA");//알림에서 열리면 메뉴 구성 값은 POP_DATA 안에
		if ( popdata != null ) {
			SkyDataMap pop = new SkyDataMap();
			pop.parseFromTransSt(popdata);
			for ( String key : new String[]{"MNU", "NOTI_YN", "NOTI_ROW"} )
				if ( pop.getAsString(key) != null ) getIntent().putExtra(key, pop.getAsString(key));
		}
		String MNU = getIntent().getStringExtra("MNU");//메뉴 구성 값 받아오기
		if ( MNU == null ) {
			finish();
			return;
		}
		
		String[] arr = MNU.split("&");//행마다 표시할 메뉴 개수
		menunum = new int[arr.length];
		for ( int i=0; i<menunum.length; i++ ) {
			menunum[i] = Integer.parseInt(arr[i]);//int형으로 바꾸어서 보관
		}
		if(getIntent().getStringExtra("NOTI_YN") != null)
			showNoti = !getIntent().getStringExtra("NOTI_YN").equals("N");//공지글을 표시할지 확인
		
		if(showNoti) {
			try {noti_row = Integer.parseInt(getIntent().getStringExtra("NOTI_ROW"));}
			catch(Exception e) {}
		}
		
		setUpLayout();
		
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
		
		setUpData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if ( _left_main_menu != null && _left_main_menu.isMenuShowing() ) {
			_left_main_menu.toggle();
			return;
		}
		if ( getIntent().getIntExtra("MENU_IDX", -1) != 0 ) {
			goToHomeAndMyFinish();
			return;
		}
	}
	
	private void setupMenuUi() {//UI 갱신
		setUpData();
	}
	public View getTopView() {
		View v = getLayoutInflater().inflate(R.layout.row_home_top, null);
		ImageViewSquare iv = (ImageViewSquare)v.findViewById(R.id.ivTop);//상단 이미지
		TextView tv = (TextView)v.findViewById(R.id.tvBadge);
		iv.setByImg(1.0f, 1, true);
		iv.setOnClickListener(this);//이벤트 핸들러 등록
		
		if (Util.checkSt(this.topBadge)){
			tv.setVisibility(View.VISIBLE);//화면에 표시하기
			tv.setText(topBadge);
		}else{
			tv.setVisibility(View.GONE);//보이지 않게 하기;
		}
		
		ChangImgLoader.getInstance().addToList("top", iv, R.string.MenuImgUrl,this);
		return v;
	}
	public View getNotiButton() {
		View v = getLayoutInflater().inflate(R.layout.row_home_notibutton, null);
		View lay = v.findViewById(R.id.layNoti);
		lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent go = new Intent(Home.this, Notices.class);
				go.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(go);
			}
		});
		return lay;
	}
	public View getMenuView() {
		final LinearLayout menuview = (LinearLayout)getLayoutInflater().inflate(R.layout.home_menu, null);
		menuview.setId(MENU_VIEW_ID);
		if ( menulist.size() == 0 ) {
			return menuview;
		}
		int idx = 0;
		for ( int i=0; i<menunum.length; i++ ) {
			Log.d(tag, "menunum "+i+" : "+menunum[i]);
			final LinearLayout rowView = (LinearLayout)getLayoutInflater().inflate(R.layout.row_home_menu, null);
			final RelativeLayout[] layOne = new RelativeLayout[5];
			layOne[0] = (RelativeLayout)rowView.findViewById(R.id.butMenu1);
			layOne[1] = (RelativeLayout)rowView.findViewById(R.id.butMenu2);
			layOne[2] = (RelativeLayout)rowView.findViewById(R.id.butMenu3);
			layOne[3] = (RelativeLayout)rowView.findViewById(R.id.butMenu4);
			layOne[4] = (RelativeLayout)rowView.findViewById(R.id.butMenu5);
			
			for ( int j=0; j<layOne.length; j++ ) {
				RelativeLayout lay = layOne[j];
				if ( j >= menunum[i] ) {
					lay.setVisibility(View.GONE);
					continue;
				}
				if ( menulist.size() < idx + 1 ) {
					//빈 내용
					lay.setVisibility(View.INVISIBLE);
					continue;
				}
				final SkyDataMap one = menulist.get(idx++);
				lay.setVisibility(View.VISIBLE);
				one.put("MENU_IDX", idx);
				final ImageViewSquare iv = (ImageViewSquare)layOne[j].findViewWithTag("ivImg");
				final TextView tv = (TextView)layOne[j].findViewWithTag("tvBadge");
				final ProgressBar pb = (ProgressBar)layOne[j].findViewWithTag("prsImg");
				pb.setVisibility(View.VISIBLE);
				
				iv.setByImg(1.0f, 1.0f, true);//이미지에 대한 정보 설정
				layOne[j].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(tag, one.toString());
						SkyEvent eve = new SkyEvent(menuview, v, one.getAsInt("MNU_SEQ"), one);
						OnSkyEvent(eve);
					}
				});
				ChangImgLoader.getInstance().addToList(one.getAsString("MNU_SEQ"), lay, R.string.MenuImgUrl,this);
				
				String txt = getBadgeForThis(one.getAsString("MNU_CLS"));
				if(one.isEqual("MNU_CLS", "com.sky.and.mania.acts.etcs.PhoneChat") && !doc.git().getMyInfo().isEqual("SEX", "M")) {
					rowView.setVisibility(View.GONE);
				}
				
				if ( Util.checkSt(txt) ) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(txt);
				}else {
					tv.setVisibility(View.GONE);
				}
			}
			
			menuview.addView(rowView);
		}
		return menuview;
	}
	@Override
	public void touchBadge() {
		super.touchBadge();
		SkyDataMap badge = DbHelper.getInstance().selectForMap("getBadgeInfo");
		boolean bgto = false;
		if(badge.getAsInt("TLK_UN_RED_NUM") > 0) {
			tlkBadge = badge.getAsString("TLK_UN_RED_NUM");
			bgto = true;
		}else
			tlkBadge = null;
		if(badge.getAsInt("APP_UN_RED_NUM") > 0) {
			appBadge = "N";
			bgto = true;
		}else
			appBadge = null;
		if(badge.getAsInt("CHT_UN_RED_NUM") > 0) {
			chtBadge = "N";
			bgto = true;
		}else
			chtBadge = null;
		if(badge.getAsInt("NMC_UN_RED_NUM") > 0) {
			mmcBadge = "N";
			bgto = true;
		}else
			mmcBadge = null;
		
		if(bgto)
			topBadge = "N";
		else
			topBadge = null;
		adapter.notifyDataSetChanged();
	}	
	@Override
	public void onRefresh() {
		/*
		 * TOP image와 하단의 메뉴 이미지를 refresh하며 받아온다.
		 * */
		ChangImgLoader.getInstance().deleteCache("top", R.string.MenuImgUrl, this);//top이미지에 대해 cache를 삭제한다. 
		for ( int i=0; i<menulist.size(); i++ ) {
			SkyDataMap one = menulist.get(i);
			ChangImgLoader.getInstance().deleteCache(one.getAsString("MNU_SEQ"), R.string.MenuImgUrl, this);
		}
		loadFromServer();	//parameter 조립해서 서버에 요청
		swype.setRefreshing(false);//refresh UI 멈추기
	}

	private String getBadgeForThis(String cls) {//메뉴 클래스에 해당하는 뱃지 값을 돌려준다.
		if ( "com.sky.and.mania.acts.etcs.Suggest".equals(cls) ) {
			return appBadge;
		}else if ( "com.sky.and.mania.acts.talk.Talk".equals(cls) ) {
			return tlkBadge;
		}else if ( "com.sky.and.mania.acts.chat.Chat".equals(cls) ) {
			return chtBadge;
		}else if ( "com.sky.and.mania.acts.nmc.Nmc".equals(cls) ) {
			return mmcBadge;
		}
		return null;
	}
	
	public void menuAction(SkyDataMap one) {//메뉴를 클릭했을 때 작업이 일어나는 곳
		Intent itt = getTarActivityIntent(one);//대상 액티비티 인텐트
		if ( itt == null ) {
			return;
		}
		try {startActivity(itt);} catch (Exception e) {}
		if ( one.isEqual("finish_yn", "true") ) {
			Log.d(tag, "finish_yn:true");
			if ( !this.getClass().getName().equals(itt.getComponent().getClassName()) ) {//대상이 자기 자신이 아닐 때만 종료
				finish();
				overridePendingTransition(0, 0);//애니메이션 없이 종료
			}
		}else {
			Log.d(tag, "finish_yn:false");
		}
		
	}
	private Intent getTarActivityIntent(SkyDataMap one) {
		Class<?> cls = null;
		try {
			cls = Class.forName(one.getAsString("MNU_CLS"));
		} catch (Exception e) {
			return null;
		}
		Intent itt = new Intent(this, cls);
		itt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		String[] temp = one.getAsString("MNU_ETC").split(",");
		boolean isTil = false;
		one.put("finish_yn", temp[0]);
		if ( temp.length > 1 ) {
			String[] another = temp[1].split("\\|");
			for ( int i=0; i<another.length; i++ ) {
				String[] exam = another[i].split("=");
				String key		= exam[0];
				String value	= "";
				if ( exam.length > 1 ) {
					value = exam[1];
				}
				itt.putExtra(key, value);
				if ( "TITLE".equals(key) ) {
					isTil = true;
				}
			}
		}
		if ( isTil == false ) {
			itt.putExtra("TITLE", one.getAsString("MNU_NM"));
		}
		
		itt.putExtra("MENU_IDX", one.getAsInt("MENU_IDX"));
		return itt;
	}
	
	@Override
	public boolean aliveOrDie() {
		return true;
	}
	private void setUpData() {	
	}
	private void setUpLayout() {
		setContentView(R.layout.act_home);
		
		layBase		= findViewById(R.id.layBase);
		lstNoti		= (ListView)findViewById(R.id.lstNoti);
		adapter 	= new HomeListAdapter(this);
		lstNoti		.setAdapter(adapter);
		adapter		.setOnSkyListener(this);
		swype		= (SwipeRefreshLayout)findViewById(R.id.swype);
		swype		.setColorSchemeResources(R.color.swipe_color1);
		swype		.setOnRefreshListener( this );
		
			if(getIntent().getStringExtra("BGCOL") != null) {
				String bgc = getIntent().getStringExtra("BGCOL");
				try {
					layBase.setBackgroundColor(Color.parseColor("#"+bgc));//layBase라는 곳에 bgc라는 값으로 배경을 설정한다.
				}catch(Exception es) {}
			}
		
		makeSlideMenu();
	}

	@Override
	public void doResume() {
		if ( isLoaded == false ) {
			loadFromServer();
			isLoaded = true;
		}
	}
	@Override
	public void doPause() {
		
	}
	private void loadFromServer() {
		SkyDataMap param	= doc.git().getBaseParam();
		if(showNoti) {
			param.put("NOTI_YN", "Y");
			param.put("ROW_NUM", noti_row);
		} else
			param.put("NOTI_YN", "N");
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getHomeMenu", param, true);							
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if ( viewId == R.id.ivTop ) {
			_left_main_menu.toggle();
		}
		super.onClick(v);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	@Override
	public void OnSkyEvent(SkyEvent eve) {//이벤트 처리함수
		int id = eve.obj.getId();
		if ( id == R.id.layMenu ) {
			if ( eve.objValue instanceof RelativeLayout ) {
				if ( "layOne".equals(String.valueOf(((View)eve.objValue).getTag()))) {
					SkyDataMap one = (SkyDataMap)eve.extraValue;
					Log.d(tag, one.toString());
					menuAction(one);
				}
			}
		}else	if ( id == R.id.lstNoti ) {
			SkyDataMap one = (SkyDataMap)eve.extraValue;
			Intent itt = new Intent(this, NoticeView.class);
			itt.putExtra("board", one.toTransString());
			itt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(itt);
		} else	if ( id == MENU_VIEW_ID ) {
			SkyDataMap one = (SkyDataMap)eve.extraValue;
			Log.d(tag, "MENU_VIEW_ID : "+one.toString());
			menuAction(one);
		}
	}
	@Override
	public void doWebResultCallback(String serviceNm, String methodNm,
			int result, SkyDataMap data, SkyDataMap sendVal) {
		if ( methodNm.equals("getHomeMenu") ) {//메서드넘이 get home menu면 일로 들어옴
			if ( result == 1 ) {//결과값이 1이면 성공적으로 서버 체크가 완료된 것이다.
				SkyDataList temp = data.getAsSkyList("menulist");
				menulist.addAll(temp);//메뉴 목록을 menulist가 받게 하자.
				Log.i("menulist", "menulist : "+menulist);
				if ( menulist.size() == 0 ) {//menulist의 크기가 0인 것은 오류일 수 있으므로.. 종료 시킨다
					finish();
					return;
				}
				setupMenuUi();//ui갱신
				temp = data.getAsSkyList("brdlist");//공지 리스트 가져오기
				if(temp != null)
					adapter.setList(temp);
			}else {
				if ( data != null && data.checkSt("ErrSt") ) {//에러메시지가 있으므로 에러메시지를 출력한다.
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);
				}
				finish();
			}
		}
	}
	
	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int hashKey) {
		if ( hashKey == R.string.MenuImgUrl ) {
			return bitmap;
		}return super.changImgGenProcessor(bitmap, hashKey);
	}
	@Override
	public int changCacheSecond(int hashKey) {
		if ( hashKey == R.string.MenuImgUrl ) {
			return getResources().getInteger(R.integer.HomeMenuAliveSecconds);
		}return super.changCacheSecond(hashKey);
	}
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View target, int hashKey) {
		if ( hashKey == R.string.MenuImgUrl ) {
			if ( target == null ) {
				return;
			}else if ( target.getId() == R.id.ivTop ) {
				if ( bitmap != null )
					((ImageView)target).setImageBitmap(bitmap);
				else {
					int sid = getResources().getIdentifier("home_top", "drawable", getPackageName());
					if (sid <= 0)
						sid = getResources().getIdentifier("top", "drawable", getPackageName());
					if(sid > 0)
						((ImageView)target).setImageResource(sid);
					((ImageViewSquare)target).requestLayout();
				}
				return;
			}else if ( target.findViewWithTag("ivImg") != null ) {
				 View v = target.findViewWithTag("prsImg");
				 v.setVisibility(View.GONE);
				 if ( bitmap == null ) {
					 // error
					return;
				 }
				 ImageView iv = (ImageView)target.findViewWithTag("ivImg");
				 iv.setImageBitmap(bitmap);
				 iv.requestLayout();
			}
		}super.changAfterApplyProcess(bitmap, target, hashKey);
	}
	protected boolean isCanBeforeLogin(){
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if ( dialog instanceof EndPushDialog ) {
			if ( ((EndPushDialog)dialog).getResponse().isEqual("RESULT", "OK") ) {
				finish();
				pushCloseAd();
			}
		}
	}
}
