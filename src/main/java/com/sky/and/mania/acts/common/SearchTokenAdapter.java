/*
 * Backs a list of search suggestions in which each row shows the shared typed prefix followed by
 * the rest of that item's TKN token. Rows come from an internal SkyDataList that setList replaces
 * and addAll appends to. Tapping a row builds a SkyEvent with the list, the tapped row, its
 * position and its data map, and passes it to the one registered OnSkyListener, if there is one.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

public class SearchTokenAdapter extends BaseAdapter {
    public String tag = this.getClass().getName();

    private Context base;
    private SkyDataList source = new SkyDataList();
    private OnSkyListener osl = null;
    /**
     * Prefix drawn at the start of every row; it is read at bind time, so a change shows only on
     * rows bound afterwards.
     */
    private String preSt = "";

    public void setPreSt(String preSt) {
        this.preSt = preSt;
    }

    public SkyDataList getSource() { return source; }
    public void setOnSkyListener(OnSkyListener osl) { this.osl = osl; }
    public SearchTokenAdapter(Context base) {
        this.base = base;
    }

    @Override
    public int getCount() {
        if (source == null || source.size() == 0) return 0;
        return source.size();
    }

    public void setList(SkyDataList source) {
        // Clearing first turns addAll's append into a replacement.
        this.source.clear();
        this.addAll(source);
    }

    public void removeAll() {
        this.source.clear();
        this.notifyDataSetChanged();
    }
    public void addAll(SkyDataList source) {
        // Null or empty input is ignored, with no change notification.
        if (source == null || source.size() == 0) return;
        this.source.addAll(source);
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return this.source.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int cpos, View cview, ViewGroup parent) {
        // A recycled row view is reused as it is; only a null one is inflated, with no parent
        // attached.
        if (cview == null) cview = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_search_token, null);
        // the event source is the list itself, so listeners can match it by id
        final View fview = parent;
        final SkyDataMap one = (SkyDataMap) this.getItem(cpos);
        LinearLayout layRow = (LinearLayout) cview.findViewById(R.id.layRow);
        TextView tvPreSt = (TextView) cview.findViewById(R.id.tvPreSt);
        TextView tvElseToken = (TextView) cview.findViewById(R.id.tvElseToken);

        tvPreSt.setText(preSt);
        String token = one.getAsString("TKN");
        // Drops as many leading characters as preSt has, without checking that they match; with
        // preSt "ab", token "abcd" shows "cd", and a token of two characters or fewer shows
        // nothing.
        tvElseToken.setText(token.length() > preSt.length() ? token.substring(preSt.length()) : "");

        // The listener is set on every bind so a recycled row reports its current position and
        // item.
        layRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkyEvent event = new SkyEvent(fview, v, cpos, one);
                if(osl != null) osl.OnSkyEvent(event);
            }
        });


        return cview;
    }
}
