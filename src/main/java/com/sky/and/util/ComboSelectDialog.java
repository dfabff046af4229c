/*
 * Dialog that lists code entries from a SkyDataList and lets the user pick one, reporting the
 * outcome through a response map. Each constructor builds the layout, fills the list adapter,
 * shows the dialog at once and scrolls to the entry flagged as selected. A row pick moves the Y
 * flag to that entry, stores RESULT OK and the entry under DATA, and dismisses the dialog. Tapping
 * the close button or the background stores RESULT CANCEL. Callers read the outcome from
 * getResponse after the dialog closes.
 */
package com.sky.and.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

public class ComboSelectDialog extends Dialog implements View.OnClickListener, OnSkyListener {

    private Context base = null;
    private SkyDataList source = new SkyDataList();
    /**
     * Response map that starts as RESULT CANCEL. A pick changes it to OK and adds DATA, and WHAT
     * echoes the caller's tag when one is given.
     */
    private SkyDataMap res = new SkyDataMap();
    private String viewkey = null;
    private String title = null;

    private View layOut = null;
    private TextView tvTitle = null;
    private View butX = null;
    private ListView lstMain = null;
    private ComboSelectAdapter adapter;

    public ComboSelectDialog(Context context, SkyDataList source, String viewkey) {
        super(context, R.style.FromUpToDownDialog); base = context;
        afterConstruct(null, source, viewkey, null);
    }

    public ComboSelectDialog(Context context, SkyDataList source, String viewkey, String what) {
        super(context, R.style.FromUpToDownDialog); base = context;
        afterConstruct(null, source, viewkey, what);
    }

    public ComboSelectDialog(Context context, String title, SkyDataList source, String viewkey, String what) {
        super(context, R.style.FromUpToDownDialog); base = context;
        afterConstruct(title, source, viewkey, what);
    }

    /**
     * The order matters: setLayout creates the adapter and views that setData fills, and the list
     * is shown before scrollSet positions it.
     */
    private void afterConstruct(String title, SkyDataList source, String viewkey, String what) {
        this.viewkey = viewkey;
        this.source.clear();
        // The dialog keeps its own list of the given entries, and the adapter is bound to that
        // list.
        this.source.addAll(source);
        res.put("RESULT", "CANCEL");
        if(what!=null)
            res.put("WHAT", what);
        this.title = title;

        // A touch outside closes the dialog without running onClick, so the response keeps its
        // initial RESULT CANCEL.
        setCanceledOnTouchOutside(true);
        setLayout();
        setData();
        show();
        scrollSet();
    }

    /**
     * The loop does not stop at the first match, so the list scrolls to the last entry flagged Y,
     * or to row 0 when none is flagged.
     */
    private void scrollSet() {
        int focus = 0;
        for(int i=0; i<source.size(); i++) {
            if(source.get(i).isEqual("SELECT_YN", "Y")) {
                focus = i;
            }
        }
        lstMain.setSelection(focus);
    }

    public SkyDataMap getResponse() {
        return res;
    }

    private void setLayout() {
        setContentView(R.layout.dialog_combo_select);
        layOut = findViewById(R.id.layOut);

        lstMain = (ListView) findViewById(R.id.lstMain);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        butX = findViewById(R.id.butX);

        adapter = new ComboSelectAdapter(base, viewkey);
        lstMain.setAdapter(adapter);
        adapter.setOnSkyListener(this);

        layOut.setOnClickListener(this);
        butX.setOnClickListener(this);
    }

    private void setData() {
        if(title == null)
            tvTitle.setVisibility(View.GONE);
        else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        adapter.setList(source);
    }

    /**
     * Only events raised for lstMain are handled. Because the switch has just a default branch, a
     * click on any view within a row selects that row.
     */
    public void OnSkyEvent(SkyEvent ev) {
        if(ev.obj.getId() == R.id.lstMain) {
            final View v = (View) ev.objValue;
            switch (v.getId()) {
                default:
                    // ev.intValue is the adapter position of the clicked row.
                    SkyDataMap what = (SkyDataMap) adapter.getItem(ev.intValue);
                    // Clearing every flag before setting the chosen one keeps exactly one entry at
                    // Y.
                    for(int i=0; i<source.size(); i++) {
                        source.get(i).put("SELECT_YN", "N");
                    }
                    what.put("SELECT_YN", "Y");
                    adapter.notifyDataSetChanged();
                    res.put("RESULT", "OK");
                    res.put("DATA", what);
                    this.dismiss();
                    return;
            }
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        // Both the close button and the background layout cancel the dialog.
        if(id == R.id.butX || id == R.id.layOut) {
            res.put("RESULT", "CANCEL");
            this.dismiss();
        }
    }

}
