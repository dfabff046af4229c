/*
 * Builds and queries lists of code entries used as selection choices, where each entry is a map
 * holding a code under CD, a display text under CNT and, once chosen, a SELECT_YN flag of Y or N.
 * Some lists come from the database query selectComCd_parcd filtered by a parent code, while
 * others are built in memory through addCdCnt. The picker lists start with a blank-code header
 * entry that is already selected. The remaining methods read or set the selected entry, or show
 * its text on a TextView, falling back to the first entry when nothing is selected.
 */
package com.sky.and.util;

import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;

public class CodeData {

    /**
     * Shows the text of the entry whose code is cd and records that entry as selected in the list
     * itself. For example, with entries A and B and cd "B", A becomes N, B becomes Y and B's CNT
     * is shown. A cd that matches no entry selects entry 0. A null or blank cd leaves the existing
     * flags untouched and only displays them.
     */
    public static void setLabel(TextView tvLabel, SkyDataList codeList, String cd) {
        if(codeList==null || codeList.size()==0) {
            tvLabel.setText(Util.getString(R.string.phase_nodata));
            return;
        }

        if(cd!=null && !cd.trim().equals("")) {
            boolean tagged = false;
            // Every entry matching cd is flagged Y, so duplicate codes all become selected; the
            // display loop below then shows the first of them.
            for(int i=0; i<codeList.size(); i++) {
                if(codeList.getAsMap(i).isEqual("CD", cd)) {
                    codeList.getAsMap(i).put("SELECT_YN", "Y");
                    tagged = true;
                }
                else
                    codeList.getAsMap(i).put("SELECT_YN", "N");
            }

            if(! tagged)
                codeList.getAsMap(0).put("SELECT_YN", "Y");
        }

        for(int i=0; i<codeList.size(); i++) {
            if(codeList.getAsMap(i).isEqual("SELECT_YN", "Y")) {
                tvLabel.setText(codeList.getAsMap(i).getAsString("CNT"));
                return;
            }
        }

        // Reached only when no entry carries Y, which can happen when cd was blank and the list
        // had no flags yet.
        tvLabel.setText(codeList.get(0).getAsString("CNT"));
        return;
    }

    /**
     * Same display rule as the overload above, but it never changes the flags; it only reads the
     * ones already set.
     */
    public static void setLabel(TextView tvLabel, SkyDataList codeList) {
        if(codeList==null || codeList.size()==0) {
            tvLabel.setText(Util.getString(R.string.phase_nodata));
            return;
        }

        for(int i=0; i<codeList.size(); i++) {
            if(codeList.getAsMap(i).isEqual("SELECT_YN", "Y")) {
                tvLabel.setText(codeList.getAsMap(i).getAsString("CNT"));
                return;
            }
        }

        tvLabel.setText(codeList.get(0).getAsString("CNT"));
        return;
    }

    /**
     * Loads the codes under parent EMO and passes each stored CNT through Util.getString before
     * returning the list.
     */
    public static SkyDataList getEmos() {
        SkyDataMap params = new SkyDataMap();
        params.put("PAR_CD", "EMO");
        SkyDataList result = DbHelper.getInstance().selectForList("selectComCd_parcd", params);
        for(int i=0; i<result.size(); i++) {
            result.get(i).put("CNT", Util.getString(result.get(i).getAsString("CNT")));
        }
        return result;
    }

    public static SkyDataList getScheduleKnd() {
        SkyDataMap params = new SkyDataMap();
        params.put("PAR_CD", "SCD");
        SkyDataList result = DbHelper.getInstance().selectForList("selectComCd_parcd", params);
        for(int i=0; i<result.size(); i++) {
            result.get(i).put("CNT", Util.getString(result.get(i).getAsString("CNT")));
        }
        return result;
    }

    /**
     * Unlike the other lookups, the display text is taken from the CHA_ETC column and written over
     * CNT.
     */
    public static SkyDataList getNmcPur() {
        SkyDataMap params = new SkyDataMap();
        params.put("PAR_CD", "MMCP");
        SkyDataList result = DbHelper.getInstance().selectForList("selectComCd_parcd", params);
        for(int i=0; i<result.size(); i++) {
            result.get(i).put("CNT", Util.getString(result.get(i).getAsString("CHA_ETC")));
        }
        return result;
    }

    public static SkyDataList getLoc() {
        SkyDataMap params = new SkyDataMap();
        params.put("PAR_CD", "LOC");
        SkyDataList result = DbHelper.getInstance().selectForList("selectComCd_parcd", params);
        for(int i=0; i<result.size(); i++) {
            result.get(i).put("CNT", Util.getString(result.get(i).getAsString("CNT")));
        }
        return result;
    }

    /**
     * Fixed choices in display order; the first has an empty code, so it can stand for no value
     * set.
     */
    public static SkyDataList getMmcOnMin() {
        SkyDataList result = new SkyDataList();
        addCdCnt(result, "", Util.getString(R.string.cd_nmc_onm_null));
        addCdCnt(result, "60", Util.getString(R.string.cd_nmc_onm_60));
        addCdCnt(result, "30", Util.getString(R.string.cd_nmc_onm_30));
        addCdCnt(result, "10", Util.getString(R.string.cd_nmc_onm_10));
        addCdCnt(result, "0", Util.getString(R.string.cd_nmc_onm_0));
        return result;
    }

    /**
     * Returns the query rows as they are, without the CNT pass through Util.getString that the
     * other lookups apply.
     */
    public static SkyDataList getStarPointWhat() {
        SkyDataMap params = new SkyDataMap();
        params.put("PAR_CD", "STRPNT");
        return DbHelper.getInstance().selectForList("selectComCd_parcd", params);
    }

    public static SkyDataList getPointWhat() {
        SkyDataList result = new SkyDataList();
        // Five of these codes share one label resource, so several entries can show the same text
        // while keeping distinct codes.
        addCdCnt(result, "G", Util.getString(R.string.cd_pnt_mth_g));
        addCdCnt(result, "AN", Util.getString(R.string.cd_pnt_mth_frc));
        addCdCnt(result, "NN", Util.getString(R.string.cd_pnt_mth_frc));
        addCdCnt(result, "KN", Util.getString(R.string.cd_pnt_mth_frc));
        addCdCnt(result, "KM", Util.getString(R.string.cd_pnt_mth_frc));
        addCdCnt(result, "PN", Util.getString(R.string.cd_pnt_mth_frc));
        addCdCnt(result, "MNT", Util.getString(R.string.cd_pnt_mth_mnt));
        addCdCnt(result, "PRD", Util.getString(R.string.cd_pnt_mth_prd));
        addCdCnt(result, "CAN", Util.getString(R.string.cd_pnt_mth_can));
        addCdCnt(result, "SUG", Util.getString(R.string.cd_pnt_mth_sug));
        addCdCnt(result, "PPP", Util.getString(R.string.cd_pnt_mth_ppp));
        return result;
    }

    /**
     * Looks a drawable up by name built from the code, such as scd_abc for "ABC". getIdentifier
     * returns 0 when no such drawable exists, and scd_etc is used then. scd must not be null,
     * because toLowerCase is called on it.
     */
    public static int getScdIconResource(String scd) {
        String sreBng = "scd_" + scd.toLowerCase();
        int re = doc.getApplication().getResources().getIdentifier(sreBng, "drawable", doc.getApplication().getPackageName());
        if(re>0)
            return re;
        else
            return R.drawable.scd_etc;
    }

    public static SkyDataList getAgeRange(String firstCnt) {
        SkyDataList result = new SkyDataList();

        SkyDataMap item = new SkyDataMap();
        // A header entry with an empty code heads the list and is preselected; its text is
        // firstCnt unless Util.checkSt rejects it, in which case a default word is used.
        if(! Util.checkSt(firstCnt))
            item.put("CNT", Util.getString(R.string.word_age));
        else
            item.put("CNT", firstCnt);
        item.put("CD", "");
        item.put("SELECT_YN", "Y");
        result.add(item);

        // Steps in bands of five from the configured minimum age while below 90. With a minimum of
        // 20 the codes run 20, 25, and so on up to 85, and the last band is labeled 85 to 89.
        for(int i=doc.git().getMinAge(); i<90; i+=5) {
            addCdCnt(result, ""+i, Util.getString(i + "#phase_age_year# - " + (i+4) + "#phase_age_year#"));
        }
        return result;
    }

    public static SkyDataList getSex(String firstCnt) {
        SkyDataList result = new SkyDataList();

        SkyDataMap item = new SkyDataMap();
        if(! Util.checkSt(firstCnt))
            item.put("CNT", Util.getString(R.string.word_sex));
        else
            item.put("CNT", firstCnt);
        item.put("CD", "");
        item.put("SELECT_YN", "Y");
        result.add(item);

        addCdCnt(result, "M", Util.getString(R.string.word_male));
        addCdCnt(result, "F", Util.getString(R.string.word_female));

        return result;
    }

    public static SkyDataList getAge(String firstCnt) {
        SkyDataList result = new SkyDataList();

        SkyDataMap item = new SkyDataMap();
        if(! Util.checkSt(firstCnt))
            item.put("CNT", Util.getString(R.string.word_age));
        else
            item.put("CNT", firstCnt);
        item.put("CD", "");
        item.put("SELECT_YN", "Y");
        result.add(item);

        // One entry per year, from the minimum age up to 89, using the number as both code and
        // text.
        for(int i=doc.git().getMinAge(); i<90; i++) {
            addCdCnt(result, ""+i, ""+i);
        }
        return result;
    }

    /**
     * Returns only the preselected header entry, giving a picker that has nothing to choose beyond
     * its prompt.
     */
    public static SkyDataList getEmpty(String firstCnt) {
        SkyDataList result = new SkyDataList();

        SkyDataMap item = new SkyDataMap();
        if(! Util.checkSt(firstCnt))
            item.put("CNT", Util.getString(R.string.word_select));
        else
            item.put("CNT", firstCnt);
        item.put("CD", "");
        item.put("SELECT_YN", "Y");
        result.add(item);

        return result;
    }

    /**
     * Returns the CNT of the first entry whose code equals cd, or the no-data text when cd is null
     * or no entry matches.
     */
    public static String getCdSt(SkyDataList codeList, String cd) {
        if(cd==null) {
            return Util.getString(R.string.phase_nodata);
        }

        for(int i=0; i<codeList.size(); i++) {
            if(codeList.get(i).isEqual("CD", cd)) {
                return codeList.get(i).getAsString("CNT");
            }
        }

        return Util.getString(R.string.phase_nodata);
    }

    /**
     * Returns the first entry flagged Y, or null when none is.
     */
    public static SkyDataMap getSelected(SkyDataList codeList) {
        for(int i=0; i<codeList.size(); i++) {
            if(codeList.getAsMap(i).isEqual("SELECT_YN", "Y")) {
                return codeList.getAsMap(i);
            }
        }
        return null;
    }

    public static int getSelectedIdx(SkyDataList codeList) {
        for(int i=0; i<codeList.size(); i++) {
            if(codeList.getAsMap(i).isEqual("SELECT_YN", "Y")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Flags matching entries Y and all others N, returning the last matching index or -1. Unlike
     * setLabel, a miss leaves every entry at N rather than selecting entry 0.
     */
    public static int setSelected(SkyDataList codeList, String cd) {
        int selIdx = -1;
        for(int i=0; i<codeList.size(); i++) {
            if(codeList.getAsMap(i).isEqual("CD", cd)) {
                codeList.getAsMap(i).put("SELECT_YN", "Y");
                selIdx = i;
            }
            else
                codeList.getAsMap(i).put("SELECT_YN", "N");
        }
        return selIdx;
    }

    /**
     * Entries built here get no SELECT_YN key, so they count as unselected until a method above
     * flags them.
     */
    private static void addCdCnt(SkyDataList result, String cd, String cnt) {
        SkyDataMap item = new SkyDataMap();
        item.put("CNT", Util.getString(cnt));
        item.put("CD", cd);
        result.add(item);
    }


}
