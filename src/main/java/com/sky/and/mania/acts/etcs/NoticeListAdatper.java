/*
 * Backs a list of board notices with a SkyDataList and turns each entry into a row view. Callers
 * fill it with setList or addAll, page with getLastSeq and the hasMore flag, and patch single rows
 * with deleteOne_brdseq or replaceBrd; each of these calls notifyDataSetChanged. When the list is
 * empty the adapter still reports one row and draws a no-data message in it. Row clicks go out as
 * SkyEvent objects to the listener given to setOnSkyListener.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

    public class NoticeListAdatper extends BaseAdapter{

        public String tag = getClass().getName();
        private SkyDataList source = new SkyDataList();
        private OnSkyListener osl = null;
        private Context base;
        private boolean hasMore = true;

        public NoticeListAdatper(Context c) {
            this.base = c;
        }

        /**
         * Returns BRD_SEQ of the last entry, the point to continue paging from; gives -1 when the
         * list is empty or that value is negative.
         */
        public int getLastSeq() {
            if(source == null || source.size() == 0) return -1;
            int minSeq = source.get(source.size()-1).getAsInt("BRD_SEQ");
            if(minSeq < 0 ) return -1;
            return minSeq;
        }

        public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }
        public boolean getHasMore() { return hasMore; }

        public void setOnSkyListener(OnSkyListener li){ osl = li; }


        public int getCount() {
            // Reports one row, not zero, when empty, so getView gets called and can show the
            // no-data message.
            if(source == null || source.size() == 0) return 1;
            return source.size();
        }

        public void setList(SkyDataList sddlist) {
            // Clears first so the new list replaces the old one rather than being appended; addAll
            // then refreshes the view.
            source.clear();
            addAll(sddlist);
        }

        public void removeAll() {
            // Also sets hasMore back to true, so paging can start over.
            hasMore = true;
            source.clear();
            notifyDataSetChanged();
        }

        public void addAll(SkyDataList sddlist) {
            source.addAll(sddlist);
            notifyDataSetChanged();
        }

        public void deleteOne_brdseq(String m_no) {
            if(m_no == null) return;
            // Scans from the end and removes only the first match found there, then refreshes even
            // if nothing matched.
            for(int i = source.size()-1;i>=0;i--){
                if(source.get(i).isEqual("BRD_SEQ", m_no)){ source.remove(i); break; }
            }
            notifyDataSetChanged();
        }

        public void replaceBrd(SkyDataMap newdata){
            if(newdata == null) return;
            for(int i = source.size()-1;i>=0;i--){
                if(source.get(i).isEqual("BRD_SEQ", newdata.getAsString("BRD_SEQ"))){
                    // Merges newdata into the stored map in place, so fields missing from newdata
                    // keep their old values.
                    source.get(i).putAll(newdata);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public Object getItem(int position) {
            if(source == null || source.size() == 0) return new SkyDataMap();
            return source.get(position);
        }

        public long getItemId(int position) {
            if(source == null || source.size() == 0) return 0;
            return source.get(position).getAsInt("BRD_SEQ");
        }



        public View getView(final int cpos, View cview, ViewGroup arg2) {
            if(source == null || source.size() == 0){
                cview = ((LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_nodata, null); TextView tvText = (TextView) cview.findViewById(R.id.tvText);
                tvText.setText(Util.getString(R.string.senten_nodata));
                return cview;
            }
            // A recycled view without ivUsrImg, such as the no-data row, lacks the notice fields,
            // so a fresh row_notices is inflated.
            if (cview == null || cview.findViewById(R.id.ivUsrImg) == null ) {
                cview = ((LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_notices, null);
            }

            final View obj = arg2;
            final SkyDataMap one = (SkyDataMap) getItem(cpos);

            View layRow = cview.findViewById(R.id.layRow);
            TextView tvTit = (TextView)cview.findViewById(R.id.tvTit);
            TextView tvTime = (TextView)cview.findViewById(R.id.tvTime);

            tvTit.setText(one.getAsString("TIT"));

            // Prefers REG_DTM_ST_GLB and falls back to REG_DTM_ST when it is not set.
            if(one.checkSt("REG_DTM_ST_GLB")) tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST_GLB")));
            else tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST")));

            // The listener is set anew on each bind, so a recycled view reports its current
            // position and data.
            layRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SkyEvent event = new SkyEvent(obj, view, cpos, one);
                    if(osl != null) osl.OnSkyEvent(event);
                }
            });

            return cview;
        }


    }
