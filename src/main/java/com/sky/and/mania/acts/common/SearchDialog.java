/*
 * A translucent dialog lets the user choose a search token by typing, tapping a suggestion or
 * speaking. Each change to the trimmed text sends a "selectTknList" request, and the returned
 * "tknlst" rows fill the adapter. At most one request runs at a time: the callback queries again
 * if the text changed while the request was running. Speech results and partial results fill the
 * same text box and list. Callers read the outcome from getResponse after the dialog closes:
 * RESULT is OK with a TOKEN when a token was chosen, and otherwise stays CANCEL.
 */
package com.sky.and.mania.acts.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.net.WebServiceCallback;
import com.sky.and.util.Util;

import java.util.ArrayList;

public class SearchDialog extends Dialog implements View.OnClickListener, OnSkyListener, TextWatcher, TextView.OnEditorActionListener, WebServiceCallback, View.OnFocusChangeListener, RecognitionListener {

    /**
     * Starts empty. onCreate puts RESULT=CANCEL into it, and each accepting path overwrites RESULT
     * with OK and adds TOKEN.
     */
    private SkyDataMap res = new SkyDataMap();
    private EditText etToken = null;
    private ListView lstMain = null;
    private View butVoice = null, butSearch = null, layVoice = null, butVCancel = null;

    private String tag = "SearchDialog";
    private SearchTokenAdapter adapter = null;
    private boolean isLoading = false;
    private Intent vintent = null;
    private SpeechRecognizer mRecognizer = null;

    /**
     * When true, the dialog starts listening as soon as it is created. It closes itself after a
     * speech result, a recognizer error or a tap on the voice cancel button.
     */
    private boolean isvoice = false;

    /**
     * Holds the last non-empty trimmed token seen by afterTextChanged. The web callback compares
     * it with the token it queried to detect text typed during a load.
     */
    private String pretoken = "";

    public SearchDialog(Context context, String initToken) {
        this(context, initToken, false);
    }

    /**
     * show() runs onCreate the first time, so etToken exists before focus and text are set.
     * setText then fires afterTextChanged, which sends the first query for a non-empty initToken.
     */
    public SearchDialog(Context context, String initToken, boolean isvoice) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.isvoice = isvoice;
        show();
        etToken.requestFocus();
        etToken.setText(initToken);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res.put("RESULT", "CANCEL");
        // Dims the content behind the dialog to half.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setLayout();
        // Must run after setLayout because it changes the buttons. It also builds vintent, which
        // the voice branch below passes to startListening.
        checkVoicePermission();

        if (isvoice) {
            // mRecognizer is still null here, so this only resets the visibility of the list and
            // the voice panel before the recognizer is created.
            clearVoice();
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            mRecognizer.setRecognitionListener(this);
            mRecognizer.startListening(vintent);
            lstMain.setVisibility(View.GONE);
            layVoice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When Util.isVoiceSearch is false, both the voice and search buttons are hidden and vintent
     * stays null.
     */
    private void checkVoicePermission() {
        if (Util.isVoiceSearch(getContext())) {
            butVoice.setVisibility(View.VISIBLE);
            butSearch.setVisibility(View.VISIBLE);
            // The intent asks for partial results, the web-search language model and Korean
            // ("ko-KR") recognition.
            vintent = new Intent("android.speech.action.VOICE_SEARCH_HANDS_FREE");
            vintent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            vintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "web_search");
            vintent.putExtra("calling_package", getContext().getPackageName());
            vintent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
        } else {
            butVoice.setVisibility(View.GONE);
            butSearch.setVisibility(View.GONE);
        }
    }

    private void setLayout() {
        setContentView(R.layout.dialg_search);
        etToken = (EditText) findViewById(R.id.etToken);
        lstMain = (ListView) findViewById(R.id.lstMain);
        butVoice = findViewById(R.id.butVoice);
        butSearch = findViewById(R.id.butSearch);
        layVoice = findViewById(R.id.layVoice);
        butVCancel = findViewById(R.id.butVCancel);

        adapter = new SearchTokenAdapter(getContext());
        lstMain.setAdapter(adapter);
        adapter.setOnSkyListener(this);

        etToken.addTextChangedListener(this);
        etToken.setOnEditorActionListener(this);
        etToken.setOnFocusChangeListener(this);
        butVoice.setOnClickListener(this);
        butSearch.setOnClickListener(this);
        butVCancel.setOnClickListener(this);

        findViewById(R.id.butBack).setOnClickListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void dismiss() {
        clearVoice();
        super.dismiss();
    }

    /**
     * Stops, cancels and destroys the recognizer, then nulls it so a second call skips that part.
     * It always shows the list and hides the voice panel.
     */
    private void clearVoice() {
        Log.d(tag, "private void clearVoice()");
        if (mRecognizer != null) {
            mRecognizer.stopListening();
            mRecognizer.cancel();
            mRecognizer.destroy();
            mRecognizer = null;
        }
        lstMain.setVisibility(View.VISIBLE);
        layVoice.setVisibility(View.GONE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            res.put("RESULT", "OK");
            res.put("TOKEN", etToken.getText().toString().trim());
            dismiss();
            return true;
        }
        return false;
    }

    public SkyDataMap getResponse() {
        return res;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butBack) {
            dismiss();
        } else if (v.getId() == R.id.butSearch) {
            res.put("RESULT", "OK");
            res.put("TOKEN", etToken.getText().toString().trim());
            dismiss();
        } else if (v.getId() == R.id.butVoice) {
            clearVoice();
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            mRecognizer.setRecognitionListener(this);
            mRecognizer.startListening(vintent);
            lstMain.setVisibility(View.GONE);
            layVoice.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.butVCancel) {
            clearVoice();
            if(isvoice) dismiss();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String token = etToken.getText().toString().trim();
        if (token.equals("")) {
            adapter.removeAll();
            return;
        }

        if (pretoken.equals(token)) return;
        pretoken = token;

        // During a load, new text only updates pretoken, and webResultCallback queries with it
        // when the load finishes.
        if (isLoading) return;
        loadSearchList();
    }

    /**
     * Clears the list before querying. If the base parameters are null, the dialog closes with the
     * result unchanged.
     */
    private void loadSearchList() {

        final String token = etToken.getText().toString().trim();

        adapter.removeAll();
        SkyDataMap param = doc.git().getBaseParam();
        if (param == null) {
            dismiss();
            return;
        }
        param.put("TOKEN", token);
        SkyWebServiceCaller.webServiceAction(this, "maniam", "selectTknList", param, false);
        isLoading = true;
    }

    @Override
    public void OnSkyEvent(SkyEvent event) {
        View v = event.obj;
        if (v.getId() == R.id.lstMain) {
            SkyDataMap notiCnt = (SkyDataMap) event.extraValue;
            res.put("RESULT", "OK");
            res.put("TOKEN", notiCnt.getAsString("TKN"));
            dismiss();
        }
    }

    @Override
    public void webResultCallback(String serviceAddr, String method, int resultCode, SkyDataMap response, SkyDataMap param) {
        if (method.equals("selectTknList")) {
            if (resultCode == 1) {
                SkyDataList list = response.getAsSkyList("tknlst");
                adapter.setPreSt(param.getAsString("TOKEN"));
                adapter.setList(list);
                isLoading = false;
                // the text changed while loading: query again with the latest token
                if(!param.isEqual("TOKEN", pretoken)) {
                    param.put("TOKEN", pretoken);
                    SkyWebServiceCaller.webServiceAction(this, "maniam", "selectTknList", param, false);
                    isLoading = true;
                }
            }

        }
    }

    @Override
    public void onResults(Bundle results) {
        Log.d(tag, "public void onResults(Bundle results)");
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        SkyDataList dl = new SkyDataList();
        for (int i = 0; i < matches.size(); i++) {
            if (Util.checkSt(matches.get(i))) {
                SkyDataMap data = new SkyDataMap();
                data.put("TKN", matches.get(i));
                dl.add(data);
            }
        }
        // If no usable match is left, the voice panel stays as it is.
        if (dl.size() < 1) return;

        adapter.setList(dl);
        etToken.setText(dl.get(0).getAsString("TKN"));

        clearVoice();
        // In voice mode the first match is accepted at once.
        if(isvoice) {
            res.put("RESULT", "OK");
            res.put("TOKEN", etToken.getText().toString().trim());
            dismiss();
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(tag, "public void onReadyForSpeech(Bundle params)");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(tag, "public void onBeginningOfSpeech())");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.d(tag, "public void onPartialResults(Bundle partialResults)");

        ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        SkyDataList dl = new SkyDataList();
        for (int i = 0; i < matches.size(); i++) {
            if (Util.checkSt(matches.get(i))) {
                SkyDataMap data = new SkyDataMap();
                data.put("TKN", matches.get(i));
                dl.add(data);
            }
        }
        if (dl.size() < 1) return;

        etToken.setText(dl.get(0).getAsString("TKN"));

        adapter.setList(dl);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d(tag, "public void onEvent(int eventType, Bundle params)");
    }

    @Override
    public void onError(int error) {
        Log.d(tag, "public void onError(int error)");
        clearVoice();
        if(isvoice) {
            dismiss();
        }
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(tag, "public void onEndOfSpeech()");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    /**
     * Only afterTextChanged is used, so these TextWatcher callbacks stay empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
