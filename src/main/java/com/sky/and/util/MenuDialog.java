/*
 * Shows a list dialog with no title as soon as it is built. Each item map gives a LABEL for the
 * row text and an int ID. When a row is tapped, that ID goes to MenuDialogCallback together with
 * the caller's what value and extra object. A touch outside cancels the dialog without any
 * callback.
 */
package com.sky.and.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.ArrayList;

/**
 * 목록형 팝업 메뉴. 생성하면 바로 뜨고, 고른 항목은 menuDialogCallback(what, 항목아이디, extra) 로 돌려준다.
 */
public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {

	private MenuDialogCallback cback = null;
	private int cwhat = 0;
	private SkyDataList items = new SkyDataList();
	private Object cextra = null;

	private ListView lstMenu = null;

	public MenuDialog(MenuDialogCallback cback, int what, SkyDataList items, Object extra) {
		super(cback.getContext());
		this.cback = cback;
		this.cwhat = what;
		this.items.addAll(items);
		this.cextra = extra;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setLayout();
		show();
	}

	private void setLayout() {
		ArrayList<String> labels = new ArrayList<String>();
		// Labels are added in item order, so a row's position is also its index in items.
		for (int i = 0; i < items.size(); i++) {
			labels.add(items.get(i).getAsString("LABEL"));
		}

		lstMenu = new ListView(getContext());
		lstMenu.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
		lstMenu.setOnItemClickListener(this);
		setContentView(lstMenu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is dismissed before the callback, so anything the callback opens appears
		// after this dialog has closed.
		this.dismiss();
		cback.menuDialogCallback(cwhat, items.get(position).getAsInt("ID"), cextra);
	}

	/**
	 * 문자열 리소스로 메뉴 항목을 만든다. (아이디 = 리소스 아이디)
	 */
	public static SkyDataMap makeMenuItem(Context context, int stringId) {
		// The string resource id doubles as the item ID, so itemId can be compared with R.string
		// values.
		return makeMenuItem(context, stringId, context.getResources().getString(stringId));
	}

	public static SkyDataMap makeMenuItem(Context context, int id, String label) {
		SkyDataMap item = new SkyDataMap();
		item.put("ID", id);
		item.put("LABEL", label);
		return item;
	}

}
