/*
 * Binds ranking rows for a contributor list: it holds the row maps, inflates row_rankone for each
 * position and fills rank number, nickname, profile thumbnail, hearts, donation count and last
 * time. Clicks on a row or on its profile image are wrapped in a SkyEvent and forwarded to the
 * OnSkyListener given through setOnSkyListener. setList replaces the contents, addAll appends,
 * removeAll empties, and each of these refreshes the attached list view.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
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
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.DefaultChangImgHandler;
import com.sky.and.util.Util;

public class RankOneAdapter extends BaseAdapter {
    public String tag = this.getClass().getName();
    /**
     * Internal list owned by the adapter; setList and addAll add the given items into it instead
     * of adopting the passed list.
     */
    private SkyDataList source = new SkyDataList();
    private Context base = null;
    private OnSkyListener osl = null;

    public RankOneAdapter(Context _base) {
        base = _base;
    }

    public void setOnSkyListener(OnSkyListener _l) {
        osl = _l;
    }


    @Override
    public int getCount() {
        return source.size();
    }

    /**
     * Clears first and relies on addAll for the single refresh notification.
     */
    public void setList(SkyDataList _list) {
        source.clear();
        addAll(_list);
    }

    public void removeAll() {
        source.clear();
        this.notifyDataSetChanged();
    }

    public void addAll(SkyDataList _list) {
        source.addAll(_list);
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int cpos) {
        return source.get(cpos);
    }

    @Override
    public long getItemId(int cpos) {
        // Row id is the item's STR_RNK_SEQ read as an int.
        return source.get(cpos).getAsInt("STR_RNK_SEQ");
    }

    @Override
    public View getView(final int cpos, View convertView, ViewGroup parent) {
        View row = convertView;
        final View clickParent = parent;

        // Reuses a recycled row when available; otherwise inflates a new one without attaching it
        // to the parent.
        if (row == null) {
            LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = vi.inflate(R.layout.row_rankone, null);
        }
        final SkyDataMap d = (SkyDataMap) getItem(cpos);
        // Writes the position into the item map itself, so a listener receiving d can read it as
        // IDX.
        d.put("IDX", cpos);
        Util.log(d.toString());
        final View layRow = row.findViewById(R.id.layRow);
        final TextView tvTh = (TextView) row.findViewById(R.id.tvTh);
        final ImageView ivPrf = (ImageView) row.findViewById(R.id.ivPrf);
        final TextView tvNick = (TextView) row.findViewById(R.id.tvNick);
        final TextView tvStrPnt = (TextView) row.findViewById(R.id.tvStrPnt);
        final TextView tvGivNum = (TextView) row.findViewById(R.id.tvGivNum);
        final TextView tvLstDtm = (TextView) row.findViewById(R.id.tvLstDtm);

        // 항목 설정하기
        tvTh.setText(cpos+1+"");
        // 닉네임 설정
        tvNick.setText(d.getAsString("NICK"));
        // 이미지 설정
        ChangImgLoader.getInstance().addToList(d.getAsString("USR_SEQ"), ivPrf, R.string.prfThumbImgUrl, DefaultChangImgHandler.getInstance(), 300);
        // 하트 설정
        tvStrPnt.setText(Util.currencyNumber(d.getAsString("STR_PNT")) + " 개");
        // 기부 횟수 설정
        tvGivNum.setText("기부횟수:" + d.getAsString("GIV_NUM"));
        // 시간 설정
        tvLstDtm.setText("" + d.getAsString("LST_REG_DTM_ST"));

        // Listeners are set on every bind so a recycled row reports its current cpos and d; both
        // handlers build the same event and differ only in the clicked view v.
        layRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkyEvent evt = new SkyEvent(clickParent, v, cpos, d);
                // Without a registered listener the click is ignored.
                if (osl != null) {
                    osl.OnSkyEvent(evt);
                }
            }
        });

        ivPrf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkyEvent evt = new SkyEvent(clickParent, v, cpos, d);
                if (osl != null) {
                    osl.OnSkyEvent(evt);
                }
            }
        });
        return row;
    }

}
