package com.sky.and.mania.acts.nmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

/** What the NMC tests share: other members' devices, my position, the screen's tabs and member cells. */
public abstract class NmcBase extends AppTest {
	/** A member on another device who opened the NMC screen (nmc/getMyNmc ON_TOUCH=Y), as that device does. */
	protected SkyDataMap nmcMember(String nick, String sex) {
		SkyDataMap u=otherMember(nick, sex);
		// Registration must answer ResultCode 1, or the test stops here.
		assertEquals(1, call("nmc", "getMyNmc", as(u, "ON_TOUCH", "Y")).getAsInt("ResultCode"));
		return u;
	}
	/** The base parameters of a member's device with the given pairs. */
	static SkyDataMap as(SkyDataMap who, String... kv) {
		// Pairs are read two at a time; because of the i+1<length bound, a trailing key without a
		// value is ignored.
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", who.getAsString("USR_SEQ"));
		p.put("NICK", who.getAsString("NICK"));
		p.put("SEX", who.getAsString("SEX"));
		for(int i=0; i+1<kv.length; i+=2) p.put(kv[i], kv[i+1]);
		return p;
	}
	/** A member asks another for a dialog from his device (nmc/doNmcAsk); returns NMC_SEQ. */
	protected String ask(SkyDataMap from, SkyDataMap to, String st) {
		SkyDataMap re=call("nmc", "doNmcAsk", as(from, "TAR_SEQ", to.getAsString("USR_SEQ"), "ASK_ST", st));
		assertEquals(re.toString(), 1, re.getAsInt("ResultCode"));
		// NMC_SEQ comes from the reply's mynmc map.
		return re.getAsSkyMap("mynmc").getAsString("NMC_SEQ");
	}

	protected void at(double lat, double lng) {
		Location l=new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// Feeds the fix to the location listeners; settle lets them handle it.
		shadowOf((LocationManager)app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}
	/** The member's cell (tag layOne) of a thumbnail list page. */
	protected static View person(View page, String name) {
		View cell=find(page, name);
		assertNotNull("no member "+name, cell);
		while(!"layOne".equals(cell.getTag())) cell=(View)cell.getParent();
		return cell;
	}
	protected View page(Nmc nmc, String tab) {
		clickText(nmc, tab);
		// Clicks the tab first so its fragment exists, then takes the view by the tab's index.
		return nmc.getFragmentView(indexOf(nmc, tab));
	}
	protected static int indexOf(Nmc nmc, String tab) {
		ViewGroup tabs=nmc.findViewById(R.id.layTabs);
		// A prefix match: a tab's text only has to begin with the given name.
		for(int i=0; i<tabs.getChildCount(); i++) if(texts(tabs.getChildAt(i)).startsWith(tab)) return i;
		throw new AssertionError("no tab "+tab);
	}
	protected SkyDataMap nmctalk(String nmcSeq) { return srv.store.find("nmctalks", "NMC_SEQ", nmcSeq); }


	/** A dialog going on between two members: the first asked, the second took it on his device; returns NMC_SEQ. */
	protected String dialog(SkyDataMap asker, SkyDataMap taker) {
		String n=ask(asker, taker, "대화해요");
		// The taker's approval turns the ask into a dialog in progress.
		assertEquals(1, call("nmc", "nmcAskApprove", as(taker, "NMC_SEQ", n)).getAsInt("ResultCode"));
		return n;
	}
	/** The NMC screen from the main menu (it opens on my dialogs), then the dialog with this member from its row. */
	protected NmcDlg openDialog(String name) throws Exception {
		Nmc nmc=openMenu(Nmc.class);
		android.widget.ListView lv=nmc.getFragmentView(indexOf(nmc, "대화")).findViewById(R.id.lstMain);
		// The dialog's row is found by the text "'name'님과".
		row(lv, "'"+name+"'님과").findViewById(R.id.butView).performClick();
		return next(nmc, NmcDlg.class);
	}
	/** The texts of a dialog's lines. */
	protected static String lines(NmcDlg dlg) {
		return listTexts((android.widget.ListView)dlg.findViewById(R.id.lstMain));
	}
}
