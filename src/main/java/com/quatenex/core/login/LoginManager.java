/*
 * Holds process-wide login state in static fields and keeps it in step with other receivers of a
 * sync broadcast. init must run first, since every login, ping and reset uses its Context and
 * HttpSupport. login and autoLogin go through innerLogin, which resets the state, checks the
 * credentials with a GET to LOGIN_URL, and on success records the user, saves the credentials
 * through LoginUtil and broadcasts a login. logout resets and broadcasts a logout. The
 * *ByBroadcast methods, called by the receiver, change the state without contacting the server or
 * broadcasting again.
 */
package com.quatenex.core.login;

import android.content.Context;
import android.content.Intent;

import com.quatenex.core.http.HttpClient;
import com.quatenex.core.http.HttpException;
import com.quatenex.core.http.HttpSupport;
import com.quatenex.core.http.NotLoginException;
import com.quatenex.core.http.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LoginManager {
	/**
	 * Random per class load; tags this process's broadcasts so its own receiver ignores them.
	 */
	public static String BROADCAST_ID = UUID.randomUUID().toString();
	/**
	 * Cleared on every reset, so entries last only for the current login.
	 */
	private static final Map<String, DataHolder> loginData = new HashMap<String, DataHolder>();
	private static String loginUser;
	private static Context ctx;

	private LoginManager() {}

	public static DataHolder get(String key) {
		return loginData.get(key);
	}

	public static void set(String key, DataHolder value) {
		loginData.put(key, value);
	}

	// http 账号验证url,success:true,fail: false and something wrong in tip
	public static String LOGIN_URL = "";

	/**
	 * Only the status code of this GET is used by loginStatsPing.
	 */
	public static String LOGIN_CONFIRM_URL = "";
	private static HttpSupport http;

	public static final void init(Context ctx, HttpSupport http) {
		LoginManager.ctx = ctx;
		LoginManager.http = http;
	}

	/**
	 * 重置登录
	 */
	public final static void reset() {
		// Relies on init having set http.
		LoginManager.resetHttp();
		loginUser = null;
		loginData.clear();
	}
	
	/**
	 * OK gives flag true and NOT_LOGIN gives false; any other code leaves flag false with an empty
	 * tip.
	 */
	public final static LoginResult loginStatsPing() {
		 LoginResult r = new LoginResult();
		 try {
			Response res= http.getHttpClient().get(LOGIN_CONFIRM_URL);
			int resCode = res.getStatusCode();
			if(HttpClient.OK==resCode){
				r.flag =true ;
				r.tip = "已经登录";
			}else if (HttpClient.NOT_LOGIN ==resCode){
				r.flag =false ;
				r.tip = "未登录";
			}
		} catch (NotLoginException e) {
			r.tip = "未登录";
		} catch (HttpException e) { 
			e.printStackTrace();
			r.flag =false ;
			r.tip = "网络错误";
		}
		return  r;
	}

	public final static LoginResult autoLogin() {
		LoginResult r = new LoginResult();

		CoreUser user = LoginUtil.getLoginInfo();
		if (user == null) {
			r.flag = false;
			r.tip = "登录信息不存在";
		} else {
			// Logs in again with the saved credentials, which also rewrites the file and sends a
			// broadcast.
			r = innerLogin(user.getUserName(), user.getPassword(), true);
		}
		return r;
	}

	public final static LoginResult login(String userName, String password) {
		return innerLogin(userName, password, true);
	}

	private synchronized final static LoginResult innerLogin(String userName,
			String password, boolean initiative) {
		// Resets before the request, so a failed login also leaves no one logged in.
		reset();
		LoginResult re = new LoginResult();
		if (initiative) {
			re = httpLogin(userName, password);

			if (re.flag) {
				loginUser = userName;
				LoginUtil.saveLoginInfo(userName, password);
				sendLoginBroadcast(loginUser);
			}
		} else {
			loginUser = userName;
			re.flag = true;
			re.tip = "";
		}
		return re;
	}

	private final static LoginResult httpLogin(String userName, String password) {

		LoginResult r = new LoginResult();
		try {
			// LOGIN_URL is a format pattern taking the encoded user name and then the password.
			Response res= http.getHttpClient().get(String.format(LOGIN_URL, HttpClient.encode(userName),
					HttpClient.encode(password)));
			JSONObject obj = res.asJSONObject();
			// A missing flag reads as false; any exception, network or JSON, becomes a failure.
			r.flag = obj.optBoolean("flag");
			r.tip = obj.optString("tip");

		} catch (Exception e) {
			r.flag = false;
			r.tip = "网络发生错误";
		}
		return r;

	}

	/**
	 * Logs in as the user in the saved file, not by the broadcast's name, and only when the
	 * current user differs.
	 */
	static final void loginByBroadcast(String userName) {
		if (loginUser == null || !loginUser.equals(userName)) {
			CoreUser u = LoginUtil.getLoginInfo();
			if (null != u)
				innerLogin(u.getUserName(), u.getPassword(), false);
		}
	}

	private static void resetHttp() {
		http.reset();
	}

	/**
	 * Resets only if the named user is the current one; sends nothing.
	 */
	static final boolean logoutByBroadcast(String userName) {
		if (loginUser != null) {
			if (loginUser.equals(userName)) {
				reset();
			}
		}
		return true;
	}

	public final static boolean logout(boolean deleteFile) {
		// The name is captured first because reset clears loginUser; no broadcast is sent when no
		// one was logged in.
		String logoutUser = loginUser;
		reset();
		if (logoutUser != null) {
			sendLogoutBroadcast(logoutUser);
		}
		if (deleteFile) {
			LoginUtil.clearUserInfoFile();
		}
		return true;
	}

	private static void sendLoginBroadcast(String userName) {
		Intent i = new Intent(UserSyncConst.ACTION);
		i.putExtra(UserSyncConst.SENDER, BROADCAST_ID);
		// The intent flags field carries the LOGIN or LOGOUT code that the receiver reads.
		i.setFlags(UserSyncConst.LOGIN);
		i.putExtra(UserSyncConst.USER, userName);
		ctx.sendBroadcast(i);
	}

	private static void sendLogoutBroadcast(String userName) {
		Intent i = new Intent(UserSyncConst.ACTION);
		i.putExtra(UserSyncConst.SENDER, BROADCAST_ID);
		i.setFlags(UserSyncConst.LOGOUT);
		i.putExtra(UserSyncConst.USER, userName);
		ctx.sendBroadcast(i);
	}

	public static String getLoginUser() {
		return loginUser;
	}

	/**
	 * 获得已经登录的用户信息
	 */
	public static CoreUser loadUserInfo() {
		return LoginUtil.getLoginInfo();
	}

}
