package com.sky.and.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.acts.etcs.PermissionAct;
import com.sky.and.net.FCMService;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import maniaserver.ManiaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Base of the job tests: the app (ManiaApp) runs in Robolectric against the stubs/ server started on a free port, as
 * the app's HttpHost setting would point it at on a device; web calls and the main looper are run to their end with
 * settle(), and the pushes the server queued are handed to FCMService as FCM would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ManiaServer srv;
	protected Application app;
	private final List<ActivityController<?>> controllers=new ArrayList<ActivityController<?>>();

	@Before
	public void startApp() throws Exception {
		if(System.getenv("MANIA_LOG")!=null) ShadowLog.stream=System.out;
		app=RuntimeEnvironment.getApplication();
		// one process per test: the app's singletons were made by the previous test's Application
		setStatic(DbHelper.class, "instance", null);
		setStatic(PushProcessor.class, "instance", null);
		setStatic(CommonActivity.class, "cact", null);
		setStatic(com.sky.and.util.Util.class, "waitCount", 0);
		setStatic(com.sky.and.util.Util.class, "waitDlg", null);
		setStatic(com.kakao.auth.Session.class, "current", null);
		setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<Object, Object>());	// roots of this test's dirs
		FirebaseApp.clearInstancesForTest();
		FirebaseInstanceId.clearInstancesForTest();
		app.onCreate();
		shadowOf(app).grantPermissions(PermissionAct.ALL_PERMISSIONS);
		startServer();
	}

	/** The server on a free port, and the app pointed at it. */
	protected void startServer() throws Exception {
		srv=ManiaServer.start(0);
		doc.git().setHttpHost(srv.url());
	}

	@After
	public void stopApp() throws Exception {
		for(ActivityController<?> c : controllers) try { c.pause().stop().destroy(); } catch(Exception e) {}
		settle();
		stopImageLoader();
		srv.stop();
	}

	/** The image loader thread ends with the test (left running, it would read the next test's new doc and host). */
	private static void stopImageLoader() throws Exception {
		Field f=ChangImgLoader.class.getDeclaredField("loader");
		f.setAccessible(true);
		ChangImgLoader loader=(ChangImgLoader)f.get(null);
		if(loader==null) return;
		Field going=ChangImgLoader.class.getDeclaredField("isGoing");
		going.setAccessible(true);
		going.set(loader, false);
		Field targets=ChangImgLoader.class.getDeclaredField("targets");
		targets.setAccessible(true);
		((List<?>)targets.get(loader)).clear();
		loader.interrupt();
		loader.join(10000);
		f.set(null, null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f=cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper (advancing its clock) until no web call or AsyncTask has run for a second of the app's time. */
	protected void settle() {
		int quiet=0;
		for(int i=0; i<1000 && quiet<10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if(callsRunning()) quiet=0; else quiet++;
			try { Thread.sleep(quiet==0?20:2); } catch(InterruptedException e) {}
		}
		if(quiet<10) fail("web calls did not finish");
	}

	private static boolean callsRunning() {
		for(Thread t : Thread.getAllStackTraces().keySet()) if(t instanceof SkyWebServiceCaller && t.isAlive()) return true;
		return ((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount()>0;	// e.g. doc.doPutIdProcess
	}

	/** Starts a screen as the app does and lets its first calls finish. */
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c=Robolectric.buildActivity(cls, intent);
		controllers.add(c);
		c.setup();
		settle();
		return c.get();
	}
	protected <T extends Activity> T start(Class<T> cls) { return start(cls, new Intent(app, cls)); }

	/** The screen the given one started last, started in turn (as the system would). */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent it=shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started from "+from.getClass().getSimpleName(), it);
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return start(expected, it);
	}

	/** A call to the server as another device or member would make it (to prepare what a job needs). */
	protected SkyDataMap call(String module, String id, SkyDataMap param) {
		return SkyWebServiceCaller.callSyncWebService(module, id, param);
	}

	/** A member joined on another device, as that device's JoinForm would register it. */
	protected SkyDataMap otherMember(String nick, String sex) {
		return register("Neo_other_"+nick, nick, sex);
	}

	/** This device joined as a member (the join screens' result), so the app starts logged in. */
	protected SkyDataMap joinThisDevice(String nick, String sex) {
		SkyDataMap me=register(doc.git().getDevId(), nick, sex);
		doc.git().setMyInfo(me);
		return me;
	}

	/** maniam/regNewWithDevid of an e-mail member on a device, as JoinForm sends it; returns the new myinfo. */
	private SkyDataMap register(String devId, String nick, String sex) {
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("DEV_ID", devId);
		p.put("USR_FLG", "NOR");
		p.put("NICK", nick);
		p.put("SEX", sex);
		p.put("AGE", "25");
		p.put("EML", nick+"@mania.test");
		p.put("PWD", "pass1234");
		p.put("PWD_CHK", "pass1234");
		SkyDataMap re=call("maniam", "regNewWithDevid", p);
		assertEquals(re.toString(), 1, re.getAsInt("ResultCode"));
		return re.getAsSkyMap("myinfo");
	}

	/** Hands the pushes queued for a device to FCMService, as the push service would; returns how many. */
	protected int deliverPushes(String devId) {
		SkyDataList msgs=srv.takePushes(devId);
		FCMService svc=Robolectric.setupService(FCMService.class);
		for(SkyDataMap m : msgs) {
			Bundle b=new Bundle();
			b.putString("what", m.getAsString("what"));
			b.putString("badge", m.getAsString("badge"));
			b.putString("skydata", m.getAsString("skydata"));
			svc.onMessageReceived(new RemoteMessage(b));
			settle();
		}
		return msgs.size();
	}
	protected int deliverPushes() { return deliverPushes(doc.git().getDevId()); }

	/** The texts shown on a screen, in view order. */
	protected static String texts(Activity act) {
		StringBuilder sb=new StringBuilder();
		collect(act.getWindow().getDecorView(), sb);
		return sb.toString();
	}
	private static void collect(View v, StringBuilder sb) {
		if(v.getVisibility()!=View.VISIBLE) return;
		if(v instanceof TextView && ((TextView)v).getText().length()>0) sb.append(((TextView)v).getText()).append('\n');
		if(v instanceof ViewGroup) for(int i=0; i<((ViewGroup)v).getChildCount(); i++) collect(((ViewGroup)v).getChildAt(i), sb);
	}

	protected void click(Activity act, int id) {
		View v=act.findViewById(id);
		assertNotNull("no view "+act.getResources().getResourceEntryName(id), v);
		v.performClick();
		settle();
	}

	/** The screen comes to the front again (the one started above it closed), as the system resumes it. */
	protected void resume(Activity act) {
		for(ActivityController<?> c : controllers) if(c.get()==act) { c.pause().resume(); settle(); return; }
		fail("not a screen of this test: "+act);
	}

	/** Hands the screen a new intent, as the system does when the screen on top is started again (SINGLE_TOP). */
	protected void newIntent(Activity act, Intent it) {
		for(ActivityController<?> c : controllers) if(c.get()==act) { c.pause().newIntent(it).resume(); settle(); return; }
		fail("not a screen of this test: "+act);
	}

	/**
	 * The app started (Starter, then its first menu screen) and the main-menu screen cls opened from the slide menu as a
	 * user would (CommonActivity.mainMenuActReal of its menu row); the first menu screen itself when it is cls.
	 */
	protected <T extends Activity> T openMenu(Class<T> cls) throws Exception {
		Activity st=start(com.sky.and.mania.acts.Starter.class);
		Intent it=shadowOf(st).getNextStartedActivity();
		assertNotNull("the app did not start a menu screen", it);
		CommonActivity first=(CommonActivity)start(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it);
		if(cls.isInstance(first)) return cls.cast(first);
		for(SkyDataMap m : doc.git().getMainMenus())
			if(m.isEqual("MNU_CLS", cls.getName())) { first.mainMenuActReal(m); return next(first, cls); }
		fail("no menu row for "+cls.getName());
		return null;
	}

	/** Clicks a view of the dialog shown last (e.g. ConfirmDialog's butPositive / butNegative). */
	protected void clickInDialog(int id) {
		Dialog dlg=ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dlg);
		View v=dlg.findViewById(id);
		assertNotNull("no view "+app.getResources().getResourceEntryName(id)+" in the dialog", v);
		v.performClick();
		settle();
	}

	/**
	 * The device's push service has given this app the token: it is put where firebase-iid keeps it (its token cache,
	 * shared preferences com.google.android.gms.appid, key "|T|<sender id>|*"), so FirebaseInstanceId.getToken() gives it.
	 */
	protected void givePushToken(String token) throws Exception {
		FirebaseApp fa=FirebaseApp.getInstance();
		JSONObject o=new JSONObject();
		o.put("token", token);
		o.put("appVersion", String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
		o.put("timestamp", System.currentTimeMillis());
		app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
			.putString("|T|"+fa.getOptions().getGcmSenderId()+"|*", o.toString()).commit();
	}

	/** Chooses the item with this label in the list dialog shown last (MenuDialog), as a user taps it. */
	protected void chooseInMenu(String label) {
		android.app.Dialog dlg=org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dlg);
		android.widget.ListView lv=findList(dlg.getWindow().getDecorView());
		for(int i=0; i<lv.getAdapter().getCount(); i++)
			if(label.equals(String.valueOf(lv.getAdapter().getItem(i)))) { lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i); settle(); return; }
		fail("no menu item "+label);
	}
	private static android.widget.ListView findList(View v) {
		if(v instanceof android.widget.ListView) return (android.widget.ListView)v;
		if(v instanceof ViewGroup) for(int i=0; i<((ViewGroup)v).getChildCount(); i++) { android.widget.ListView l=findList(((ViewGroup)v).getChildAt(i)); if(l!=null) return l; }
		return null;
	}

	/** The texts of all rows of a list (as its adapter makes them), in order. */
	protected static String listTexts(android.widget.AdapterView<?> lv) {
		StringBuilder sb=new StringBuilder();
		for(int i=0; i<lv.getAdapter().getCount(); i++) collect(lv.getAdapter().getView(i, null, lv), sb);
		return sb.toString();
	}

	/**
	 * A board another member (or I) wrote, as that device's BoardForm saves it (maniam/saveBrdCnt); returns {BRD_SEQ}.
	 * Who null: the operator's row (BoardAdmin), e.g. a place (GEO), which members cannot write.
	 */
	protected SkyDataMap post(SkyDataMap who, String knd, String cnt, Object... keyValues) {
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", who==null?"1":who.getAsString("USR_SEQ"));
		p.put("BRD_KND_CD", knd);
		p.put("CNT", cnt);
		for(int i=0; i+1<keyValues.length; i+=2) p.put((String)keyValues[i], keyValues[i+1]);
		if(who==null) return maniaserver.BoardAdmin.postBoard(srv, p);
		SkyDataMap re=call("maniam", "saveBrdCnt", p);
		assertEquals(re.toString(), 1, re.getAsInt("ResultCode"));
		return re.getAsSkyMap("brd");
	}

	/** A picture file (a real PNG) in the app's cache, as the camera or the gallery would leave one. */
	protected java.io.File picture(String name, int w, int h) throws Exception {
		java.awt.image.BufferedImage img=new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.File f=new java.io.File(app.getCacheDir(), name);
		javax.imageio.ImageIO.write(img, "png", f);
		return f;
	}

	/** One image of a board uploaded by its author, as BoardForm does after saving (maniam/boardFileup with the file). */
	protected void postImage(SkyDataMap who, String brdSeq) throws Exception {
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", who.getAsString("USR_SEQ"));
		p.put("BRD_SEQ", brdSeq);
		final int[] code={0};
		SkyWebServiceCaller.webServiceAction((m, id, c, r, q) -> code[0]=c, "maniam", "boardFileup", p, picture("up"+brdSeq+".png", 64, 48), false);
		settle();
		assertEquals(1, code[0]);
	}

	/** Runs the main looper until the condition holds (work the app does on its own threads), failing after 10 s. */
	protected void waitFor(java.util.function.BooleanSupplier cond) {
		for(int i=0; i<200; i++) {
			if(cond.getAsBoolean()) return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(50); } catch(InterruptedException e) {}
		}
		fail("the screen did not get there");
	}

	/** The row (a child of a list under root) that shows the text, the lists laid out as on the screen. */
	protected static View row(View root, String text) {
		if(root instanceof android.widget.AdapterView) {
			ViewGroup lv=(ViewGroup)root;
			lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			lv.layout(0, 0, 1080, 1920);
			for(int i=0; i<lv.getChildCount(); i++) {
				StringBuilder sb=new StringBuilder();
				collect(lv.getChildAt(i), sb);
				if(sb.indexOf(text)>=0) return lv.getChildAt(i);
			}
		} else if(root instanceof ViewGroup) {
			for(int i=0; i<((ViewGroup)root).getChildCount(); i++) {
				View r=row(((ViewGroup)root).getChildAt(i), text);
				if(r!=null) return r;
			}
		}
		return null;
	}
	protected static View row(Activity act, String text) {
		View r=row(act.getWindow().getDecorView(), text);
		assertNotNull("no row with "+text, r);
		return r;
	}

	/** The question of the confirm dialog shown last (ConfirmDialog). */
	protected static String question() {
		android.app.Dialog dlg=org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dlg);
		return ((TextView)dlg.findViewById(com.sky.and.mania.Base.R.id.tvTitle)).getText().toString();
	}

	/** Answers the confirm dialog shown last (ConfirmDialog) with its yes button and lets its call finish; returns its question. */
	protected String confirm() {
		String q=question();
		clickInDialog(com.sky.and.mania.Base.R.id.butPositive);
		return q;
	}

	/** The screen child (started for a result) closed: its result goes back to parent, which comes to the front again. */
	protected void resultTo(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		resume(parent);
	}

	/** The texts shown in a view (e.g. one page of a screen's tabs), in view order. */
	protected static String texts(View v) {
		StringBuilder sb=new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	/** A tap on the shown text (e.g. a tab's title): the clickable view that holds it is clicked. */
	protected void clickText(Activity act, String text) {
		View v=find(act.getWindow().getDecorView(), text);
		assertNotNull("no text "+text, v);
		while(!v.isClickable() && v.getParent() instanceof View) v=(View)v.getParent();
		v.performClick();
		settle();
	}
	/** The visible TextView under v that shows exactly the text, or null. */
	protected static View find(View v, String text) {
		if(v.getVisibility()!=View.VISIBLE) return null;
		if(v instanceof TextView && text.equals(((TextView)v).getText().toString())) return v;
		if(v instanceof ViewGroup) for(int i=0; i<((ViewGroup)v).getChildCount(); i++) {
			View f=find(((ViewGroup)v).getChildAt(i), text);
			if(f!=null) return f;
		}
		return null;
	}

	/** Picks the row showing the text in the dialog shown last (a ComboSelectDialog: its layRow) and lets the choice run. */
	protected void choose(String text) {
		android.app.Dialog d=org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		View r=row(d.getWindow().getDecorView(), text);
		assertNotNull("no row with "+text, r);
		r.findViewById(com.sky.and.mania.Base.R.id.layRow).performClick();
		settle();
	}

	/** A call with a file (a photo sent or uploaded) as another member's device makes it; returns the reply. */
	protected SkyDataMap callWithFile(String module, String id, SkyDataMap param, java.io.File file) {
		final SkyDataMap[] re={null};
		SkyWebServiceCaller.webServiceAction((m, i, c, r, q) -> re[0]=r, module, id, param, file, false);
		settle();
		assertNotNull(module+"/"+id+" gave no reply", re[0]);
		return re[0];
	}

	/** A chat room a member made on his device, as its ChatForm saves it (maniam/saveChat); returns the room (CHT_SEQ...). */
	protected SkyDataMap chatRoom(SkyDataMap who, String tit, String com, String... keyValues) {
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", who.getAsString("USR_SEQ"));
		p.put("TIT", tit);
		p.put("COM", com);
		for(int i=0; i+1<keyValues.length; i+=2) p.put(keyValues[i], keyValues[i+1]);
		SkyDataMap re=call("maniam", "saveChat", p);
		assertEquals(re.toString(), 1, re.getAsInt("ResultCode"));
		return re.getAsSkyMap("chat");
	}

	/** A member asks to join a chat room on his device (ChatView's maniam/joinChatAsk); in at once where the room takes everyone. */
	protected void joinRoom(SkyDataMap who, SkyDataMap room) {
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", who.getAsString("USR_SEQ"));
		p.put("CHT_SEQ", room.getAsString("CHT_SEQ"));
		SkyDataMap re=call("maniam", "joinChatAsk", p);
		assertEquals(re.toString(), 1, re.getAsInt("ResultCode"));
	}

	/** The app went to the background: its screens of this test are paused and stopped (none is the current screen). */
	protected void toBackground() {
		for(ActivityController<?> c : controllers) try { if(!c.get().isFinishing()) c.pause().stop(); } catch(Exception e) {}
		settle();
	}
}
