/*
 * Shows the user's membership grade, balances and history tabs, and rebuilds those tabs from
 * whatever the server reports. onCreate and onNewIntent turn a tab spec string into tabdatalist;
 * setUpTabLayout builds one page object per entry and binds them to the pager and action bar. Each
 * doResume calls getMyPoint, and the callback passes the "pnt" map to setPntInfo, which fills the
 * header and chooses the two-tab or five-tab spec. The tabs array, tabdatalist and curtabst must
 * stay in step, because pager callbacks index tabs by position.
 */
package com.sky.and.mania.acts.cas;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.CustomViewPager;
import com.sky.and.mania.widget.JcyActionBar;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class CasAll extends CommonActivity 
	implements ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener
{
	private ImageView hdrMenu 		= null;
	private TextView hdrTitle	 	= null;
	
	private TextView tvNickAA 	= null;
	private TextView tvGrade 	= null;
	private TextView tvAdd 		= null;
	private View butPay			= null;
	private View butPayLog 		= null;
	private TextView txtPstInfo = null;
	private View butPst 		= null;
	private View butPstLog 		= null;
	private View butPstCash 	= null;
	private TextView txtPntInfo = null;
	private View butPnt 		= null;
	private View butPntLog 		= null;
	
	/**
	 * True when started with AS_POP="Y"; it hides the header menu, skips the slide menu and gives
	 * back-press its default behaviour.
	 */
	private boolean isPop		= false;
	
	private CustomViewPager mPager = null;
	private JcyActionBar jcyAction = null;
	private PageFragmentInterface[] tabs = null;
	private boolean isLoaded 		= false;
	/**
	 * Default action-bar tab text size, replaced by the TXT_SIZE extra when that extra is present.
	 */
	private int tabtxtsize			= 14;
	
	private SkyDataList tabdatalist = new SkyDataList();
	
	/**
	 * Tab spec format: entries split by "!", each "WHAT@title"; WHAT picks the page class in
	 * setUpTabLayout.
	 */
	private String parttabst = "PSTLOG@하트내역!PNTLOG@포인트내역";
	private String fulltabst = "PSTLOG@하트내역!PNTLOG@포인트내역!FORM@하트인출!LIST@인출내역!INFO@인출정보";
	/**
	 * The spec currently applied, so setPntInfo and the butPstCash click can skip a rebuild when
	 * the wanted set is already shown.
	 */
	private String curtabst = "";
	
	/*****************************************************
	 * Activity Override Methods
	 *****************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tab data must exist and isPop must be read before setLayout, which uses isPop;
		// setUpTabLayout needs the content view that setLayout inflates.
		this.setUpLayoutData(parttabst);
		if( "Y".equals( getIntent().getStringExtra("AS_POP"))) isPop = true;
		this.setLayout();
		this.setUpTabLayout();
		this.setUpData();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Replacing the stored intent makes setUpLayoutData and setUpData read the new extras;
        // isPop and the header are not re-evaluated here.
        setIntent(intent);
        
    	this.setUpLayoutData(parttabst);
		this.setUpTabLayout();
        this.setUpData();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		jcyAction.onConfigurationChanged(newConfig);
		// Only the visible tab receives the configuration change.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// From any tab but the first, back returns to tab 0 before any other handling.
		if( tabs != null && tabs.length != 0 && mPager.getCurrentItem() != 0 )
		{
			mPager.setCurrentItem( 0 );
			return;
		}
		if( isPop == false )
		{
			if( _left_main_menu != null )
			{
				if( _left_main_menu.isMenuShowing() )
				{
					_left_main_menu.toggle();
					return;
				}
			}
			// A missing MENU_IDX gives -1, so it also goes home; only an index of exactly 0 simply
			// finishes.
			if( this.getIntent().getIntExtra("MENU_IDX", -1) != 0 )
			{
				goToHomeAndMyFinish();
			}
			else
			{
				finish();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/*****************************************************
	 * Selector Methods
	 *****************************************************/

	/**
	 * 탭관련 레이아웃 초기화
	 */
	private void setUpTabLayout() {

		jcyAction = (JcyActionBar) findViewById(R.id.jcyAction);
		jcyAction.setTextSize( tabtxtsize );
		jcyAction.setOnPageChangeListener(this);

		// One slot per parsed entry; a WHAT with no matching branch below leaves its slot null.
		tabs = new PageFragmentInterface[tabdatalist.size()];
		
		Log.d(tag,"setUpTabLayout : " + tabdatalist.size() );
		
		SkyDataMap onemap = null;
		for( int i = 0 ; i < tabdatalist.size() ; i ++ )
		{
			onemap = tabdatalist.get(i); 
			
			if(      onemap.isEqual("WHAT", "FORM"   ))		tabs[i]	= new pagePstOutForm( this );
			else if( onemap.isEqual("WHAT", "LIST"   ))		tabs[i]	= new pagePstOutList( this );
			else if( onemap.isEqual("WHAT", "INFO"   ))		tabs[i]	= new pagePstOutInfo( this );
			else if( onemap.isEqual("WHAT", "PSTLOG" ))		tabs[i]	= new pagePstLog( this );
			else if( onemap.isEqual("WHAT", "PNTLOG" ))		tabs[i]	= new pagePntLog( this );
		}
		
		// The pager is looked up only once; on rebuilds it just gets a fresh adapter over the new
		// tabs.
		if( mPager == null ) mPager = (CustomViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new pageAdtPstOut(this));
		mPager.getAdapter().notifyDataSetChanged();
		jcyAction.setViewPager(mPager);
		
		// 최초 선택된 탭의 불러오기 메쏘드 실행
		tabs[0].viewSelected();
	}
	
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
		return Util.getString(  tabdatalist.get(position).getAsString("TIT") );
    }

	/**
	 * Example: parttabst splits into "PSTLOG@…" and "PNTLOG@…", giving two maps {WHAT=PSTLOG,
	 * TIT=…} and {WHAT=PNTLOG, TIT=…} in that order.
	 */
	private void setUpLayoutData( String ttabst ) {
		this.curtabst = ttabst;
		
		tabdatalist.clear();
		if( getIntent().getStringExtra("TXT_SIZE") != null ) 
			tabtxtsize = Integer.parseInt( getIntent().getStringExtra("TXT_SIZE") );
		
		if( this.curtabst == null ) finish();
		
		String[] titems = this.curtabst.split("!");
		if( titems.length == 0 ) finish();
		
		for( int i = 0 ; i < titems.length ; i ++ )
		{
			Log.d(tag, titems[i]);
			// Each entry needs an "@", since itemone[1] is read unconditionally.
			String[] itemone = titems[i].split("@");
			SkyDataMap map = new SkyDataMap();
			map.put("WHAT" 	, itemone[0] );
			map.put("TIT" 	, itemone[1] );
			
			tabdatalist.add(map);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setLayout() 
	{
		setContentView( R.layout.act_casall );
		
		hdrMenu 		= (ImageView) findViewById(R.id.hdrMenu);
		hdrTitle 		= (TextView) findViewById(R.id.hdrTitle);
		
		hdrMenu.setOnClickListener(this);
		
		if( isPop == true )
		{
			hdrMenu.setVisibility(View.GONE);
		}
		else
		{
			hdrMenu.setVisibility(View.VISIBLE);
			this.makeSlideMenu();
		}
		
		tvNickAA		= (TextView) findViewById(R.id.tvNickAA);
		tvGrade			= (TextView) findViewById(R.id.tvGrade);
		tvAdd			= (TextView) findViewById(R.id.tvAdd);
		butPay 			= findViewById(R.id.butPay);
		butPayLog 		= findViewById(R.id.butPayLog);
		txtPstInfo 		= (TextView) findViewById(R.id.txtPstInfo);
		butPst 			= findViewById(R.id.butPst);
		butPstLog 		= findViewById(R.id.butPstLog);
		butPstCash 		= findViewById(R.id.butPstCash);
		txtPntInfo 		= (TextView) findViewById(R.id.txtPntInfo);
		butPnt 			= findViewById(R.id.butPnt);
		butPntLog 		= findViewById(R.id.butPntLog);
		
        butPay.setOnClickListener( this );
        butPayLog.setOnClickListener( this );
        butPst.setOnClickListener( this );
        butPstLog.setOnClickListener( this );
        butPstCash.setOnClickListener( this );
        butPnt.setOnClickListener( this );
        butPntLog.setOnClickListener( this );
	}

	public void setPntInfo( SkyDataMap newmap )
	{
		tvNickAA.setText( doc.git().getMyInfo().getAsString("NICK") + " 회원님은");
    	doc.git().setPayinfo( newmap );
    	
    	// A subscriber is treated as paying, so the premium branch runs and then shows the
    	// subscription label instead of an end date.
    	if( newmap.isEqual("SUB_YN","Y") ) newmap.put("PAY_YN", "Y");
    	if( newmap.isEqual("PAY_YN","Y") )
    	{
    		String lm_txtMember = "프리미엄 회원";
    		tvAdd.setVisibility( View.VISIBLE );
    		if( newmap.isEqual("SUB_YN","Y") )
    		{
    			lm_txtMember = "프리미엄 회원";
    			tvAdd.setText( "(구독회원)" );
    		}
    		else
    		{
    			lm_txtMember = "프리미엄 회원";
    			tvAdd.setText( "("+newmap.get("PAY_TIL_ST")+" 까지)");
    		}
    		// Paying members no longer see the purchase button.
    		butPay.setVisibility(View.GONE);
    		tvGrade.setText( lm_txtMember );
    	}
    	else
    	{
    		tvGrade.setText( "무료회원" );
    		tvAdd.setVisibility( View.GONE );
    		butPay.setVisibility(View.VISIBLE);
    	}
    	
    	String lm_buypst = newmap.checkSt("BUY_PST") ? newmap.getAsString("BUY_PST") : "0";
    	lm_buypst = Util.currencyNumber(lm_buypst);
    	// When SAV_PST is positive, the text becomes "BUY_PST / SAV_PST", each part passed through
    	// Util.currencyNumber; otherwise only BUY_PST, or "0" when it is absent.
    	if( newmap.getAsInt("SAV_PST") > 0 ) 
    	{
    		String lm_savepst = newmap.checkSt("SAV_PST") ? newmap.getAsString("SAV_PST") : "0";
    		lm_savepst = Util.currencyNumber(lm_savepst);
    		lm_buypst = lm_buypst + " / " + lm_savepst;
    	}
    	txtPstInfo.setText( lm_buypst );
    	
    	String lm_pnt = newmap.checkSt("PNT") ? newmap.getAsString("PNT") : "0";
    	lm_pnt = Util.currencyNumber(lm_pnt);
    	txtPntInfo.setText( lm_pnt );
    	
    	// Picks the tab set. With SAV_PST 150 or HAS_OUT_LOG "Y", the five-tab fulltabst is used;
    	// with SAV_PST 100 and no out log, the test is strict, so the two-tab parttabst is used.
    	if( newmap.isEqual("HAS_OUT_LOG", "Y") || newmap.getAsInt("SAV_PST") > 100 )
    	{
    		// Returning early keeps the current tabs and page when the set hasn't changed, so
    		// setUpTabLayout runs only on a switch.
    		if( curtabst.equals(this.fulltabst) == true ) return;
    		this.setUpLayoutData(fulltabst);
    	}
    	else
    	{
    		if( curtabst.equals(this.parttabst) == true ) return;
    		this.setUpLayoutData(parttabst);
    	}
    	this.setUpTabLayout();
	}
	
	/**
	 * 선언된 화면구성 변수의 초기화 메쏘드를 호출한다. (텍스트, 이미지설정 등)
	 */
	private void setUpData() 
	{
		if( this.getIntent().getStringExtra("TITLE") != null )
			hdrTitle.setText( this.getIntent().getStringExtra("TITLE") );
        
		mPager.getAdapter().notifyDataSetChanged();
		
		// With a single tab, swiping between pages is turned off.
		if( tabs.length == 1 )
		{
			mPager.setPagingEnabled(false);
		}
		else
		{
			mPager.setPagingEnabled(true);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#doResume()
	 */
	@Override
	public void doResume() {
		// Balances are refetched on every resume; the result arrives later in doWebResultCallback.
		this.loadFromServer();

		// The first resume selects tab 0; later resumes re-run the current tab's viewSelected so
		// its content refreshes.
		if( isLoaded == false )
		{
			isLoaded = true;
			onPageSelected(0);
		}
		else
		{
			onPageSelected(mPager.getCurrentItem());
		}
	}

	/**
	 * 부모액티비티에서 구현해야할 메쏘드.
	 * 자식프레그먼트에서 액션바 렌더링 및 기타작업이 가능하게 사용됨
	 */
	public int getPageCount() {
		// Reports 0 before setUpTabLayout has built tabs.
		return ( this.tabs == null ) ? 0 : this.tabs.length;
	}
	
	/**
	 * Delegates by index into tabs, so position must lie in 0..getPageCount()-1 and refer to a
	 * built page.
	 */
	public View getFragmentView( int position ) {
		return this.tabs[ position ].getFragmentView();
	}

	public void destroyFragmentView( int position )
	{
		this.tabs[ position ].destroyFragmentView();
	}
	
	@Override
	public void onPageSelected(int arg0) {
Log.d(tag,"public void onPageSelected(int arg0) {" + arg0 );
		// Each page selection from the action bar or a back-press reset loads that tab through its
		// viewSelected.
		tabs[arg0].viewSelected();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	
	/*****************************************************
	 * Server Interface Methods
	 *****************************************************/

	/**
	 * 서버로부터 내 포인트 정보를 가져온다.  
	 */
	private void loadFromServer() 
	{
		// Sends the base parameters from doc; the reply comes back through doWebResultCallback
		// under method name "getMyPoint".
		SkyWebServiceCaller.webServiceAction( this, "cas", "getMyPoint", doc.git().getBaseParam(), true );
	}
	
	@Override
	public void doWebResultCallback(String serviceName, String methodName, int errorCode, SkyDataMap result, SkyDataMap parammap) 
	{
		if( methodName.equals("getMyPoint") )
		{
			// An errorCode of 1 means success; the "pnt" submap carries the balance and membership
			// fields that setPntInfo reads.
			if( errorCode == 1 )
			{
				SkyDataMap pntmap	= result.getAsSkyMap("pnt");
	        	Log.i(tag, pntmap.toString() );
	            setPntInfo( pntmap );
			}
			else
			{
				// Shows the server's ErrSt message when one exists, otherwise a generic network
				// error string.
				if( result != null && result.checkSt("ErrSt") )
					Util.toastShort( result.getAsString("ErrSt") );
				else
					Util.toastShort( R.string.err_inet_com );
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#aliveOrDie()
	 */
	@Override
	public boolean aliveOrDie() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#doPause()
	 */
	@Override
	public void doPause() {
	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#OnSkyEvent(com.sky.and.event.SkyEvent)
	 */
	@Override
	public void OnSkyEvent(SkyEvent e) {
		int id = e.obj.getId();
	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The superclass handler runs first for every click.
		super.onClick(v);
		int id = v.getId();
		
		// hdrMenu is only visible when not a popup, and only then is the slide menu created, so
		// this toggle is reached in that case.
		if(      id == R.id.hdrMenu ) _left_main_menu.toggle();
		else{
			if( id == R.id.butPnt )
			{
    			Intent intent = new Intent( this, Point.class );
    			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity,
    			// closing the activities above it, instead of stacking another copy.
    			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
    			intent.putExtra( "AS_POP", "Y" );
    			intent.putExtra( "TAB", "GET" );
    			intent.putExtra( "TITLE", "무료포인트 충전" );
	    		this.startActivity(intent);
			}
			else if( id == R.id.butPntLog )
			{
    			Intent intent = new Intent( this, Point.class );
    			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
    			intent.putExtra( "AS_POP", "Y" );
    			intent.putExtra( "TAB", "LOG" );
    			intent.putExtra( "TITLE", "무료포인트 내역" );
	    		this.startActivity(intent);
			}
			else if( id == R.id.butPay )
			{
	    		// The payment activity class is supplied by doc; without BUY_WHAT it opens for a
	    		// membership payment, while butPst below adds BUY_WHAT="PST".
	    		Intent intent = new Intent( this, doc.git().getPayActClass() );
	    		intent.putExtra("AS_POP", "Y");
    			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
	    		this.startActivity(intent);
			}
			else if( id == R.id.butPayLog )
			{
	    		// The same log-list activity serves both histories; the WHAT extra (IABLOG or
	    		// PSTLOG) selects which one.
	    		Intent intent = new Intent( this, CasLogList.class );
    			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
	    		intent.putExtra( "TITLE", "인앱구매 내역" );
	    		intent.putExtra( "WHAT", "IABLOG" );
	    		this.startActivity( intent );
			}
			else if( id == R.id.butPst )
			{
	    		Intent intent = new Intent( this, doc.git().getPayActClass() );
	    		intent.putExtra( "AS_POP", "Y" );
    			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
	    		intent.putExtra( "TITLE", "하트 구매" );
	    		intent.putExtra( "BUY_WHAT", "PST" );
	    		this.startActivity(intent);
			}
			else if( id == R.id.butPstLog )
			{
	    		Intent intent = new Intent( this, CasLogList.class );
    			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
	    		intent.putExtra( "TITLE", "하트 내역" );
	    		intent.putExtra( "WHAT", "PSTLOG" );
	    		this.startActivity( intent );
			}
			else if( id == R.id.butPstCash )
			{
				// Forces the five-tab set first so the FORM tab exists, then jumps to it; in
				// fulltabst FORM is at index 2.
				if( curtabst.equals(this.fulltabst) == false ) { this.setUpLayoutData(fulltabst); this.setUpTabLayout(); }
				for( int i = 0 ; i < tabdatalist.size() ; i ++ )
					if( tabdatalist.get(i).isEqual("WHAT", "FORM") ) mPager.setCurrentItem( i );
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only EndPushDialog dismissals are handled; a RESULT of "OK" closes the screen and then
		// calls pushCloseAd.
		if ( dialog instanceof EndPushDialog ){
			// 응답 결과(선택값) 얻기
			EndPushDialog mDialog = (EndPushDialog)dialog;
			SkyDataMap response = mDialog.getResponse();
			if ( response.isEqual("RESULT", "OK" ) ) {
				finish();
				pushCloseAd();
			}
		}
	}
}
