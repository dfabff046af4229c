/*
 * Lists the latest YouTube videos for the tab's CHL_ID and plays a tapped one. On first selection
 * it queries the Data API search endpoint as a channel; a 400 reply flips ischannel and retries
 * the same ID as a playlist. Requests run on a background thread that fills nextPage and
 * movNumber, then hand results to searchHandler, which updates the list. Scrolling to the end
 * fetches the next page with the saved token, isGetting blocks overlapping requests, and
 * isResetting decides whether results replace or extend the list.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class pageMovetab extends PageFragmentInterface implements View.OnClickListener, OnSkyListener, AbsListView.OnScrollListener {
	private final String searchurl = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&type=video&maxResults=20&order=date&channelId=";
	private final String playlisturl = "https://www.googleapis.com/youtube/v3/playlistItems?part=id,snippet&maxResults=20&playlistId=";
	private String tag = "pageMovetab";
	private SkyDataMap tabinfo = null;
	
	private View myView					= null;
	private ListView lstMain			= null;
	
	private MovTabAdapter adapter		= null;
	private boolean isLoaded 			= false;
	public String channelid 			= null;

	public pageMovetab(MoveTab base, SkyDataMap urlarray) {
		this.base = base;
		this.tabinfo = urlarray;
		Log.d(tag, urlarray.toString());
		
		setUpLayout();
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_movetab, null);
		
		lstMain = (ListView) myView.findViewById(R.id.lstMain);
		
		adapter = new MovTabAdapter(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		lstMain.setOnScrollListener(this);
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		if (event.obj.getId() == R.id.lstMain) {
			SkyDataMap map = (SkyDataMap) event.extraValue;
			// Each row's data carries its video id under "id", set in parseJson.
			String vid = map.getAsString("id");
			Util.playYoutube(base, vid);
		}
	}

	@Override
	public void onClick(View arg0) { // 버튼 클릭했을 때
		if (arg0.getId() == R.id.layNoti) {
		}

	}

	@Override
	public View getFragmentView() {
		return this.myView;
	}

	@Override
	public void destroyFragmentView() {
	}

	@Override
	public void invalidate() {
		// Clearing the flag makes the next viewSelected fetch the first page again.
		isLoaded = false;
	}

	@Override
	public void viewSelected() { // 이 페이지를 선택 했을 때
		if (!isLoaded) {
			isLoaded = true;
			searchAct(true);
		}
	}
	
	private String nextPage = null;
	private int movNumber = -1;
	private boolean isResetting = true;
	/**
	 * ischannel starts true and is set false by a 400 channel reply. Nothing sets it back, so
	 * later requests and parsing keep the playlist form.
	 */
	private boolean ischannel = true;
	public void searchChannelAct(boolean rst) {
		this.isResetting = rst;
		// This is set before the thread starts so that onScroll cannot launch a second request
		// while this one is running; searchHandler clears it.
		isGetting = true;
		Util.pushWaitPopup();
		
		String url = searchurl+tabinfo.getAsString("CHL_ID")
		+"&key="+base.getResources().getString(R.string.GoogleBrowserKey);
		
		// A reset always asks for the first page; only a continuation adds the token saved by
		// setPageInfo.
		if(!isResetting && nextPage != null)
			url += "&pageToken="+nextPage;
		
		final String _url = url;
		Thread t = new Thread(new Runnable() {
			public void run() {
				BufferedReader reader = null;
				SkyDataList rslt = null;
				
				try {
					URL URL = new URL(_url);
					HttpsURLConnection urlConnection = (HttpsURLConnection) URL.openConnection();
					
					urlConnection.connect();
					
					StringBuilder buffer = new StringBuilder();
					int resCode = urlConnection.getResponseCode();
					Log.d(tag, "getResponseCode : "+resCode);
					// A 404 yields an empty list, which gives a no-data toast. A 400 yields an
					// empty list tagged 400, which searchHandler turns into a playlist search.
					// Other codes of 400 and above leave rslt null, as does any exception, and
					// that gives a failure toast.
					if(resCode == HttpsURLConnection.HTTP_NOT_FOUND) {
						rslt = new SkyDataList();
					} else if(resCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
						// 채널 검색 실패 시 재생목록 검색으로 전환
						ischannel = false;
						rslt = new SkyDataList();
						rslt.setResultCode(400);
					} else {

						if(resCode > 400)
							reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
						else if(resCode < 400)
							reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
						
						
						String line;
						
						while((line = reader.readLine()) != null) {
							buffer.append(line);
						}
						Log.d(tag, "RES : "+buffer.toString());
						
						if(resCode < 400) {
							rslt = parseJson(buffer.toString());
							setPageInfo(buffer.toString());
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try { reader.close(); } catch (Exception e) { }
					}
				}
				
				// The message is sent even after an exception, so the wait popup is hidden and
				// isGetting is cleared.
				Message msg = new Message();
				msg.obj = rslt;
				
				searchHandler.sendMessage(msg);
			}
		});
		t.start();
	}
	
	/**
	 * 재생목록 검색
	 */
	public void searchPlayList(boolean rst) {
		this.isResetting = rst;
		isGetting = true;
		Util.pushWaitPopup();
		
		String url = playlisturl+tabinfo.getAsString("CHL_ID")
		+"&key="+base.getResources().getString(R.string.GoogleBrowserKey);
		
		if(!isResetting && nextPage != null)
			url += "&pageToken="+nextPage;
		
		final String _url = url;
		Thread t = new Thread(new Runnable() {
			public void run() {
				BufferedReader reader = null;
				SkyDataList rslt = null;
				
				try {
					URL URL = new URL(_url);
					HttpsURLConnection urlConnection = (HttpsURLConnection) URL.openConnection();
					
					urlConnection.connect();
					
					StringBuilder buffer = new StringBuilder();
					int resCode = urlConnection.getResponseCode();
					Log.d(tag, "getResponseCode : "+resCode);
					// There is no fallback here: any status of 400 or above other than 404 ends
					// with rslt null.
					if(resCode == HttpsURLConnection.HTTP_NOT_FOUND) {
						rslt = new SkyDataList();
					} else {
						if(resCode > 400)
							reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "UTF-8"));
						else if(resCode < 400)
							reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
						
						String line;
						
						while((line = reader.readLine()) != null) {
							buffer.append(line);
						}
						
						if(resCode < 400) {
							rslt = parseJson(buffer.toString());
							setPageInfo(buffer.toString());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try { reader.close(); } catch (Exception e) { }
					}
				}
				
				Message msg = new Message();
				msg.obj = rslt;
				
				searchHandler.sendMessage(msg);
			}
		});
		t.start();
	}
	
	/**
	 * The Handler is created on the thread that constructs the page, so handleMessage updates the
	 * adapter there rather than on the worker thread.
	 */
	final Handler searchHandler = new Handler() {
		public void handleMessage(Message rs) {
			isGetting = false;
			Util.hideWaitPopup();
			SkyDataList ret = (SkyDataList) rs.obj;
			
			if(ret != null) {
				// The 400 marker starts a fresh playlist search and skips the toasts; ischannel
				// was already cleared on the worker thread.
				if(ret.getResultCode() == 400) {
					Log.d(tag, "change to SearchList : ");
					searchPlayList(true);
					
					return;
				}
			}
			
			if(ret == null) {
				Util.toastShort(R.string.senten_cannot_done);
			} else if(ret.size() == 0) {
				Util.toastShort(R.string.senten_nodata);
			} else {
				// The first result of a reset replaces the list, and later pages are appended.
				if(isResetting) {
					adapter.setList(ret);
					isResetting = false;
				} else {
					adapter.addAll(ret);
				}
			}
		};
	};
	
	private void setPageInfo(String res) {
		try {
			JSONObject obj = new JSONObject(res);
			// A missing nextPageToken clears nextPage, which stops further paging in onScroll.
			// Parse errors are ignored and leave the earlier values in place.
			nextPage = obj.has("nextPageToken") ? obj.getString("nextPageToken") : null;
			Log.d(tag, "Next page : "+nextPage);
			Log.d(tag, "Total Num : "+obj.getJSONObject("pageInfo").getString("totalResults"));
			movNumber = Integer.parseInt(obj.getJSONObject("pageInfo").getString("totalResults"));
		} catch (Exception e) {
		}
	}

	private SkyDataList parseJson(String res) {
		SkyDataList list = new SkyDataList();

		try {
			JSONObject json = new JSONObject(res);
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				SkyDataMap data = new SkyDataMap();
				JSONObject msg = array.getJSONObject(i);
				
				JSONObject snippet = msg.getJSONObject("snippet");
				JSONObject id = null;
				// Search results hold the video id in item.id, and playlist items hold it in
				// snippet.resourceId, so the endpoint in use decides where videoId is read.
				if(ischannel)
					id = msg.getJSONObject("id");
				else
					id = snippet.getJSONObject("resourceId");
				
				// PUB_YN defaults to Y and becomes N only when the default thumbnail URL contains
				// /s_vi/ after its first character; a missing thumbnail keeps Y.
				data.put("PUB_YN", "Y");
				
				try {
					String url = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
					if(url.indexOf("/s_vi/") > 0)
						data.put("PUB_YN", "N");
				} catch (Exception e) {
				}
				
				
				// The same id is stored under id, videoId and MOV_ID, and the title under both
				// title and TIT.
				data.put("id", id.getString("videoId"));
				data.put("videoId", id.getString("videoId"));
				data.put("title", snippet.getString("title"));
				data.put("TIT", snippet.getString("title"));
				data.put("DESC", snippet.getString("description"));
				
				data.put("MOV_ID", data.getAsString("id"));
				data.put("MDA_KND_CD", "MOV");
				data.put("MOV_KND_CD", "YTUBE");

				list.add(data);
			}

			return list;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean isGetting = false;
	
	@Override
	public void webResultCallback(String strUrl, String cmd, int rst, SkyDataMap ret, SkyDataMap pm) {
		if (cmd.equals("getChatList")) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setDirection();
	}
	
	private void setDirection() {
		// Passes the current orientation to the adapter and redraws the list.
		adapter.setDirection(base.getResources().getConfiguration().orientation);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		 if (view.getId() == R.id.lstMain) {
	        	final int currentFirstVisibleItem = firstVisibleItem;
	            // This fires when the last row is visible. With 20 rows and 6 on screen, a first
	            // visible index of 14 passes, since 14 >= 20 - 6. An empty list never fires it.
	            if (currentFirstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
	              if (isGetting) return;
	              
	              // More is fetched only while adapter.getSourceCount() is below movNumber and a
	              // token exists. A movNumber of -1, before any successful reply, keeps paging
	              // off.
	              if(adapter.getSourceCount() < movNumber && nextPage != null) {
	            	  searchAct(false);
	              }
	            }
	      }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	private void searchAct(boolean rst) {
		// The endpoint is chosen from ischannel, so after a playlist fallback every later load
		// uses the playlist form.
		if(ischannel)
        	searchChannelAct(rst);
        else
        	searchPlayList(rst);
	}
}
