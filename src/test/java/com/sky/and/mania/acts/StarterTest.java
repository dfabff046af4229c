package com.sky.and.mania.acts;

import static org.junit.Assert.assertTrue;

import com.sky.and.mania.AppTest;
import com.sky.and.mania.acts.common.Home;
import com.sky.and.mania.acts.join.JoinSelect;

import org.junit.Test;

public class StarterTest extends AppTest {
	@Test
	public void newDeviceGoesToJoin() throws Exception {
		Starter st=start(Starter.class);
		JoinSelect js=next(st, JoinSelect.class);
		assertTrue(st.isFinishing());
		System.out.println(texts(js));
	}

	@Test
	public void knownDeviceGoesToFirstMenu() throws Exception {
		joinThisDevice("하늘", "M");
		Starter st=start(Starter.class);
		Home home=next(st, Home.class);
		System.out.println(texts(home));
	}
}
