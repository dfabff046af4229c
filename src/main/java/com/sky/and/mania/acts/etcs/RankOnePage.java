/*
 * Shows one ranking entry as a swipeable page: its name, period image, heart count and a bar
 * scaled against the top entry, above a refreshable list of member rows. The constructor copies
 * the given entry into rank, builds the views, then draws the header from rank and maxrnk. Member
 * rows load lazily through getRankOneList the first time viewSelected runs, or on a swipe.
 * webResultCallback merges the returned rank and maxrnk, redraws the header and fills the adapter.
 * invalidate clears isLoaded so the next viewSelected requests the list again.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.DefaultChangImgHandler;
import com.sky.and.util.Util;

public class RankOnePage extends PageFragmentInterface implements View.OnClickListener,OnSkyListener,SwipeRefreshLayout.OnRefreshListener{
	private String tag = "RankOnePage";
	private View myView = null;

	
	private TextView tvStrNm = null;
	private ImageView ivStr = null;
	private TextView tvStrPnt = null;
	private View butGive = null;
	private View butLnkGo = null;
	
	
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private RankOneAdapter adapter;

	/**
	 * Set to true as soon as the request is sent, not when it succeeds, so a failed load is
	 * retried only by a swipe or after invalidate.
	 */
	public boolean isLoaded = false;
	/**
	 * Period key compared against "DAY", "WEEK", "MONTH" and "YEAR"; it picks the header image and
	 * is sent as WHAT.
	 */
	private String What = "DAY";
	private View barGraph = null;
	private View barNull = null;
	private View butImgChange = null;
	
	private SkyDataMap rank = new SkyDataMap();
	/**
	 * Stays empty until a getRankOneList result supplies it; setUpData treats its STR_PNT as the
	 * full length of the bar.
	 */
	private SkyDataMap maxrnk = new SkyDataMap();
	
	
	//초기화
	public RankOnePage(CommonActivity base,SkyDataMap item,String what){
		this.base = base;
		
		// A null item leaves rank empty, so the header shows blanks until the server answers.
		if(item!=null)rank.putAll(item);
		
		this.What = what;
		
		// setUpLayout must run first because setUpData writes into the views it looks up.
		setUpLayout();
		setUpData();
	}
	
	
	//레이아웃 설정
	private void setUpLayout(){
		myView = LayoutInflater.from(base).inflate(R.layout.rankone_page, null);
		
		swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);
		
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		
		
		adapter = new RankOneAdapter(base);
		adapter.setOnSkyListener(this);
		lstMain.setAdapter(adapter);
		
		tvStrNm = (TextView)myView.findViewById(R.id.tvStrNm);
		ivStr = (ImageView)myView.findViewById(R.id.ivStr);
		tvStrPnt = (TextView)myView.findViewById(R.id.tvStrPnt);
		
		butGive = myView.findViewById(R.id.butGive);
		butLnkGo = myView.findViewById(R.id.butLnkGo);
		butGive.setOnClickListener(this);
		butLnkGo.setOnClickListener(this);
		
		
		barGraph = myView.findViewById(R.id.barGraph);
		barNull = myView.findViewById(R.id.barNull);
		
		butImgChange = myView.findViewById(R.id.butImgChange);
		butImgChange.setOnClickListener(this);
	}
	
	
	
	//데이터 설정
	private void setUpData(){
		tvStrNm.setText(rank.getAsString("STR_NM"));
		
		//img_seq조정
		String img_seq = rank.getAsString("IMG_SEQ");
		// Falls back to IMG_SEQ when the key for the current period is not set, for example What
		// "WEEK" with no WEK_IMG_SEQ.
		String nowImgSeq = img_seq;
		if("DAY".equals(What) && rank.checkSt("DAY_IMG_SEQ"))nowImgSeq = rank.getAsString("DAY_IMG_SEQ");
		
		if("WEEK".equals(What) && rank.checkSt("WEK_IMG_SEQ"))nowImgSeq = rank.getAsString("WEK_IMG_SEQ");
		
		if("MONTH".equals(What) && rank.checkSt("MON_IMG_SEQ"))nowImgSeq = rank.getAsString("MON_IMG_SEQ");
		
		if("YEAR".equals(What) && rank.checkSt("YER_IMG_SEQ"))nowImgSeq = rank.getAsString("YER_IMG_SEQ");
		
		ChangImgLoader.getInstance().addToList(nowImgSeq, ivStr, R.string.FileUrl, DefaultChangImgHandler.getInstance(), 300);
		
		
		tvStrPnt.setText("하트 "+Util.currencyNumber(rank.getAsString("STR_PNT")) + " 개");
		
		
		// An entry with a link shows the link button in place of the give button, so only one of
		// the two is ever visible.
		if(rank.checkSt("LNK_URL")){
			butGive.setVisibility(View.GONE);
			butLnkGo.setVisibility(View.VISIBLE);
		}else{
			butGive.setVisibility(View.VISIBLE);
			butLnkGo.setVisibility(View.GONE);
		}	
		
		Util.log("maxrnk : "+maxrnk);
		if(maxrnk.getAsInt("STR_PNT")>0){
			// Integer percentage of the top score, truncated: 250 hearts against a maximum of 1000
			// gives 25, so the bar gets weight 25 and the filler gets 75.
			int pcr = rank.getAsInt("STR_PNT") * 100 / maxrnk.getAsInt("STR_PNT"); 
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,pcr);
			barGraph.setLayoutParams(lp);
			
			lp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,100-pcr);
			barNull.setLayoutParams(lp);
		}else{
			// With no positive maximum the bar gets weight 0 and the filler gets 1, so the row
			// shows an empty bar.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,0);
			barGraph.setLayoutParams(lp);
			lp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);
			barNull.setLayoutParams(lp);
		}
	}
	
	
	public String getWhat(){
		return What;
	}
	
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	
	//OnSkyListener 구현
	public void OnSkyEvent(SkyEvent event){
		// Adapter events carry the row's data map in extraValue and the clicked child view in
		// objValue.
		if(event.obj.getId()==R.id.lstMain){
			SkyDataMap item = (SkyDataMap)event.extraValue;
			int viewId = ((View)event.objValue).getId();

			if (viewId == R.id.layRow || viewId == R.id.ivPrf) {
				// In bypass mode a row tap opens no profile.
				if(!doc.git().isByPass()){
					// The current user goes to MyInfo; anyone else goes to OneMemberView, keyed by
					// the row's USR_SEQ.
					if(doc.git().isMe(item)){
						Intent intent = new Intent(base,MyInfo.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
										| Intent.FLAG_ACTIVITY_NEW_TASK 
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						base.startActivity(intent);
					}else{
						Intent intent = new Intent(base,OneMemberView.class);
						intent.putExtra("TAR_SEQ",item.getAsString("USR_SEQ"));
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
										| Intent.FLAG_ACTIVITY_NEW_TASK 
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						base.startActivity(intent);
					}
				}
			}
			
		}
	}
	
	
	
	//SwipeRefreshLayout.OnRefreshListener 구현
	@Override
	public void onRefresh() {
		loadFromServer();
	}
	
	
	//서버에서 데이터 가져오는 부분
	private void loadFromServer(){
		// Empties the list before the request so old rows are not shown while the reload is
		// pending.
		adapter.removeAll();
		
		SkyDataMap param = doc.git().getBaseParam();
		param.put("STR_RNK_SEQ", rank.getAsString("STR_RNK_SEQ"));
		param.put("WHAT", What);
		SkyWebServiceCaller.webServiceAction(this,"maniam", "getRankOneList", param,true);
	}


	@Override
	public void invalidate() {
		isLoaded = false;
	}
	
	
	//팩스프래그 먼트 골격 함수
	@Override
	public void viewSelected() {
		if(!isLoaded){
			loadFromServer();
			isLoaded=true;
		}
	}
	@Override
	public void destroyFragmentView() {
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.layNoti){
		}else if(id == R.id.butGive){
			Intent intent = new Intent(base,RankGivePop.class);
			// The entry is passed to the popup as a serialized string.
			intent.putExtra("rank", rank.toTransString());
			base.startActivity(intent);
		}else if(id == R.id.butImgChange){
			Intent gallery  = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The pick result is handled by the host activity under RankOne.REQ_ACT_GALLERY; this
			// page's onActivityResult does nothing.
			base.startActivityForResult(gallery , RankOne.REQ_ACT_GALLERY);
		}else if(id == R.id.butLnkGo){
			String href = rank.getAsString("LNK_URL");
			Intent it  = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse(href));
			base.startActivity(it);	
		}
	}
	@Override
	public View getFragmentView() {
		return myView;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	@Override
	public void webResultCallback(String servcode,String method,int result,SkyDataMap data,SkyDataMap reqData) {
		if(method.equals("getRankOneList")){
			// Stops the refresh spinner on success and failure alike.
			swype.setRefreshing(false);
			if (result==1) {
				SkyDataList list = data.getAsSkyList("list");
				SkyDataMap nrank = data.getAsSkyMap("rank");
				SkyDataMap mrnk = data.getAsSkyMap("maxrnk");
				
				if (nrank!=null) {
					// putAll merges the response into the entry, so keys missing from the response
					// keep their earlier values.
					rank.putAll(nrank);
				}
				
				if (mrnk!=null) {
					maxrnk.putAll(mrnk);
				}
				
				setUpData();

				adapter.setList(list);
				
				
				// The image-change button appears only when the first row of the list is the
				// current user.
				if(list.size()==0 || !doc.git().isMe(list.get(0)))
					butImgChange.setVisibility(View.GONE);
				else
					butImgChange.setVisibility(View.VISIBLE);
			}else{
				// A server message in ErrSt is shown when present; otherwise a generic network
				// error is shown.
				if(data!=null && data.checkSt("ErrSt"))
					Util.toastShort(data.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
