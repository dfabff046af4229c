/*
 * Lists user images from a SkyDataList for an Android list or grid. When the list is empty it
 * reports one row, which shows a "no data" layout. Otherwise each row inflates row_user_bimg and
 * queues the item's FIL_SEQ with ChangImgLoader, which calls back through the
 * ChangImgLoaderInterface methods below for the context, cache lifetime, bitmap processing and
 * final display. Taps on an image go to the registered OnSkyListener as a SkyEvent. setList,
 * addAll and removeAll change the shared source and then call notifyDataSetChanged.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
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
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.widgets.ImageViewSquare;

public class UserImgListAdatper extends BaseAdapter implements ChangImgLoaderInterface {
    public String tag = this.getClass().getName();
    /**
     * Created non-null, and getSource returns this same object, so edits made through it do not
     * call notifyDataSetChanged.
     */
    private SkyDataList source = new SkyDataList();

    private Context base = null;
    private OnSkyListener osl = null;

    public SkyDataList getSource() {
        return source;
    }

    public void setOnSkyListener(OnSkyListener osl){this.osl = osl;}

    public UserImgListAdatper(Context _base) {
        base = _base;
    }

    @Override
    public int getCount() {
        // An empty source still reports one row so the "no data" placeholder can be drawn: 0 items
        // gives a count of 1, 3 items gives 3.
        if (source == null || source.size() == 0)
            return 1;
        else
            return source.size();
    }

    /**
     * Clears first and relies on addAll for the single notifyDataSetChanged call.
     */
    public void setList(SkyDataList _List) {

        source.clear();
        addAll(_List);
    }

    public void removeAll() {
        source.clear();

        notifyDataSetChanged();
    }

    public void addAll(SkyDataList _List) {
        source.addAll(_List);

        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // The placeholder row gets a fresh empty map instead of indexing into the empty list.
        if (source == null || source.size() == 0)
            return new SkyDataMap();
        else
            return source.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's FIL_SEQ read as an int; the placeholder row uses 1.
        if (source == null || source.size() == 0)
            return 1;
        else
            return source.get(position).getAsInt("FIL_SEQ");
    }

    public void setDirection(int i){}

    @Override
    public View getView(final int cpos, View view, ViewGroup parent) {
        final ViewGroup listView = parent;

        if (source == null || source.size() == 0) {
            LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_nodata, null);

            TextView textView = (TextView) view.findViewById(R.id.tvText);
            textView.setText(R.string.senten_nodata);
        } else {
            // A recycled view is reused only if it holds ivImg; a recycled "no data" row lacks it,
            // so a real row layout is inflated instead.
            if (view == null || view.findViewById(R.id.ivImg) == null) {
                LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_user_bimg, null);
            }

            final SkyDataMap one = (SkyDataMap)getItem(cpos);
            Log.d(tag,one.toString());

            view.findViewById(R.id.layRow);
            ImageViewSquare ivImg     = (ImageViewSquare) view.findViewById(R.id.ivImg);
            ivImg.setByImg(1f,1f,0f,true);

            // The image is queued only when FIL_SEQ is set. The key goes with the
            // R.string.UsrThumbImgUrl resource id and this adapter as the callback target.
            if (one.checkSt("FIL_SEQ")) {
                ChangImgLoader.getInstance().addToList(one.getAsString("FIL_SEQ"), ivImg, R.string.UsrThumbImgUrl, this,300);
            }

            // The listener is set again on every bind, so it captures this row's position and map;
            // taps are dropped while no OnSkyListener is set.
            ivImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SkyEvent operById_AddMsg = new SkyEvent(listView, view, cpos, one);
                    if (osl != null) osl.OnSkyEvent(operById_AddMsg);
                }
            });
        }

        return view;
    }


    @Override
    public Context getContext() {
        return base;
    }

    @Override
    public int changCacheSecond(int kind){
        // Every kind gets the same cache lifetime, read from the defaultImgAliveSeconds integer
        // resource.
        return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
    }

    @Override
    public void changAfterApplyProcess(Bitmap bitmap, View view,int kind) {
        // A failed load (null bitmap) or a missing view is ignored; otherwise the view is the
        // ImageViewSquare passed to addToList.
        if (bitmap == null || view == null) return;

        ImageViewSquare ivImg = (ImageViewSquare)view;
        ivImg.setImageBitmap(bitmap);
        ivImg.requestLayout();
    }

    @Override
    public Bitmap changImgGenProcessor(Bitmap gen,int kind){
        return gen;
    }
}
