/*
 * Feeds a point-history list from a `SkyDataList` of row maps. When there are no rows it reports
 * one placeholder row that renders a "no data" view. Otherwise each row shows a count, a time, a
 * reason label looked up in a code table, and an amount coloured by `SIGN`. It also exposes the
 * last row and its `STR_PNT_LOG_SEQ`, plus a `hasMore` flag that it only stores. Row taps are
 * forwarded as `SkyEvent`s to the registered listener.
 */
package com.sky.and.mania.acts.cas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.CodeData;
import com.sky.and.util.Util;

public class StarPointLogListAdapter extends BaseAdapter{

	public String tag=getClass().getName();
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	private Context base;
	/**
	 * Starts true and is only stored and returned here.
	 */
	private boolean hasMore=true;
	/**
	 * The reason code table is loaded once in the constructor and used to turn `BY_WHT` codes into
	 * labels.
	 */
	private SkyDataList whatds=null;
	
	public StarPointLogListAdapter(Context base){
		this.base=base;
		this.whatds = CodeData.getStarPointWhat();
		Util.log("whatds : "+whatds.toString());
	}
	
	public SkyDataList getSource(){
		return source;
	}
	
	/**
	 * Returns null when the list is empty or when the last row has no sequence value.
	 */
	public String getLastSeq(){
		if(source==null || source.size()==0)
			return null;
		SkyDataMap one=source.get(source.size()-1);
		if(!one.checkSt("STR_PNT_LOG_SEQ"))
			return null;
		else
			return one.getAsString("STR_PNT_LOG_SEQ");
	}
	public SkyDataMap getLastOne(){
		if(source==null || source.size()==0)
			return null;
		return source.get(source.size()-1);
	}
	
	public void setHasMore(boolean more){
		this.hasMore=more;
	}
	
	public boolean getHasMore(){
		return this.hasMore;
	}

	public void setOnSkyListener(OnSkyListener osl){
		this.osl=osl;
	}	
	@Override
	public int getCount() {
		// Reports one row for an empty list so the placeholder message can be drawn.
		if(source==null || source.size()==0)
			return 1;
		return source.size();
	}
	
	/**
	 * Replaces the contents. Notification happens once, through `addAll`.
	 */
	public void setList(SkyDataList list){
		source.clear();
		this.addAll(list);
	}


	public void removeAll(){
		source.clear();
		
		this.notifyDataSetChanged();
	}

	public void addAll(SkyDataList list){
		source.addAll(list);		
		this.notifyDataSetChanged();
	}
	@Override
	public Object getItem(int location) {
		// An empty list yields a fresh empty map, matching the single placeholder row counted
		// above.
		if(source==null || source.size()==0)
			return new SkyDataMap();
		return source.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public View getView(final int cpos,View convertView, ViewGroup parent) {
    	// The parent list view is captured as the source for click events.
    	final View cview = parent;
    	if(source==null || source.size()==0){
    		LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View noDataView = inflater.inflate(R.layout.row_nodata, null);
        	((TextView)noDataView.findViewById(R.id.tvText)).setText(Util.getString(R.string.senten_nodata));
    		return noDataView;
    	}

    	View v = convertView;

    	// A recycled view may be the no-data placeholder; the missing `tvCnt` reveals the wrong
    	// layout, so a row layout is inflated instead.
    	if(v==null || v.findViewById(R.id.tvCnt) == null){
	        LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = inflater.inflate(R.layout.row_strpnt_log, null);
    	}

        final SkyDataMap one = (SkyDataMap)getItem(cpos);

        View layRow		= v.findViewById(R.id.layRow);
        ImageView ivInOut	= (ImageView)v.findViewById(R.id.ivInOut);
        TextView tvCnt	= (TextView)v.findViewById(R.id.tvCnt);
        TextView tvTime	= (TextView)v.findViewById(R.id.tvTime);
        TextView tvWhat	= (TextView)v.findViewById(R.id.tvWhat);
        ImageView ivPnt	= (ImageView)v.findViewById(R.id.ivPnt);
        TextView tvPnt	= (TextView)v.findViewById(R.id.tvPnt);
        
        tvCnt.setText(one.getAsString("CNT"));
        // Prefers `REG_DTM_ST_GLB` and falls back to `REG_DTM_ST`.
        if(one.checkSt("REG_DTM_ST_GLB"))
        tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST_GLB")));
        else
            tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST")));

        
        // `SIGN` "P" is drawn blue; any other value, including a missing one, is drawn red.
        if(one.isEqual("SIGN", "P")){
            ivInOut.setImageResource(R.drawable.point_ico_lblue);
            tvWhat.setTextColor(base.getResources().getColor(R.color.color_cas_blue));
            ivPnt.setImageResource(R.drawable.point_ico_pblue);
        	tvPnt.setTextColor(base.getResources().getColor(R.color.color_cas_blue));
        }else{
            ivInOut.setImageResource(R.drawable.point_ico_rred);
            tvWhat.setTextColor(Color.RED);
        	tvPnt.setTextColor(Color.RED);
            ivPnt.setImageResource(R.drawable.point_ico_pred);
        }

        tvPnt.setText(Util.currencyNumber(one.getAsString("STR_PNT")));
        
        tvWhat.setText(CodeData.getCdSt(whatds, one.getAsString("BY_WHT")));

        layRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the list, the tapped view, the position and the row map.
                // Nothing happens when no listener is set.
                SkyEvent event = new SkyEvent(cview, v, cpos, one);
                //이쪽으로 Event 전달.
                if(osl!=null)
                    osl.OnSkyEvent(event);
            }
        });

        return v;
    }

}
