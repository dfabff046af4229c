package com.sky.and.mania.acts.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on a background thread: fetches an OAuth token for mEmail, looks up that account's own
 * YouTube channel, saves it, and reports the id or null through handleYoutubeChannel.
 */
public class YoutubeChannelIdTask extends AsyncTask<Void, Void, Void> {

    protected                   YoutubeSearch         mActivity;

    /** 사용자의 이메일 어카운트 명칭 **/
    protected                   String                mEmail;

    private                     String                tag = "YoutubeChannelIdTask";
    /**
     * Constructor.
     *
     * @param activity YoutubeSearch that spawned this task.
     * @param accountNm String of account name
     */
    public YoutubeChannelIdTask(YoutubeSearch activity, String accountNm) {
        this.mActivity = activity;
        mEmail = accountNm;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        BufferedReader reader = null;
        try {
            String token = fetchToken();
            Log.d(tag, "fechToken : " + (token != null));

            String targetUrl = "https://www.googleapis.com/youtube/v3/channels?part=id&mine=true&access_token="+token;

            // URL 설정하고 접속하기
            URL url = new URL(targetUrl);                    // URL 설정
            Log.d(tag, url.getHost() + url.getPath());
            HttpsURLConnection conn  = (HttpsURLConnection) url.openConnection();

            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.d(tag, "getResponseCode : "+responseCode);

            StringBuilder buf = new StringBuilder();              // 통신 결과 저장할 StringBuilder

            // Error statuses are read from the error stream, because HttpURLConnection's
            // getInputStream throws for them; reading the body lets it be logged below.
            if ( responseCode > 400 )					         // 예외 발생시 처리해줌
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            else
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }

            Log.d(tag, "RES : " + buf.toString());

            // Any status of 400 or above reports null to the activity, after the body has been
            // logged.
            if ( responseCode >= 400 ) {
                mActivity.handleYoutubeChannel(null);
            } else {
                // This is null when the body can't be parsed or has no items, which happens when
                // the account has no channel.
                String channelId = getChannelIdFromRes(buf.toString());
                SkyDataMap param = new SkyDataMap();
                param.put("YTB_CHL_ID", channelId);
                param.put("YTB_ACC_TOKEN", token);
                param.put("YTB_EML", mEmail);

                // The stored row is touched only when checkSt accepts the id, so a missing id
                // never overwrites a saved one.
                if(param.checkSt("YTB_CHL_ID")) {
                    DbHelper.getInstance().excuteSql("updateYoutubeChannelid", param);
                }

                mActivity.handleYoutubeChannel(param.getAsString("YTB_CHL_ID"));
            }
        } catch (IOException e) {
            // IO failures from the token fetch or the request still end with a null callback, so
            // the activity hears back.
            onError("Following Error occured, please try again. "+ e.getMessage(), e);
            mActivity.handleYoutubeChannel(null);
        } finally {
            // Close errors are swallowed so they cannot replace the outcome already reported.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    protected void onError(String msg, Exception e) {
        if (e != null) {
            Log.e(TAG, "Exception: ", e);
        }
        Log.d(tag, msg);
    }

    /**
     * Returns null on auth failure; recoverable cases are passed to the activity to show recovery
     * UI. IOException goes to the caller.
     */
    protected String fetchToken() throws IOException {
        try {
            return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
        } catch (UserRecoverableAuthException userRecoverableException) {
            // GooglePlayServices.apk is either old, disabled, or not present
            // so we need to show the user some UI in the activity to recover.
            mActivity.handleGoogleException(userRecoverableException);
        } catch (GoogleAuthException fatalException) {
            // Some other type of unrecoverable exception has occurred.
            // Report and log the error as appropriate for your app.
            onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
        }
        return null;
    }

    /**
     * Static variant using the email saved by the getUid query; it needs no activity and returns
     * null on any failure.
     */
    public static String fetchTokenForce(Context ctx) {
        SkyDataMap param = DbHelper.getInstance().selectForMap("getUid");
        Log.d("fetchTokenForce", "sss:"+param.toString());
        try {
            return GoogleAuthUtil.getToken(ctx, param.getAsString("YTB_EML"), mScope);
        } catch (UserRecoverableAuthException userRecoverableException) {
            Log.d("fetchTokenForce", userRecoverableException.toString());
            // GooglePlayServices.apk is either old, disabled, or not present
            // so we need to show the user some UI in the activity to recover.
        } catch (GoogleAuthException fatalException) {
            // Some other type of unrecoverable exception has occurred.
            // Report and log the error as appropriate for your app.
            Log.d("fetchTokenForce", fatalException.toString());
        } catch (IOException transientEx) {
            // network or server error, the call is expected to succeed if you try again later.
            // Don't attempt to call again immediately - the request is likely to
            // fail, you'll hit quotas or back-off.
            return null;
        }
        return null;
    }

    private String getChannelIdFromRes(String inputLine)
    {
        SkyDataList dataList = new SkyDataList();

        try {
            JSONObject jsonObject = new JSONObject(inputLine);

            Log.d(tag, jsonObject.toString());

            JSONArray channelArray = jsonObject.getJSONArray("items");
            // Only the first channel is used; mine=true asks for the caller's own channels.
            JSONObject channelObj = channelArray.getJSONObject(0);
            return channelObj.getString("id");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /** Constants **/
    private static final        String             TAG = "TokenTask";
    /**
     * The "oauth2:" prefix followed by one scope is the form GoogleAuthUtil.getToken expects.
     */
    public static final         String             mScope = "oauth2:https://www.googleapis.com/auth/youtube";

}
