/*
 * Applies login and logout broadcasts from other senders to LoginManager. A message whose sender
 * equals this process's BROADCAST_ID is ignored, so a manager never reacts to its own broadcast.
 * The intent flags hold the LOGIN or LOGOUT code, and an extra holds the user name.
 */
package com.quatenex.core.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quatenex.core.util.Logger;

public class UserSyncBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String sender = intent.getStringExtra(UserSyncConst.SENDER);
		if (!LoginManager.BROADCAST_ID.equals(sender)) {
			Bundle b = intent.getExtras();
			int flag = intent.getFlags();
			if (UserSyncConst.LOGIN == flag) {
				String user = b.getString(UserSyncConst.USER);
				doLogin(user);
			} else if (UserSyncConst.LOGOUT == flag) {
				String user = b.getString(UserSyncConst.USER);
				doLogout(user);
			}
		}
	}

	/**
	 * A null name is ignored; LoginManager resets only if that user is the one logged in.
	 */
	public final void doLogout(String user) {
		if (user != null) {
			Logger.i(UserSyncConst.LOG_FLAG, "logout user:" + user);
			LoginManager.logoutByBroadcast(user);
		}
	}

	public final void doLogin(String user) {
		if (user != null) {
			String currUser = LoginManager.getLoginUser();
			// Skips the re-login when the named user is already current.
			if (!user.equals(currUser)) {
				Logger.i(UserSyncConst.LOG_FLAG, "login user:" + user);
				LoginManager.loginByBroadcast(user);
			}
		}
	}

}
