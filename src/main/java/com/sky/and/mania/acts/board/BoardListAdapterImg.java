/*
 * Lays out board posts in a grid: each list row holds two thumbnail slots in portrait and four in
 * landscape, so one adapter position maps to a slice of the flat source list. Callers fill or edit
 * that list through setList, addAll, replaceBrd and deleteOne_brdseq, and each of these calls
 * notifyDataSetChanged. getView fills each slot with text, a distance, a play button and a
 * thumbnail queued on ChangImgLoader or YoutubeInfoLoader. The loader calls back into
 * changAfterApplyProcess to set the bitmap. Slot clicks reach the registered OnSkyListener with
 * the item's index in the flat list.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.LocationObsInterface;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.doc;
import com.sky.and.util.BsUtil;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.YoutubeInfoLoader;

public class BoardListAdapterImg
	extends BaseAdapter
	implements BoardListAdapterInterface, ChangImgLoaderInterface {
	/*===========================================================================
	 * Variable
	 *===========================================================================*/
	public String			tag							= getClass().getName();
	private static final int	PORT_IMG_NUM	= 2;									// portrate이미지 1열 갯수 
	private static final int	LAND_IMG_NUM	= 4;									// lanscape 이미지 1열 갯수

	/**
	 * Used for inflating rows and reading resources; getView also casts it to
	 * LocationObsInterface, so the context must implement that when geo posts and location
	 * permission are present.
	 */
	private Context				base;
	private int					itemperrow		= PORT_IMG_NUM;
	private SkyDataList			source			= new SkyDataList();
	private OnSkyListener		osl				= null;
	/**
	 * Starts true and is reset to true by removeAll; the adapter only stores it for callers.
	 */
	private boolean				hasMore			= true;
	private boolean				showKnd			= false;
	private boolean				showDtm			= true;

	/*===============================================================================
	 * CONSTRUCTOR
	 * ==============================================================================*/
	public BoardListAdapterImg(Context c) {
		base = c;
		// Picks the starting column count from the orientation at construction time.
		setDirection(base.getResources().getConfiguration().orientation);
		}

	@Override
	public SkyDataList getSource() { return source; }

	@Override
	public void setShowKnd(boolean isshow) { showKnd = isshow; }

	@Override
	public void setShowDtm(boolean isshow) { showDtm = isshow; }

	@Override
	public int getLastSeq() {
		// Returns -1 both for an empty list and for a negative BRD_SEQ on the last item, so
		// callers see one sentinel value.
		if (source == null || source.size() == 0) { return -1; }
		int ret = source.get(source.size() - 1).getAsInt("BRD_SEQ");
		if (ret < 0) { return -1; }
		return ret;
		}

	@Override
	public SkyDataMap getLastOne() {
		if (source == null || source.size() == 0) { return null; }
		return source.get(source.size() - 1);
		}

	@Override
	public void setHasMore(boolean bool) { hasMore = bool; }

	@Override
	public boolean getHasMore() { return hasMore; }

	@Override
	public void setOnSkyListener(OnSkyListener l) { osl = l; }

	@Override
	public void setDirection(int direction) {
		// Only changes the column count and does not notify, so getCount and getItem switch to the
		// new width on the next refresh. Any value other than landscape falls back to the portrait
		// width.
		switch (direction) {
			case Configuration.ORIENTATION_PORTRAIT:
				itemperrow = PORT_IMG_NUM;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				itemperrow = LAND_IMG_NUM;
				break;
			default:
				itemperrow = PORT_IMG_NUM;
				break;
			}
		}

	@Override
	public int getCount() {
		// An empty list still reports one row so getView can show the no-data message.
		if (source == null || source.size() == 0) { return 1; }
		// Rounds up: 5 posts at 2 per row give 2 full rows plus 1 for the leftover, so 3.
		if (source.size() % itemperrow == 0) {
			return source.size() / itemperrow;
			}
		else {
			return (source.size() / itemperrow) + 1;
			}
		}

	@Override
	public void setList(SkyDataList list) {
		// Clears without notifying; the single notify in addAll covers both steps.
		source.clear();
		addAll(list);
		}

	@Override
	public void removeAll() {
		hasMore = true;
		source.clear();
		notifyDataSetChanged();
		}

	@Override
	public void addAll(SkyDataList list) {
		source.addAll(list);
		notifyDataSetChanged();
		}

	@Override
	public void deleteOne_brdseq(String seq) {
		if (seq == null) { return; }
		// Scans from the end and removes only the first match found, so with duplicate BRD_SEQ
		// values only the last one goes. It notifies even when nothing matched.
		for (int i = source.size() - 1; i >= 0; i--) {
			if (source.get(i).isEqual("BRD_SEQ", seq)) {
				source.remove(i);
				break;
				}
			}
		notifyDataSetChanged();
		}

	@Override
	public void replaceBrd(SkyDataMap b) {
		if (b == null) { return; }
		for (int i = source.size() - 1; i >= 0; i--) {
			if (source.get(i).isEqual("BRD_SEQ", b.getAsString("BRD_SEQ"))) {
				// Merges the new fields into the existing map rather than replacing it, so the
				// item keeps its position and object identity.
				source.get(i).putAll(b);
				break;
				}
			}
		notifyDataSetChanged();
		}

	@Override
	public Object getItem(int position) {
		SkyDataList ret = new SkyDataList();

		// Returns the slice for one grid row, for example position 2 at 2 per row reads indices 4
		// and 5. Indices past the end are skipped, so the last row can hold fewer items.
		for (int i = position * itemperrow; i < (position * itemperrow) + itemperrow; i++) {
			if (source.size() > i) { ret.add(source.get(i)); }
			}

		return ret;
		}

	@Override
	public long getItemId(int position) {
		if (source == null || source.size() == 0) { return 0; }
		return position;
		}

	/**
	 * Indexes the flat list directly, not grid rows; it takes the same index as cpos in getView.
	 */
	public Object getItemWithRp(int position) { return source.get(position); }

	@Override
	public View getView(final int rp, View convertView, ViewGroup parent) {

		/*-------------------------------------------------------------------------------------
		 * 최종적으로 전달될 ROW
		 -------------------------------------------------------------------------------------*/
		final View clickRoot = parent;
		View row = convertView;

		//	-------------------------------------------------------------------------------------
		if (source == null || source.size() == 0) {	// 데이터가 없다.
			LayoutInflater inflater = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The no-data layout has no lay1, so the check below replaces it when it comes back
			// for recycling.
			row = inflater.inflate(R.layout.row_nodata, null);
			TextView tv = (TextView)row.findViewById(R.id.tvText);
			tv.setText(R.string.senten_nodata);
			return row;
			}

		/*-------------------------------------------------------------------------------------
		 * 뷰 인플레이션
		 -------------------------------------------------------------------------------------*/
		if ((convertView == null) || (convertView.findViewById(R.id.lay1) == null)) { // 전달받은 뷰가 없거나 엉뚱한 뷰라면
			LayoutInflater inflater = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.row_board_img, null);
			}

		//  데이터 접근
		final SkyDataList row_source = (SkyDataList)getItem(rp);
		// The four slots share one layout, so each child is later found with findViewWithTag
		// inside its own slot.
		final LinearLayout[] lay = {
			(LinearLayout)row.findViewById(R.id.lay1)
			, (LinearLayout)row.findViewById(R.id.lay2)
			, (LinearLayout)row.findViewById(R.id.lay3)
			, (LinearLayout)row.findViewById(R.id.lay4)
			};

		if (itemperrow < 4) {
			// Slots past the current column count are removed from the layout so the visible ones
			// share the row width.
			for (int i = itemperrow; i < 4; i++) { lay[i].setVisibility(View.GONE);	}
			}
		else {
			for (int i = itemperrow; i < 4; i++) { lay[i].setVisibility(View.VISIBLE);	}
			}

		for (int i = 0; i < itemperrow; i++) {
			if (row_source.size() > i) {
				lay[i].setVisibility(View.VISIBLE);
				}
			else {
				// Empty slots in a partly filled last row stay INVISIBLE, which keeps their space
				// so the filled slots keep the same width as in full rows.
				lay[i].setVisibility(View.INVISIBLE);
				}
			}

		for (int i = 0; i < row_source.size(); i++) {
			final SkyDataMap b = row_source.get(i);

			final ImageView ivImg = (ImageView)lay[i].findViewWithTag("ivImg");
			final TextView tvBrdKnd = (TextView)lay[i].findViewWithTag("tvBrdknd");
			final ImageView ivPlay = (ImageView)lay[i].findViewWithTag("ivPlay");
			final View layText = (View)lay[i].findViewWithTag("layText");
			final TextView tvNick = (TextView)lay[i].findViewWithTag("tvNick");
			final TextView tvTime = (TextView)lay[i].findViewWithTag("tvTime");
			final TextView tvCnt = (TextView)lay[i].findViewWithTag("tvCnt");
			final TextView tvGood = (TextView)lay[i].findViewWithTag("tvGood");
			final TextView tvSat = (TextView)lay[i].findViewWithTag("tvSat");
			final ImageView ivSns = (ImageView)lay[i].findViewWithTag("ivSns");
			final TextView tvRedNum = (TextView)lay[i].findViewWithTag("tvRedNum");
			final TextView tvWwwCnt = (TextView)lay[i].findViewWithTag("tvWwwCnt");
			final View layEtcs = (View)lay[i].findViewWithTag("layEtcs");
			final View butBsPlay = (View)lay[i].findViewWithTag("butBsPlay");
			final ImageView ivBsPlay = (ImageView)lay[i].findViewWithTag("ivBsPlay");
			final View layGeo = (View)lay[i].findViewWithTag("layGeo");
			final TextView tvDistance = (TextView)lay[i].findViewWithTag("tvDistance");

			//  카운트 설정
			tvSat.setText(b.getAsString("SAT_NUM"));
			tvGood.setText(b.getAsString("FAC_NUM"));
			// Prefers the REG_DTM_ST_GLB form of the date when it is set.
			if (b.checkSt("REG_DTM_ST_GLB")) {
				tvTime.setText(Util.getString(b.getAsString("REG_DTM_ST_GLB")));
				}
			else {
				tvTime.setText(Util.getString(b.getAsString("REG_DTM_ST")));
				}
			tvCnt.setText(b.getAsString("CNT"));
			tvRedNum.setText(Util.getString(R.string.word_lread) + ":" + b.getAsString("RED_NUM"));

			//  닉네임 설정
			if (b.getAsString("BRD_KND_CD").startsWith("SNS")) {
				tvNick.setText(b.getAsString("USR_ID"));
				ivSns.setVisibility(View.VISIBLE);
				if (b.isEqual("SNS_KND", "TWIT")) {
					ivSns.setImageResource(R.drawable.twitter);
					}
				else if (b.isEqual("SNS_KND", "FAC")) {
					ivSns.setImageResource(R.drawable.facebook);
					}
				else if (b.isEqual("SNS_KND", "INSTA")) {
					ivSns.setImageResource(R.drawable.instagram);
					}
				}
			else {
				ivSns.setVisibility(View.GONE);
				tvNick.setText(b.getAsString("NICK"));
				}

			//  GEO설정
			if (b.isEqual("GEO_YN", "Y")) {
				layGeo.setVisibility(View.VISIBLE);

				//  설치장소
				tvCnt.setText(b.getAsString("POS_NM"));

				//  거리계산
				if (LocationWorker.hasLocationPermission(base)) {
					Location cur = LocationWorker.getInstance().getCurrentLocation();
					// Registers the context as an observer each time a geo slot is bound.
					LocationWorker.getInstance().addLocationObserver((LocationObsInterface)base);
					String distanceSt = "- -";
					// Parse errors, or any other exception while building the distance, leave the
					// placeholder text.
					try {
						Location pos = new Location(LocationManager.GPS_PROVIDER);
						pos.setLatitude(Float.parseFloat(b.getAsString("POS_LAT")));
						pos.setLongitude(Float.parseFloat(b.getAsString("POS_LOG")));
						distanceSt = Util.getDistanceSt(pos.distanceTo(cur));
						}
					catch (Exception e) {}
					tvDistance.setText(distanceSt);
					}
				else {
					tvDistance.setVisibility(View.GONE);
					}
				}
			else {
				layGeo.setVisibility(View.GONE);
				}

			//- ---------------------------------------------------------------------------
			//- 이미지 설정
			//- ---------------------------------------------------------------------------
			layText.setVisibility(View.GONE);
			ivPlay.setVisibility(View.GONE);
			ivImg.setImageResource(R.drawable.noimage);

			// Image sources are tried in order: stored image, then YouTube thumbnail, then a WW
			// post whose TIT is used as a raw image URL. With none of these, the noimage
			// placeholder stays.
			if (b.checkSt("MDA_IMG_SEQ")) { // 컨텐츠 이미지가 존재하는 경우
				ChangImgLoader.getInstance().addToList(b.getAsString("MDA_IMG_SEQ"), ivImg, R.string.BrdThumbImgUrl, this, 300);
				}
			else if (b.checkSt("MOV_ID")) { // 유투브 컨텐츠 인 경우
				YoutubeInfoLoader.getInstance().addToList(b.getAsString("MOV_ID"), ivImg);
				ivPlay.setVisibility(View.VISIBLE);
				}
			else if (b.getAsString("BRD_KND_CD").startsWith("WW") && b.checkSt("TIT")) { // 웹 컨텐츠 인 경우
				ChangImgLoader.getInstance().addToList(b.getAsString("TIT"), ivImg, ChangImgLoader.RAW_URL, this, 300);
				}

			//  Board Knd
			SkyDataMap knd = doc.git().getBrdKnd(b.getAsString("BRD_KND_CD"));
			if (knd != null && showKnd) {
				tvBrdKnd.setVisibility(View.VISIBLE);
				tvBrdKnd.setText(knd.getAsString("BRD_KND_ST"));
				}
			else {
				tvBrdKnd.setVisibility(View.GONE);
				}

			//  날짜보기 여부
			if (showDtm) {
				tvTime.setVisibility(View.VISIBLE);
				}
			else {
				tvTime.setVisibility(View.GONE);
				}

			// Index of this post in the flat list: row 3 at 4 per row, slot 2 gives 4*3+2 = 14.
			final int cpos = itemperrow * rp + i;

			//  방송 재생 버튼
			if (b.getAsString("BRD_KND_CD").startsWith("MM") && b.checkSt("HOM_URL")) {
				butBsPlay.setVisibility(View.VISIBLE);
				// Shows the pause icon when BsUtil reports this post as the current one, otherwise
				// the play icon.
				if (BsUtil.getInstance().isThis(b)) {
					ivBsPlay.setImageResource(R.drawable.btn_bs_pause);
					}
				else {
					ivBsPlay.setImageResource(R.drawable.btn_bs_play);
					}
				butBsPlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The play button and the slot both send the same event data, so the
						// listener tells them apart by the clicked view.
						SkyEvent se = new SkyEvent(clickRoot, v, cpos, b);
						if (osl != null) { osl.OnSkyEvent(se); }
						}
					});
				}
			else {
				butBsPlay.setVisibility(View.GONE);
				}

			// 즐겨찾기, 추천수 표시/감춤
			if (b.getAsString("BRD_KND_CD").startsWith("WW") || b.getAsString("BRD_KND_CD").startsWith("MM")) {
				layEtcs.setVisibility(View.GONE);
				tvWwwCnt.setText(b.getAsString("CNT"));
				tvWwwCnt.setVisibility(View.VISIBLE);
				}
			else {
				layEtcs.setVisibility(View.VISIBLE);
				tvWwwCnt.setVisibility(View.GONE);
				}

			//  클릭 이벤트
			lay[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(clickRoot, v, cpos, b);
					if (osl != null) { osl.OnSkyEvent(se); }
					}
				});
			}
		return row;
		}

	@Override
	public Context getContext() {
		return base;
		}

	/*================================================================================
	 * 웹 이미지
	 *================================================================================*/
	@Override
	public int changCacheSecond(int vid) {
		// Every image, whatever its vid, gets the same cache lifetime from the
		// defaultImgAliveSeconds resource.
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}

	@Override
	public void changAfterApplyProcess(Bitmap bm, View view, int vid) {
		// Only the two vid values queued in getView are handled; a null bitmap leaves the noimage
		// placeholder in place.
		if (vid == R.string.BrdThumbImgUrl || vid == ChangImgLoader.RAW_URL) {
			if (bm == null) { return; }

			if (view != null) { ((ImageView)view).setImageBitmap(bm); }
			}
		}

	@Override
	public Bitmap changImgGenProcessor(Bitmap b, int vid) {
		// Returns the downloaded bitmap unchanged, with no resizing or effects.
		return b;
		}
	}
