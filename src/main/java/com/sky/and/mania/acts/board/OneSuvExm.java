/*
 * Shows one survey option as a row holding the option text and, in mode 0 only, its vote count
 * when EXM_NUM is present. The layout is inflated straight into this LinearLayout. Tapping the row
 * sends a SkyEvent, with this view as source, the laySuvExm id and the row's map, to the one
 * listener set through setOnSkyListener.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

/**
 * 설문 항목 하나 (VOTE_DATA.SUV_LST 의 한 행 : SUV_EXM_SEQ, EXM_CNT 항목글, EXM_NUM 득표수).
 * mode 0 : 글보기(투표), mode 1 : 글쓰기 폼(득표수 없음)
 */
public class OneSuvExm extends LinearLayout implements View.OnClickListener {
	private String tag = this.getClass().getName();
	private OnSkyListener osl = null;
	private SkyDataMap data = null;
	/**
	 * 0 shows counts, as when viewing a post; any other value hides them, and SuvForm passes 1.
	 */
	private int mode = 0;

	private View laySuvExm = null;
	private TextView tvExm = null;
	private TextView tvExmNum = null;

	public OneSuvExm(SkyDataMap data, Context context){
		this(data, context, 0);
	}

	public OneSuvExm(SkyDataMap data, Context context, int mode){
		super(context);
		this.data = data;
		this.mode = mode;
		init(context);
	}

	private void init(Context context){
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.w_suv_exm, this);

		laySuvExm = this.findViewById(R.id.laySuvExm);
		tvExm = (TextView)this.findViewById(R.id.tvExm);
		tvExmNum = (TextView)this.findViewById(R.id.tvExmNum);

		tvExm.setText(this.data.getAsString("EXM_CNT"));
		if (mode == 0 && this.data.checkSt("EXM_NUM")){
			tvExmNum.setVisibility(View.VISIBLE);
			tvExmNum.setText(this.data.getAsString("EXM_NUM") + Util.getString(R.string.word_suv_vote_num));
		}else{
			tvExmNum.setVisibility(View.GONE);
		}

		laySuvExm.setOnClickListener(this);
	}

	/**
	 * Returns the same map that was passed in, so callers can find and remove that entry in their
	 * own list.
	 */
	public SkyDataMap getData(){ return this.data; }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.laySuvExm) {
			this.dispatchOnSkyListener(new SkyEvent(this, v, R.id.laySuvExm, this.data));
		}
	}

	public void dispatchOnSkyListener(SkyEvent sv){
		// With no listener set, the tap is dropped.
		if (this.osl == null) return;
		this.osl.OnSkyEvent(sv);
	}
	public void setOnSkyListener(OnSkyListener listener){this.osl = listener; }
}
