/*
 * Supplies rows for a selectable list, where each entry of an internal SkyDataList shows the text
 * stored under the key given at construction and a check image chosen by its SELECT_YN value.
 * Callers fill the list through setList, addAll or removeAll, and each of these notifies the
 * attached view. When the list is empty, the adapter still reports one row and draws a placeholder
 * message in it. A tap on a row goes to the listener set by setOnSkyListener as a SkyEvent
 * carrying the parent view and the row position.
 */
package com.sky.and.util;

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

public class ComboSelectAdapter extends BaseAdapter {

    private Context base = null;
    /**
     * Owned by the adapter and only changed in place, since setList copies the given entries into
     * it rather than keeping the caller's list.
     */
    private SkyDataList source = new SkyDataList();
    private String keyview = null;
    private OnSkyListener osl = null;

    public ComboSelectAdapter(Context c, String keyView) {
        base = c;
        keyview = keyView;
    }

    public void setOnSkyListener(OnSkyListener l) {
        osl = l;
    }

    /**
     * Reports 1 for an empty list so the view still asks getView for a row, which then draws the
     * no-data placeholder instead of reading an item.
     */
    public int getCount() {
        if(source==null || source.size()==0)
            return 1;
        return source.size();
    }

    public void setList(SkyDataList df) {
        source.clear();
        source.addAll(df);
        notifyDataSetChanged();
    }

    public void removeAll() {
        source.clear();
        notifyDataSetChanged();
    }

    public void addAll(SkyDataList df) {
        source.addAll(df);
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return source.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int cpos, View cview, final ViewGroup parent) {
        if(source==null || source.size()==0) {
            View nodata = ((LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_nodata, null);
            TextView tvText = nodata.findViewById(R.id.tvText);
            tvText.setText(R.string.senten_nodata);
            return nodata;
        }

        // A recycled view may be the placeholder row, which has no ivSelectCheck, so it is dropped
        // and a fresh combo row is inflated.
        if(cview!=null) {
            if(cview.findViewById(R.id.ivSelectCheck)==null)
                cview = null;
        }
        final View row = (cview==null)?((LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_combo_select, null):cview;
        SkyDataMap df = (SkyDataMap) getItem(cpos);

        View layRow = row.findViewById(R.id.layRow);
        ImageView ivSelectCheck = row.findViewById(R.id.ivSelectCheck);
        TextView tvMainView = row.findViewById(R.id.tvMainView);

        tvMainView.setText(df.getAsString(keyview));
        // Only the value Y under SELECT_YN shows the checked image; any other value shows the
        // unchecked one.
        if(df.isEqual("SELECT_YN", "Y"))
            ivSelectCheck.setImageResource(R.drawable.check_on);
        else
            ivSelectCheck.setImageResource(R.drawable.check_off);

        row.findViewById(R.id.layRow).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v){
                // the event source is the list itself, so listeners can match it by id
                SkyEvent se = new SkyEvent(parent, v, cpos);
                if(osl!=null)
                    osl.OnSkyEvent(se);
            }
        });
        return row;
    }

}
