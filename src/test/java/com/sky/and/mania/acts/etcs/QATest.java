/*
 * Q&A flow. Another member's question, saved straight through saveQa_cnt, shows in the
 * all-questions tab. This member's form refuses empty text and then saves a board of kind QA.
 * After an admin answer and a return to QA, the my-questions tab holds only this question and
 * shows the answer when tapped.
 */
package com.sky.and.mania.acts.etcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import maniaserver.BoardAdmin;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class QATest extends AppTest {
	@Test
	public void askAndReadAnswers() throws Exception {
		SkyDataMap other=otherMember("바다", "F");
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", other.getAsString("USR_SEQ"));
		p.put("CNT", "탈퇴는 어떻게 하나요?");
		// A ResultCode of 1 means the direct server call succeeded.
		assertEquals(1, call("maniam", "saveQa_cnt", p).getAsInt("ResultCode"));
		joinThisDevice("하늘", "M");
		QA qa=openMenu(QA.class);
		click(qa, R.id.tabAllqa);
		assertTrue(texts(qa).contains("탈퇴는 어떻게 하나요?"));

		click(qa, R.id.hdrRight);
		QAForm form=next(qa, QAForm.class);
		// The first save with an empty field is refused by a toast, and the form stays open.
		click(form, R.id.hdrRight);
		assertEquals("내용을 입력하세요.", ShadowToast.getTextOfLatestToast());
		((EditText)form.findViewById(R.id.etCnt)).setText("사진이 안 올라가요.");
		click(form, R.id.hdrRight);
		assertEquals("처리되었습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		SkyDataMap mine=srv.store.find("boards", "CNT", "사진이 안 올라가요.");
		assertEquals("QA", mine.getAsString("BRD_KND_CD"));
		BoardAdmin.answerQa(srv, mine.getAsString("BRD_SEQ"), "사진은 10MB까지 올릴 수 있습니다.");
		// resultTo delivers the finished form's result back to QA.
		resultTo(qa, form);

		// both lists were read again; the tab of my questions (the first) shows only mine, a tap shows its answer
		click(qa, R.id.tabMyqa);
		// An exact match of the whole tab text proves the other member's question is not in this
		// member's tab.
		assertEquals("Q. \n사진이 안 올라가요.\n", texts(qa.getFragmentView(0)));
		assertTrue(texts(qa.getFragmentView(1)).contains("사진이 안 올라가요.\n"));
		assertTrue(texts(qa.getFragmentView(1)).contains("탈퇴는 어떻게 하나요?\n"));
		row(qa.getFragmentView(0), "사진이 안 올라가요.").findViewById(R.id.layRow).performClick();
		// settle waits for the tapped row to load and show its answer.
		settle();
		assertTrue(texts(qa.getFragmentView(0)).contains("A. \n사진은 10MB까지 올릴 수 있습니다.\n"));
	}
}
