package com.pelrorel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.pelrorel.models.DxInfo;
import com.pelrorel.models.DxUserInfo;
import com.pelrorel.models.SdkConfig;
import com.pelrorel.openapi.SubmitLoginInfo;
import com.pelrorel.statistics.MineAgent;
import com.pelrorel.statistics.SdkTestCase;

import java.util.Map;

import org.junit.Test;

/** User and login submits, JSON config, network type. */
public class UtilsTest extends SdkTestCase {
	private static final String SERVER = "http://push.api.example:28472/server/";

	@Test
	public void aUserIsSubmittedOnce() throws Exception {
		DxUserInfo user = new DxUserInfo();
		user.setUserId("u-1");
		user.setModel("first");
		user.setScreenWidth(720);
		new HttpSubmitUtil(app, user).doPostUserInfoSubmit();
		// The submit runs in the background; the userId reaches the preferences only once the
		// submit has gone through.
		await(() -> "u-1".equals(new DxPreferenceHelper(app).getString("userId", null)));
		assertEquals("720", backEnd.users.get("u-1").get("screenWidth"));

		user.setModel("second");
		new HttpSubmitUtil(app, user).doPostUserInfoSubmit();
		// The second submit should be skipped because the userId is already stored. The pause
		// gives a stray request time to arrive, so the model must still read first.
		Thread.sleep(300);
		assertEquals("first", backEnd.users.get("u-1").get("model"));
	}

	@Test
	public void aLoginIsAnsweredWithTheConfigOrNullWhenTheServerIsDown() {
		MineAgent.setChannel(app, "store-7");
		backEnd.putConfig(app.getPackageName(), Map.of("sdkId", 5, "advId", 7, "shangyongStatus", 1));

		String answer = new HttpSubmitUtil(app, new SubmitLoginInfo(app)).doPostLoginSubmit();
		Map<String, String> login = backEnd.logins.get(0);
		assertEquals("device-1", login.get("userId"));
		assertEquals(app.getPackageName(), login.get("packageName"));
		assertEquals("store-7", login.get("channel"));
		SdkConfig config = DxJsonUtil.setSdkConfigInfo(app, answer);
		assertEquals(5, config.getSdkId());
		SharedPreferences stored = app.getSharedPreferences("dx_preferences", 0);
		// Comparing with getAll also proves that no key other than these three was written.
		assertEquals(Map.of("key-sdkid", 5, "key-advid", 7, "key-shangyong", 1), stored.getAll());

		backEnd.stop();
		// With the server down, the login gives null instead of throwing.
		assertNull(new HttpSubmitUtil(app, new SubmitLoginInfo(app)).doPostLoginSubmit());
	}

	@Test
	public void jsonIsParsedWithDefaultsForMissingFields() {
		SdkConfig config = DxJsonUtil.getSdkConfigInfo("{\"gameName\":\"g\",\"advId\":4}");
		assertEquals("g", config.getGameName());
		assertEquals(4, config.getAdvId());
		// A missing sdkId reads as -1, and a missing channel reads as null.
		assertEquals(-1, config.getSdkId());
		assertNull(config.getChannel());
		DxJsonUtil.setSdkConfigInfo(app, "{}");
		// The -1 differs from getInt's default of 0, so setSdkConfigInfo wrote the missing status
		// as -1.
		assertEquals(-1, app.getSharedPreferences("dx_preferences", 0).getInt("key-shangyong", 0));

		DxInfo push = DxJsonUtil.getPushInfo("{\"title\":\"t\",\"nextPush\":3}");
		assertEquals("t", push.getTitle());
		assertEquals(3, push.getNextPush());
		// A missing nextPush reads as 0.
		assertEquals(0, DxJsonUtil.getPushInfo("{}").getNextPush());

		backEnd.putPush(app.getPackageName(), Map.of("title", "t"));
		assertEquals("{\"title\":\"t\"}",
				DxJsonUtil.getJsonString(SERVER + "PushInfoServlet?userId=u&packageName=" + app.getPackageName()));
		// No server context handles this path, so the fetch fails and gives null.
		assertNull(DxJsonUtil.getJsonString(SERVER + "NoSuchServlet"));
	}

	@Test
	public void theNetworkTypeIsNamed() {
		assertEquals(NetworkUtil.NETWORKTYPE_WIFI, NetworkUtil.getNetworkType(app));
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(NetworkUtil.NETWORKTYPE_MOBILE, NetworkUtil.getNetworkType(app));
		// -1 is no network type at all, so it is named as none.
		setNetwork(-1);
		assertEquals(NetworkUtil.NETWORKTYPE_NONE, NetworkUtil.getNetworkType(app));
	}
}
