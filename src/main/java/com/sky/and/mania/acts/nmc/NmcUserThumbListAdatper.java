package com.sky.and.mania.acts.nmc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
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
import com.sky.and.util.CodeData;
import com.sky.and.util.Util;

public class NmcUserThumbListAdatper extends BaseAdapter implements NmcUserListAdaterInterface, ChangImgLoaderInterface {
    public String tag = getClass().getName();
    private Context base;
    private int itemperrow = 6;
    private static final int PREFER_WIDTH = 150;
    private static final int MAX_IMG_NUM = 6;
    private SkyDataList source = new SkyDataList();
    private OnSkyListener osl = null;
    private boolean hasMore = true;
    private SkyDataList locds = null;
    private SkyDataList purds = null;
    private String nmc_loc_yn = null;

    public NmcUserThumbListAdatper(Context base) {
        Log.d(tag, "NmcUserThumbListAdatper NmcUserThumbListAdatper NmcUserThumbListAdatper");
        this.base = base;
        setDirection(base.getResources().getConfiguration().orientation);
        locds = CodeData.getLoc();
        purds = CodeData.getNmcPur();
    }

    public void setDirection(int dir) {
        int itempers = Util.getScreenWidthDp(base) / PREFER_WIDTH;
        if (itempers < 2) itempers = 2;
        if (itempers > MAX_IMG_NUM) itempers = MAX_IMG_NUM;
        itemperrow = itempers;
    }

    public SkyDataList getSource() {
        return source;
    }

    public void removeUser(String usrSeq) {
        for (int i = source.size() - 1; i >= 0; i--) {
            if (!source.get(i).isEqual("USR_SEQ", usrSeq)) continue;
            source.remove(i);
        }
    }

    public String getLastOrd() {
        if (source == null || source.size() == 0) return null;
        if (!source.get(source.size() - 1).checkSt("USR_ORD")) return null;
        return source.get(source.size() - 1).getAsString("USR_ORD");
    }

    public SkyDataMap getLastOne() {
        if (source == null || source.size() == 0) return null;
        return source.get(source.size() - 1);
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public void setOnSkyListener(OnSkyListener osl) {
        this.osl = osl;
    }

    public int getSourceCount() {
        return source == null || source.size() == 0 ? 0 : source.size();
    }

    @Override
    public int getCount() {
        if (source == null || source.size() == 0) return 0;
        if (source.size() % itemperrow == 0) {
            return source.size() / itemperrow;
        }
        return source.size() / itemperrow + 1;
    }

    public void setList(SkyDataList list) {
        source.clear();
        addAll(list);
    }

    public void removeAll() {
        source.clear();
        notifyDataSetChanged();
    }

    public void addAll(SkyDataList list) {
        source.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        SkyDataList res = new SkyDataList();
        for (int i = position * itemperrow; i < position * itemperrow + itemperrow; ++i) {
            if (source.size() <= i) continue;
            res.add(source.get(i));
        }
        return res;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final View cview = convertView == null ? LayoutInflater.from(base).inflate(R.layout.row_nmc_usr_thumb, null) : convertView;
        SkyDataList ordata = (SkyDataList) getItem(position);
        LinearLayout[] adds = new LinearLayout[]{(LinearLayout) cview.findViewById(R.id.lay1), (LinearLayout) cview.findViewById(R.id.lay2), (LinearLayout) cview.findViewById(R.id.lay3), (LinearLayout) cview.findViewById(R.id.lay4), (LinearLayout) cview.findViewById(R.id.lay5), (LinearLayout) cview.findViewById(R.id.lay6)};
        int es = itemperrow < adds.length ? itemperrow : 0;
        while (es < adds.length) {
            adds[es].setVisibility(8);
            ++es;
        }
        for (int j = 0; j < itemperrow; ++j) {
            if (ordata.size() > j) {
                adds[j].setVisibility(0);
                continue;
            }
            adds[j].setVisibility(4);
        }
        for (int k = 0; k < ordata.size(); ++k) {
            final int cpos = k + itemperrow * position;
            final SkyDataMap one = ordata.get(k);
            ImageView ivUsrImg = (ImageView) adds[k].findViewWithTag("ivUsrImg");
            TextView tvTlkNm = (TextView) adds[k].findViewWithTag("tvTlkNm");
            TextView tvLocSt = (TextView) adds[k].findViewWithTag("tvPurSt");
            TextView tvAge = (TextView) adds[k].findViewWithTag("tvEtc");
            TextView tvDistance = (TextView) adds[k].findViewWithTag("tvDistance");
            if (one.isEqual("SEX", "M")) {
                ivUsrImg.setImageResource(R.drawable.sel_sex_male);
            } else {
                ivUsrImg.setImageResource(R.drawable.sel_sex_female);
            }
            View butAsk = adds[k].findViewWithTag("butAsk");
            ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 300);
            if (doc.git().isMe(one)) {
                butAsk.setVisibility(8);
            } else {
                butAsk.setVisibility(0);
                butAsk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SkyEvent evt = new SkyEvent(parent, v, cpos, one);
                        if (osl != null) osl.OnSkyEvent(evt);
                    }
                });
            }
            tvTlkNm.setText(one.getAsString("TLK_NM"));
            tvLocSt.setText(CodeData.getCdSt(purds, one.getAsString("PUR_CD")));
            if (nmc_loc_yn == null)
                this.nmc_loc_yn = this.base.getResources().getString(R.string.nmc_loc_yn);

            tvAge.setText("(" + one.getAsString("AGE") + ")");

            if (one.checkSt("DIST_ST"))
                tvDistance.setText(one.getAsString("DIST_ST"));
            else
                tvDistance.setText("");

            adds[k].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkyEvent evt = new SkyEvent(parent, v, cpos, one);
                    if (osl != null) osl.OnSkyEvent(evt);
                }
            });
        }
        return cview;
    }

    @Override
    public Context getContext() {
        return base;
    }

    @Override
    public int changCacheSecond(int whatImageType) {
        if (whatImageType == R.string.prfThumbImgUrl) {
            return doc.getApplication().getResources().getInteger(R.integer.prfImgAliveSeconds);
        }
        return doc.getApplication().getResources().getInteger(R.integer.defaultImgAliveSeconds);
    }

    @Override
    public void changAfterApplyProcess(Bitmap bmp, View prenderView, int whatImageType) {
        if (!(prenderView instanceof ImageView)) return;
        if (bmp == null || prenderView == null) return;
        ((ImageView) prenderView).setImageBitmap(bmp);
        prenderView.requestLayout();
    }

    @Override
    public Bitmap changImgGenProcessor(Bitmap bmp, int whatImageType) {
        return bmp;
    }

}
