package com.sky.and.mania;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.acts.Starter;
import com.sky.and.mania.acts.common.Home;
import com.sky.and.mania.acts.join.JoinSelect;

import java.io.File;
import java.io.FileOutputStream;

import maniaserver.ManiaServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README: mvn -B -ntp test -Dtest=StartApp): the stubs/ server on the address the app's HttpHost
 * setting names, and the app started from Starter as on a device: a new device lands on the join screen; once the device
 * has joined, the next start lands on the first main-menu screen, and the pushes queued for it are delivered. It prints
 * the texts of each screen it lands on and saves a screenshot of it in target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Override
	protected void startServer() throws Exception {
		// The host is not set here: the app keeps its own HttpHost setting, so this port has to
		// match the address it names.
		srv=ManiaServer.start(18064);
	}

	@Test
	public void start() throws Exception {
		Starter st=start(Starter.class);
		// A device with no myinfo is sent to the join screen.
		show("new device", next(st, JoinSelect.class), "start-join.png");

		SkyDataMap me=joinThisDevice("하늘", "F");
		SkyDataMap friend=otherMember("바다", "M");
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", friend.getAsString("USR_SEQ"));
		p.put("TAR_SEQ", me.getAsString("USR_SEQ"));
		// doFriend queues a push for this device; it is delivered after the second start.
		call("maniam", "doFriend", p);

		st=start(Starter.class);
		Home home=next(st, Home.class);
		int pushes=deliverPushes();
		System.out.println("pushes delivered: "+pushes+(ShadowToast.getTextOfLatestToast()==null?"":" (toast: "+ShadowToast.getTextOfLatestToast()+")"));
		show("known device", home, "start-home.png");
	}

	private void show(String what, Activity act, String png) throws Exception {
		System.out.println("== "+what+": "+act.getClass().getSimpleName()+"\n"+texts(act));
		View v=act.getWindow().getDecorView();
		// A size of at least 1 by 1, as createBitmap throws for a width or height of 0, which a
		// view gets when it was never laid out.
		Bitmap bm=Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		File f=new File("target", png);
		try(FileOutputStream out=new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("screenshot: "+f.getAbsolutePath());
	}
}
