/*
 * Lists comments in one of two ways. With a container, rebuild inflates every row into it
 * directly. Without one, it acts as a normal ListView adapter and only notifies the list. getView
 * fills a row from one comment map and attaches a single click listener to five views, which
 * passes the parent, the tapped view, the position and the row on to the listener. The
 * ChangImgLoaderInterface methods turn profile thumbnails into circles, choose cache lifetimes and
 * set loaded bitmaps.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

/**
 * 댓글 목록.
 * container 가 주어지면(BoardView) 그 안에 행을 직접 채우고, 없으면(BoardSatList) ListView 의 어댑터로 쓴다.
 * 이벤트 : SkyEvent(목록 또는 container, 누른 뷰, 위치, 행)
 */
public class SatListAdapter extends BaseAdapter implements ChangImgLoaderInterface {

	public String tag = this.getClass().getName();
	private Context base;
	private LinearLayout container = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * Affects only whether the delete button shows; setBoss redraws so existing rows pick up the
	 * change.
	 */
	private boolean isBoss = false;

	public SatListAdapter(Context base, LinearLayout container) {
		this.base = base;
		this.container = container;
	}

	public void setOnSkyListener(OnSkyListener osl) { this.osl = osl; }

	// 방장(채팅방 게시판)이면 다른 사람 댓글도 지울 수 있다.
	public void setBoss(boolean isBoss) {
		this.isBoss = isBoss;
		rebuild();
	}

	public void setList(SkyDataList list) {
		this.source.clear();
		// Copies the elements into the adapter's own list; null clears it.
		if(list != null) this.source.addAll(list);
		rebuild();
	}

	private void rebuild() {
		// Without a container, the ListView redraws itself; with one, each row is rebuilt, and
		// that container becomes the parent and the event source.
		if(container == null) {
			notifyDataSetChanged();
			return;
		}
		container.removeAllViews();
		// Loops over source.size(), so an empty list leaves the container empty rather than
		// showing the no-data row.
		for(int i = 0; i < source.size(); i++) {
			container.addView(getView(i, null, container));
		}
	}

	@Override
	public int getCount() {
		// Returns 1 on an empty list so that a ListView shows the single no-data row.
		if(source == null || source.size() == 0) return 1;
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		if(source == null || source.size() == 0) return new SkyDataMap();
		return source.get(position);
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final View cview = parent;
		LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(source == null || source.size() == 0) {
			convertView = inflater.inflate(R.layout.row_nodata, null);
			TextView tv = (TextView) convertView.findViewById(R.id.tvText);
			tv.setText(Util.getString(R.string.senten_nodata));
			return convertView;
		}

		// A recycled view is reused only if it is a comment row; the no-data row has no butSatDel
		// and is replaced.
		if(convertView == null || convertView.findViewById(R.id.butSatDel) == null) {
			convertView = inflater.inflate(R.layout.row_sat, null);
		}
		final SkyDataMap one = (SkyDataMap) getItem(pos);

		View layRow = convertView.findViewById(R.id.layRow);
		ImageView ivUsrImg = (ImageView) convertView.findViewById(R.id.ivUsrImg);
		TextView tvNick = (TextView) convertView.findViewById(R.id.tvNick);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
		TextView tvCnt = (TextView) convertView.findViewById(R.id.tvCnt);
		ImageView ivEmo = (ImageView) convertView.findViewById(R.id.ivEmo);
		View butSatDel = convertView.findViewById(R.id.butSatDel);
		View butSatCop = convertView.findViewById(R.id.butSatCop);

		tvNick.setText(one.getAsString("NICK"));

		if(one.checkSt("REG_DTM_ST_GLB")) tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST_GLB")));
		else tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST")));

		String cnx = one.getAsString("CNT");
		if(cnx == null) cnx = "";
		// A reply gets an "@nick" prefix in the context colour. Example: TAR_NICK "abc" with CNT
		// "hi" gives "@abc  hi", with the span over [0, 4) covering "@abc".
		if(one.checkSt("TAR_SEQ") && one.checkSt("TAR_NICK")) {
			SpannableStringBuilder spn =
					new SpannableStringBuilder("@" + one.getAsString("TAR_NICK") + "  " + cnx);
			spn.setSpan(
					new ForegroundColorSpan(base.getResources().getColor(R.color.color_context))
					, 0, one.getAsString("TAR_NICK").length() + 1
					, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvCnt.setText(spn);
			tvCnt.setVisibility(View.VISIBLE);
		} else if(Util.checkSt(cnx)) {
			tvCnt.setText(cnx);
			tvCnt.setVisibility(View.VISIBLE);
		} else {
			tvCnt.setText("");
			tvCnt.setVisibility(View.GONE);
		}

		if(one.checkSt("EMO_CD")) {
			ivEmo.setVisibility(View.VISIBLE);
			ChangImgLoader.getInstance().addToList(one.getAsString("EMO_CD"), ivEmo, R.string.emoIcoUrl, this);
		} else {
			ivEmo.setVisibility(View.GONE);
		}

		// The gender icon is a placeholder; unless isByPass holds, the loader later replaces it
		// with a circled thumbnail, sized by the trailing 50 argument.
		if(one.isEqual("SEX", "M")) ivUsrImg.setImageResource(R.drawable.sel_sex_male);
		else ivUsrImg.setImageResource(R.drawable.sel_sex_female);
		if(doc.git().isByPass()) {
			ivUsrImg.setImageResource(R.drawable.sel_sex_male);
		} else {
			ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		}

		boolean isMine = doc.git().isMe(one);
		// Delete shows for one's own comments, or for every comment when isBoss is set; copy shows
		// only on other users' comments.
		butSatDel.setVisibility(isMine || isBoss ? View.VISIBLE : View.GONE);
		butSatCop.setVisibility(isMine ? View.GONE : View.VISIBLE);

		// One listener serves all five views, so the receiver tells the actions apart by the
		// tapped view's id; pos and one are fixed when the row is built.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkyEvent ev = new SkyEvent(cview, v, pos, one);
				if(osl != null) osl.OnSkyEvent(ev);
			}
		};
		layRow.setOnClickListener(ocl);
		ivUsrImg.setOnClickListener(ocl);
		tvCnt.setOnClickListener(ocl);
		butSatDel.setOnClickListener(ocl);
		butSatCop.setOnClickListener(ocl);

		return convertView;
	}

	//이미지 로딩 관련 인터페이스 구현........................................................................
	@Override public Context getContext() { return this.base; }

	@Override public Bitmap changImgGenProcessor(Bitmap source, int eleid) {
		// Only profile thumbnails are circled; emoticons and other images keep their original
		// bitmap.
		if(eleid == R.string.prfThumbImgUrl) return Util.getCircledBitmap(source);
		return source;
	}

	@Override public int changCacheSecond(int eleid) {
		// The cache lifetime depends on the image kind: profile images, emoticons, or the default.
		if(eleid == R.string.prfThumbImgUrl) return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		else if(eleid == R.string.emoIcoUrl) return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override public void changAfterApplyProcess(Bitmap source, View ele, int urlid) {
		// A bitmap is applied only to an ImageView, and a null bitmap leaves the placeholder in
		// place.
		if( ! (ele instanceof ImageView)) return;
		if(source == null || ele == null) return;
		((ImageView)ele).setImageBitmap(source);
	}
}
