/*
 * Tests LoginManager against a local StubServer that checks a user name and password and confirms
 * a login. setUp points LOGIN_URL and LOGIN_CONFIRM_URL at the stub before init, and tearDown logs
 * out with deletion so no saved user leaks between tests. The tests cover login, saving the user,
 * ping, auto-login from the saved user, logout, the DataHolder values cleared by reset, and
 * following login broadcasts from other apps.
 */
package com.quatenex.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quatenex.core.http.HttpSupport;
import com.quatenex.stubs.StubServer;

import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

	private static StubServer stub;
	private Application ctx;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new StubServer(0, "demo:secret", Files.createTempDirectory("stub"));
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		String base = "http://127.0.0.1:" + stub.port();
		// The two %s are filled with the user name and then the password.
		LoginManager.LOGIN_URL = base + StubServer.LOGIN_PATH + "?username=%s&password=%s";
		LoginManager.LOGIN_CONFIRM_URL = base + StubServer.CONFIRM_PATH;
		LoginManager.init(ctx, new HttpSupport());
	}

	@After
	public void tearDown() {
		// true also deletes the saved user, so each test starts with none.
		LoginManager.logout(true);
	}

	@Test
	public void loginIsCheckedByTheServerThenSavedAndPinged() {
		LoginResult wrong = LoginManager.login("demo", "nope");
		assertFalse(wrong.flag);
		// The tip is the stub's own text, and a failed login saves nothing.
		assertEquals("wrong user name or password", wrong.tip);
		assertNull(LoginManager.getLoginUser());
		assertNull(LoginManager.loadUserInfo());

		assertTrue(LoginManager.login("demo", "secret").flag);
		assertEquals("demo", LoginManager.getLoginUser());
		// A successful login saves both the name and the password.
		assertEquals("secret", LoginManager.loadUserInfo().getPassword());
		LoginResult ping = LoginManager.loginStatsPing();
		assertTrue(ping.flag);
		// The ping asks the confirm URL, and its tip for a live login is "已经登录".
		assertEquals("已经登录", ping.tip);
	}

	@Test
	public void aPasswordWithSignsReachesTheServerWhole() throws Exception {
		StubServer signs = new StubServer(0, "demo:a&b=c d+e%", Files.createTempDirectory("stub"));
		LoginManager.LOGIN_URL = "http://127.0.0.1:" + signs.port() + StubServer.LOGIN_PATH + "?username=%s&password=%s";
		// Passes only if the login request encodes &, =, space, + and % so that the password
		// arrives whole.
		assertTrue(LoginManager.login("demo", "a&b=c d+e%").flag);
		signs.stop();
	}

	@Test
	public void autoLoginUsesTheSavedUser() {
		LoginResult none = LoginManager.autoLogin();
		assertFalse(none.flag);
		// With no saved user, autoLogin fails with the tip "登录信息不存在".
		assertEquals("登录信息不存在", none.tip);

		LoginManager.login("demo", "secret");
		// reset ends the login in memory but keeps the saved user, which autoLogin then uses.
		LoginManager.reset();
		assertNull(LoginManager.getLoginUser());
		assertTrue(LoginManager.autoLogin().flag);
		assertEquals("demo", LoginManager.getLoginUser());
	}

	@Test
	public void aLoggedOutPingSaysNotLoggedInAndLogoutDeletesTheSavedUser() {
		LoginManager.login("demo", "secret");
		// false ends the login but keeps the saved user.
		LoginManager.logout(false);
		assertEquals("demo", LoginManager.loadUserInfo().getUserName());
		LoginResult ping = LoginManager.loginStatsPing();
		assertFalse(ping.flag);
		assertEquals("未登录", ping.tip);

		LoginManager.logout(true);
		assertNull(LoginManager.loadUserInfo());
	}

	@Test
	public void dataHolderValuesAreClearedByAReset() {
		DataHolder holder = new DataHolder();
		LoginManager.set("cart", holder);
		assertSame(holder, LoginManager.get("cart"));
		// reset also clears values set under a key.
		LoginManager.reset();
		assertNull(LoginManager.get("cart"));
	}

	private void broadcast(String sender, int flag, String user) {
		// Sends the sync action with the sender and user as extras and the login or logout code as
		// intent flags. Idling the main looper delivers it before the method returns.
		Intent i = new Intent(UserSyncConst.ACTION);
		i.putExtra(UserSyncConst.SENDER, sender);
		i.setFlags(flag);
		i.putExtra(UserSyncConst.USER, user);
		ctx.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anotherAppsLoginAndLogoutBroadcastsAreFollowed() {
		// The user is saved first; the broadcast then names that user.
		LoginUtil.saveLoginInfo("demo", "secret");
		broadcast("other-app", UserSyncConst.LOGIN, "demo");
		assertEquals("demo", LoginManager.getLoginUser());

		broadcast("other-app", UserSyncConst.LOGOUT, "demo");
		assertNull(LoginManager.getLoginUser());
	}

	@Test
	public void thisAppsOwnBroadcastIsIgnored() {
		LoginUtil.saveLoginInfo("demo", "secret");
		// A broadcast whose sender is this app's own BROADCAST_ID changes nothing.
		broadcast(LoginManager.BROADCAST_ID, UserSyncConst.LOGIN, "demo");
		assertNull(LoginManager.getLoginUser());
	}
}
