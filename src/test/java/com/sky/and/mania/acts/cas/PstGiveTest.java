/*
 * Starts PstGive directly with the extras the meeting dialog passes, then checks the form's
 * empty-amount check, the server's refusal of a gift larger than the giver's BUY_PST, and a gift
 * that succeeds. A successful gift moves hearts from the giver's BUY_PST to the receiver's
 * SAV_PST, records a nmcdlgs row under the meeting's NMC_SEQ, and closes the screen.
 */
package com.sky.and.mania.acts.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PstGiveTest extends AppTest {
	/** Hearts to the member of my meeting dialog (NmcDlg's butPst opens PstGive with TAR_SEQ, NMC_SEQ); refused beyond my hearts. */
	@Test
	public void giveHearts() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap me=joinThisDevice("지훈", "M");
		srv.store.user(me.getAsString("USR_SEQ")).put("BUY_PST", "80");	// given by the operator
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", minji.getAsString("USR_SEQ"));
		p.put("TAR_SEQ", me.getAsString("USR_SEQ"));
		// doNmcAsk called as the other member creates the meeting whose NMC_SEQ ties the gift to
		// it.
		String nmcSeq=call("nmc", "doNmcAsk", p).getAsSkyMap("mynmc").getAsString("NMC_SEQ");	// 민지 asked me to meet

		Intent it=new Intent(app, PstGive.class);
		it.putExtra("TAR_SEQ", minji.getAsString("USR_SEQ"));
		it.putExtra("NMC_SEQ", nmcSeq);
		PstGive pg=start(PstGive.class, it);
		String t=texts(pg);
		assertTrue(t, t.startsWith("민지님에게 하트 선물\n") && t.contains("80 개"));
		EditText amt=pg.findViewById(R.id.etPstAmt);
		// The amount field starts at 50.
		assertEquals("50", amt.getText().toString());

		amt.setText("");
		click(pg, R.id.butGive);
		assertEquals("숫자를 입력하세요.", ShadowToast.getTextOfLatestToast());
		amt.setText("100");
		click(pg, R.id.butGive);
		assertEquals("민지님에게 하트 100개 선물 하시겠습니까?", confirm());
		// 100 > 80 is refused by the server after the confirm; the screen stays open for another
		// try.
		assertEquals("선물할 하트가 부족합니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(pg.isFinishing());

		amt.setText("30");
		click(pg, R.id.butGive);
		confirm();
		assertTrue(pg.isFinishing());
		// 80 − 30 = 50 left to the giver; the receiver's SAV_PST rises from 0 to 30.
		assertEquals(50, srv.store.user(me.getAsString("USR_SEQ")).getAsInt("BUY_PST"));
		assertEquals(30, srv.store.user(minji.getAsString("USR_SEQ")).getAsInt("SAV_PST"));
		assertNotNull(srv.store.find("nmcdlgs", "NMC_SEQ", nmcSeq, "AMT", "30"));
	}
}
