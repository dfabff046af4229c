/*
 * Shows a flat list of chat band entries in a list view, two entries side by side in each row.
 * Entries live in source; setList, addAll, replaceOne and removeAll change it and refresh the
 * view, while getCount and getItem map each row position to a slice of source. getView builds a
 * new row for each call and fills its slots. Clicks on a slot or on its play button go to the
 * registered OnSkyListener as a SkyEvent. As the ChangImgLoaderInterface callbacks, it gives image
 * cache lifetimes and puts loaded bitmaps on their ImageView.
 */
package com.sky.and.mania.acts.chat;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.sky.and.util.BsUtil;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class ChatBandListAdapter extends BaseAdapter implements ChatListInterface, ChangImgLoaderInterface {
    public String tag = getClass().getName();
    private Context base;
    // Each list row shows this many entries side by side.
    private int itemperrow = 2;
    /**
     * Entries in display order; row n shows entries n*itemperrow up to the next row's first entry.
     */
    private SkyDataList source = new SkyDataList();
    private OnSkyListener osl = null;
    /**
     * Only stored and returned here for callers; nothing in this class reads it.
     */
    private boolean hasMore = true;
    /**
     * When true, a short last row gets an empty placeholder entry in its free slot.
     */
    private boolean canOpen = false;
    /**
     * The play button appears only when this is true and the entry has a BS_URL.
     */
    private boolean bsactive = false;

    public ChatBandListAdapter(Context con, boolean isbsactive)
    {
        base = con;
        bsactive = isbsactive;
    }

    public void setCanOpen(boolean canopen)
    {
        canOpen = canopen;
    }

    /**
     * Returns the BRD_SEQ of the last entry, or -1 when the list is empty or that value is
     * negative.
     */
    public int getLastKey()
    {
        if(source == null || source.size() == 0)
            return -1;
        int seq = source.get(source.size()-1).getAsInt("BRD_SEQ");
        return seq >= 0 ? seq : -1;
    }

    @Override
    public SkyDataList getSource() {
        return source;
    }

    @Override
    public void replaceOne( SkyDataMap rnew)
    {
        if(rnew == null || rnew.checkSt("CHT_SEQ") == false)
            return;
        for(int i=0; i<source.size(); i++)
        {
            SkyDataMap one = source.get(i);
            if(rnew.isEqual("CHT_SEQ", one.getAsString("CHT_SEQ")) == true) {
                source.get(i).putAll(rnew);
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public SkyDataMap getLastThing()
    {
        if(source == null || source.size() == 0)
            return null;
        SkyDataMap last = source.get(source.size()-1);
        if(last.checkSt("LST_ORD") == false)
            return null;
        SkyDataMap rmap = new SkyDataMap();
        rmap.put("START_ORD", last.getAsString("LST_ORD"));
        rmap.put("START_SEQ", last.getAsString("CHT_SEQ"));
        return rmap;
    }

    public SkyDataMap getLastOne()
    {
        if(source == null || source.size() == 0)
            return null;
        return source.get(source.size()-1);
    }

    @Override
    public void setHasMore(boolean ishas)
    {
        hasMore = ishas;
    }

    @Override
    public boolean getHasMore()
    {
        return hasMore;
    }


    @Override
    public void setOnSkyListener(OnSkyListener listener) {
        osl = listener;
    }

    @Override
    public int getCount() {
        if (source == null || source.size() == 0)
            return 1;
        if(source.size()%itemperrow == 0)
            return source.size()/itemperrow;
        return (source.size()/itemperrow)+1;
    }

    @Override
    public void setList(SkyDataList list) {
        source.clear();
        addAll(list);
    }

    public void removeAll()
    {
        source.clear();
        notifyDataSetChanged();
    }

    @Override
    public void addAll(SkyDataList result)
    {
        source.addAll(result);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        int loadpos = position*itemperrow;
        SkyDataList dlist = new SkyDataList();

        for(int i=loadpos; i<loadpos+itemperrow; i++)
        {
            if(source.size() > i)
                dlist.add(source.get(i));
        }
        return dlist;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int cpos, View convertView, ViewGroup parent) {
        // The parent is passed as the first SkyEvent argument by both click handlers below.
        View cview = parent;
        // An empty source shows a single no-data row in place of entries.
        if ((source == null || source.size() == 0)) {
            LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.row_nodata, null);
            ((TextView) convertView.findViewById(R.id.tvText)).setText(Util.getString(R.string.senten_nodata));
            return convertView;
        }
        LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Any recycled convertView is ignored, and a new row is inflated on each call.
        convertView = vi.inflate(R.layout.row_chat_band, null);
        SkyDataList rlist = (SkyDataList) getItem(cpos);
        // With 3 entries, row 1 holds entry 2 plus this blank map, which is then filled and made
        // clickable like a real entry.
        if (rlist.size() < itemperrow && canOpen == true)
            rlist.add(new SkyDataMap());

        // Only two slot layouts exist, so itemperrow must not exceed 2.
        LinearLayout[] laylist = new LinearLayout[2];
        laylist[0] = (LinearLayout)convertView.findViewById(R.id.lay1);
        laylist[1] = (LinearLayout)convertView.findViewById(R.id.lay2);
        for (int i=0; i<itemperrow; i++) {
            // INVISIBLE rather than GONE keeps the empty slot's space, so a lone entry keeps its
            // half width.
            if (rlist.size() > i)
                laylist[i].setVisibility(View.VISIBLE);
            else
                laylist[i].setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < rlist.size(); i++) {
            final SkyDataMap one = rlist.get(i);

            // Child views are found by tag inside each slot, so both slots share one set of tag
            // names.
            ImageView ivImg = (ImageView) laylist[i].findViewWithTag("ivImg");
            View layText = laylist[i].findViewWithTag("layText");

            ImageView ivJoin = (ImageView) laylist[i].findViewWithTag("ivJoin");
            TextView tvTit = (TextView) laylist[i].findViewWithTag("tvTit");
            TextView tvNick = (TextView) laylist[i].findViewWithTag("tvNick");
            TextView tvEtc = (TextView) laylist[i].findViewWithTag("tvEtc");
            TextView tvBadgeNum = (TextView) laylist[i].findViewWithTag("tvBadgeNum");
            View butBsPlay = (View)laylist[i].findViewWithTag("butBsPlay");
            ImageView ivBsPlay = (ImageView)laylist[i].findViewWithTag("ivBsPlay");

            // Shows the placeholder until the loader delivers this entry's thumbnail.
            ivImg.setImageResource(R.drawable.noimage);

            if(one.isEqual("JON_YN", "Y"))
            {
                ivJoin.setVisibility(View.VISIBLE);
            }
            else
            {
                ivJoin.setVisibility(View.GONE);
            }

            if(bsactive == false ||  one.checkSt("BS_URL") == false)
            {
                butBsPlay.setVisibility(View.GONE);
            }
            else
            {
                butBsPlay.setVisibility(View.VISIBLE);
                // Shows pause when BsUtil reports this entry as its current one, and play
                // otherwise.
                if(BsUtil.getInstance().isThis(one) == true)
                    ivBsPlay.setImageResource(R.drawable.btn_bs_pause);
                else
                    ivBsPlay.setImageResource(R.drawable.btn_bs_play);

                butBsPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener gets the parent, the clicked view, the row position and the
                        // entry, so it can tell the play button from the slot.
                        SkyEvent sevent = new SkyEvent(cview, v, cpos, one);
                        if (osl != null)
                            osl.OnSkyEvent(sevent);
                    }
                });
            }

            // Keyed by CHT_SEQ; ChatOTImgUrl is the cache-use id that changCacheSecond maps to the
            // hourly lifetime.
            ChangImgLoader.getInstance().addToList(one.getAsString("CHT_SEQ"), ivImg, R.string.ChatOTImgUrl, this, 300);

            tvTit.setText(one.getAsString("TIT"));

            if(one.isEqual("HAS_NEW", "Y")) {
                tvBadgeNum.setVisibility(View.VISIBLE);
                // A fixed "N" marks new activity instead of a count.
                tvBadgeNum.setText("N");
            }
            else
                tvBadgeNum.setVisibility(View.GONE);

            // Fills the form_jon_num template with the entry's JON_NUM as NUM.
            tvEtc.setText(Util.getString(R.string.form_jon_num, new SkyDataMap("NUM", one.getAsString("JON_NUM"))));
            tvNick.setText(""+one.getAsString("NICK"));

            laylist[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkyEvent sevent = new SkyEvent(cview, v, cpos, one);
                    if (osl != null)
                        osl.OnSkyEvent(sevent);
                }
            });
        }
        return convertView;
    }

    @Override
    public Context getContext() {
        return base;
    }

    @Override
    public int changCacheSecond(int cacheUse) {
        if(cacheUse == R.string.ChatOTImgUrl)
            return base.getResources().getInteger(R.integer.hourAliveImgSeconds);
        else
            return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
    }

    @Override
    public void changAfterApplyProcess(Bitmap reqimg, View reqView, int cacheUse) {
        if (reqView instanceof ImageView) {
            if (reqimg != null && reqView != null) {
                ((ImageView) reqView).setImageBitmap(reqimg);
            }
        }
    }

    @Override
    public Bitmap changImgGenProcessor(Bitmap orgimg, int cacheUse) {
        return orgimg;
    }
}
