/*
 * Shows a web-type board post by loading its HOM_URL in a WebView. readIntent takes the post from
 * the "board" or "POP_DATA" extra, clears the stored alarm and the push notification for that
 * post, and loads whatever URL is already known. On the first resume for each intent, doResume
 * asks the server for the full post with getOneBoard. doWebResultCallback merges the reply into
 * board and runs setUpData again, which reloads only if the URL changed.
 */
package com.sky.and.mania.acts.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.etcs.WebTabViewClient;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * 웹(WW) 게시글 보기 : 글의 HOM_URL 을 웹뷰로 보여준다.
 * extra : board (게시글) 또는 POP_DATA (알림)
 */
public class BoardWwwView extends CommonActivity {

	private TextView hdrTitle = null;
	private WebView wvCont = null;

	private SkyDataMap board = new SkyDataMap();
	private boolean isLoaded = false;
	private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callers get RESULT_CANCELED unless something later sets another result.
		setResult(RESULT_CANCELED);
		setUpLayout();
		readIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Resetting board, url and isLoaded makes a reused activity show the new post and fetch it
		// again on the next resume.
		board = new SkyDataMap();
		url = null;
		isLoaded = false;
		readIntent();
	}

	private void readIntent() {
		String boardSt = getIntent().getStringExtra("board");
		if(boardSt == null)
			boardSt = getIntent().getStringExtra("POP_DATA");
		if(boardSt != null)
			board.parseFromTransSt(boardSt);

		// The copy gets REL_SEQ equal to BRD_SEQ for the alarm delete, so board itself is not
		// changed.
		SkyDataMap db = new SkyDataMap(board);
		db.copyField("BRD_SEQ", "REL_SEQ");
		DbHelper.getInstance().excuteSql("deleteBasAlm", db);
		PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));

		setUpData();
	}

	private void setUpLayout() {
		setContentView(R.layout.act_board_www_view);

		findViewById(R.id.hdrLeft).setOnClickListener(this);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);

		wvCont = (WebView)findViewById(R.id.wvCont);
		wvCont.getSettings().setLoadWithOverviewMode(true);
		wvCont.getSettings().setJavaScriptEnabled(true);
		wvCont.getSettings().setSupportZoom(true);
		wvCont.getSettings().setDisplayZoomControls(false);
		wvCont.getSettings().setBuiltInZoomControls(true);
		wvCont.setWebViewClient(new WebTabViewClient(BoardWwwView.this));
	}

	private void setUpData() {
		// The title falls back from POS_NM to the board-kind name, then to the post's CNT.
		if(board.checkSt("POS_NM")){
			hdrTitle.setText(board.getAsString("POS_NM"));
		}else{
			SkyDataMap brdkd = doc.git().getBrdKnd(board.getAsString("BRD_KND_CD"));
			if(brdkd != null)
				hdrTitle.setText(brdkd.getAsString("BRD_KND_ST"));
			else
				hdrTitle.setText(board.getAsString("CNT"));
		}

		if(!board.checkSt("HOM_URL"))
			return;
		String tar = board.getAsString("HOM_URL");
		if(!tar.startsWith("http"))
			tar = "http://" + tar;
		// The same URL is not loaded twice, so merging the server reply does not restart a page
		// that is already open.
		if(tar.equals(url))
			return;
		url = tar;
		wvCont.loadUrl(url);
	}

	@Override
	public void doResume() {
		// The fetch runs once per intent; later resumes return early here.
		if(isLoaded)
			return;
		isLoaded = true;
		SkyDataMap param = doc.git().getBaseParam();
		// Without base parameters or a BRD_SEQ the post cannot be requested, so the screen closes.
		if(param == null || !board.checkSt("BRD_SEQ")){
			finish();
			return;
		}
		param.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
		param.put("BRD_KND_CD", board.getAsString("BRD_KND_CD"));
		// RED_YN is sent only the first time this post is opened, as judged by isReadedBrd.
		if(!doc.git().isReadedBrd(board.getAsString("BRD_SEQ")))
			param.put("RED_YN", "Y");
		// The final flag is true only while the post has no HOM_URL yet.
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getOneBoard", param, !board.checkSt("HOM_URL"));
	}

	@Override
	public void doPause() {
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView history and closes the screen only when no page is left.
		if(wvCont.canGoBack()){
			wvCont.goBack();
			return;
		}
		finish();
	}

	@Override
	public void finish() {
		// As the task root, the screen opens home first so that closing it does not leave the app,
		// and it skips the exit animation.
		if(isTaskRoot()) {
			goToHome();
			super.finish();
			overridePendingTransition(0, 0);
			return;
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.hdrLeft)
			finish();
	}

	@Override
	public void doWebResultCallback(String service, String method, int result, SkyDataMap data, SkyDataMap param) {
		if(method.equals("getOneBoard")){
			// Any result other than 1 is treated as a failure; the server's ErrSt message is shown
			// if present, otherwise a generic network error.
			if(result != 1){
				if(data != null && data.checkSt("ErrSt"))
					Util.toastShort(data.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
				return;
			}
			SkyDataMap brd = data.getAsSkyMap("brd");
			if(brd == null){
				Util.toastShort(R.string.senten_notvalid_brd);
				finish();
				return;
			}
			// Server fields overwrite those from the intent before the title and URL are set
			// again.
			board.putAll(brd);
			setUpData();
			if(!board.checkSt("HOM_URL"))
				Util.toastShort(R.string.senten_thereis_no_homepage);
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		event.obj.getId();
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}
}
