/*
 * Runs on a background thread: gets an access token from the subclass, calls Google's OAuth2
 * userinfo endpoint with it, and passes the parsed account id and gender to the JoinSelect
 * activity through callBackGoogleData. Subclasses supply only fetchToken. A null token ends the
 * task quietly. Network and JSON failures are logged through onError rather than thrown, and a 401
 * invalidates the token with GoogleAuthUtil so that the next fetch can return a fresh one.
 */
package com.sky.and.mania.acts.join;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sky.and.data.SkyDataMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "TokenInfoTask";
    private static final String NAME_KEY = "given_name";

    protected JoinSelect mActivity;

    protected String mScope;
    protected String mEmail;
    
    /**
     * Instance debug tag, separate from TAG, which is used for exception and 401 logs.
     */
    private String tag = "AbstractGetNameTask";

    /**
     * The activity receives the result callback and is also the context for token invalidation;
     * the name argument is kept as mEmail.
     */
    AbstractGetNameTask(JoinSelect activity, String name, String scope) {
        this.mActivity = activity;
        this.mScope = scope;
        this.mEmail = name;
    }

    /**
     * Requests and returns the access token, or null if none could be obtained.
     */
    protected abstract String fetchToken() throws IOException;

    /**
     * {@link AsyncTask#doInBackground(Object[])}. This method will be executed in another thread automatically.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            fetchNameFromProfileServer();
        }
        catch (IOException ex) {
            onError("Following Error occured, please try again. " + ex.getMessage(), ex);
        }
        catch (JSONException e) {
            onError("Bad response: " + e.getMessage(), e);
        }
        // The result is always null; the outcome reaches the app only through the activity
        // callback or the logs.
        return null;
    }

    /**
     * Only logs. The exception is null for HTTP status failures; subclasses may override this to
     * react differently.
     */
    protected void onError(String msg, Exception e) {
        if (e != null) {
            Log.e(TAG, "Exception: ", e);
        }
        Log.d(tag, msg);
    }

    /**
     * Fetches the user info for the token and passes the extracted data to the activity.
     */
    private void fetchNameFromProfileServer() throws IOException, JSONException {
        String token = fetchToken();
        // No request, callback or error log happens here for a null token.
        if (token == null) {
            return;
        }
        URL url = new URL("https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + token);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        int sc = con.getResponseCode();
        if (sc == 200) {
            InputStream is = con.getInputStream();
            String nameFromToken = readResponse(is);
            Log.d(tag, nameFromToken);

            SkyDataMap userInfo = extractData(nameFromToken);

            // Runs on the worker thread, before the stream is closed.
            mActivity.callBackGoogleData(userInfo);

            is.close();
            return;
        }
        else if (sc == 401) {
            GoogleAuthUtil.invalidateToken(mActivity, token);
            onError("Server auth error, please try again.", null);
            Log.i(TAG, "Server auth error: " + readResponse(con.getErrorStream()));
            return;
        }
        else {
            onError("Server returned the following error code: " + sc, null);
            return;
        }
    }

    /**
     * Reads the response from the input stream and returns it as a string.
     */
    private static String readResponse(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[2048];
        int len = 0;
        // read returns -1 at the end of the stream. Bytes are collected and decoded once as UTF-8,
        // so a multibyte character split across two 2048-byte chunks still decodes correctly.
        while ((len = is.read(data, 0, data.length)) >= 0) {
            bos.write(data, 0, len);
        }
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Builds a map with "EML" (the account id) and, if present, "SEX" (M or F).
     */
    private SkyDataMap extractData(String res) throws JSONException {
        Log.d(tag, res);
        JSONObject o = new JSONObject(res);

        SkyDataMap ui = new SkyDataMap();

        // A missing "id" throws JSONException, which reaches doInBackground as "Bad response", and
        // no callback is made.
        ui.put("EML", o.getString("id"));

        try {
            // Any value other than "male" gives "F", for example "female" or "other". A missing
            // gender throws, the exception is ignored, and SEX is left out.
            ui.put("SEX", o.getString("gender").equals("male") ? "M" : "F");
        }
        catch (Exception e) {

        }
        return ui;
    }

}
