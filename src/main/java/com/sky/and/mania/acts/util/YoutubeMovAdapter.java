/*
 * Backs a list of video rows, each a SkyDataMap in one SkyDataList, where a row marked "SEL_YN" =
 * "Y" counts as selected and carries its place in "ORD". getView shows the title, description, a
 * lock for "PUB_YN" = "N", and either an add button or the order number, then queues the thumbnail
 * load through YoutubeInfoLoader. getSelected and genOrd both filter on "SEL_YN" and sort by
 * "ORD", and genOrd renumbers those orders. Clicks on the row or the play icon go as a SkyEvent to
 * the listener from setOnSkyListener, if one is set.
 */
package com.sky.and.mania.acts.util;

import android.content.Context;
import android.util.Log;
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
import com.sky.and.widgets.YoutubeInfoLoader;

import java.util.Collections;

public class YoutubeMovAdapter extends BaseAdapter{

    public String                tag = getClass().getName() ;

    /**
     * Backing list read by position in getCount, getItem and getItemId; it is only replaced
     * through setList, addAll and removeAll.
     */
    private SkyDataList         source  = new SkyDataList();

    private Context             base ;

    private OnSkyListener         osl = null;

    public YoutubeMovAdapter(Context base) {

        this.base = base;

    }

    /**
     * The result is a new list, but its entries are the same map objects held in source, ordered
     * by MapCompareAsInt on "ORD" with argument 1.
     */
    public SkyDataList             getSelected() {

        SkyDataList output = new SkyDataList();

        for( int i=0; i < source.size(); i++) {
            if (source.get(i).isEqual("SEL_YN", "Y")) {
                output.add(source.get(i));
            }
        }

        Collections.sort(output, new MapCompareAsInt("ORD", 1));

        return output;
    }

    /**
     * Renumbering writes into the shared maps, so the rows in source get the new "ORD" values:
     * selected orders that sort as 2, 5, 9 become 1, 2, 3, and 4 is returned as the next order. It
     * does not call notifyDataSetChanged.
     */
    public int          genOrd() {
        SkyDataList output = new SkyDataList();

        for( int i=0; i < source.size(); i++) {
            if (source.get(i).isEqual("SEL_YN", "Y")) {
                output.add(source.get(i));
            }
        }

        Collections.sort(output, new MapCompareAsInt("ORD", 1));
        Log.d(tag, output.toString());
        int count = 0;
        for( int i=0; i < output.size(); i++) {
            count++;
            output.get(i).put("ORD", count);
        }

        return output.size()+1;
    }
    public void setOnSkyListener( OnSkyListener statusL ) {

        this.osl = statusL;

    }

    @Override
    public int getCount() {
        return source.size();
    }

    /**
     * Clears without notifying, then lets addAll notify once for the new contents.
     */
    public void             setList(SkyDataList list) {

        source.clear();
        addAll(list);


    }

    public void removeAll() {

        source.clear();
        notifyDataSetChanged();
    }
    public void   addAll(SkyDataList nl) {

        source.addAll(nl);
        notifyDataSetChanged();

    }

    @Override
    public Object getItem(int position) {
        return source.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Uses the row's "BRD_SEQ" as the id, and 0 when the list is empty.
        return (source == null || source.size() == 0 ) ? 0 : source.get(position).getAsInt("BRD_SEQ");
    }

    @Override
    public View getView(final int cpos, View v, final ViewGroup parent) {
        // Reuses the recycled row view when given, otherwise inflates row_youtube with no parent.
        final View cview = v != null ? v : ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.row_youtube, null);

        final SkyDataMap one = (SkyDataMap)getItem(cpos);

        View layRow = cview.findViewById(R.id.layRow);
        ImageView ivImg = cview.findViewById(R.id.ivImg);
        final ImageView ivButton = cview.findViewById(R.id.ivButton);
        TextView tvOrd = cview.findViewById(R.id.tvOrd);
        ImageView ivPlay = cview.findViewById(R.id.ivPlay);
        ImageView ivLock = cview.findViewById(R.id.ivLock);
        TextView tvTit = cview.findViewById(R.id.tvTit);
        TextView tvDesc = cview.findViewById(R.id.tvDesc);

        tvTit.setText(one.getAsString("title"));
        tvDesc.setText(one.getAsString("DESC"));

        // Resets the thumbnail to the placeholder so a recycled row does not show the previous
        // video's image until the loader fills it.
        ivImg.setImageResource(R.drawable.img_null_169img);

        // Selected rows swap the add button for their order number, and unselected rows do the
        // reverse.
        if (one.isEqual("SEL_YN", "Y")) {
            ivButton.setVisibility(View.GONE);
            tvOrd.setVisibility(View.VISIBLE);
            tvOrd.setText(one.getAsString("ORD"));
        } else {
            ivButton.setVisibility(View.VISIBLE);
            tvOrd.setVisibility(View.GONE);
        }

        // 비공개인 경우 잠금 표시
        if (one.isEqual("PUB_YN", "N")) {
            Log.d(tag, "PUB_YN is N");
            ivLock.setVisibility(View.VISIBLE);
        } else {
            Log.d(tag, "PUB_YN is Y");
            ivLock.setVisibility(View.GONE);
        }

        layRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries the clicked view, so one listener can tell a row click from a
                // play click for the same position and map.
                SkyEvent event1 = new SkyEvent(parent, v, cpos, one);
                if(osl != null) osl.OnSkyEvent(event1);
            }
        });
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkyEvent event1 = new SkyEvent(parent, v, cpos, one);
                if(osl != null) osl.OnSkyEvent(event1);
            }
        });

        // Queues the thumbnail load keyed by the row's "id" into this row's image view.
        YoutubeInfoLoader.getInstance().addToList(one.getAsString("id"), ivImg);

        return cview;

    }

}
