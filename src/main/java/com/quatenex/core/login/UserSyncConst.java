/*
 * Shared keys for the user-sync broadcast: the action, extra names and log tag, plus the codes 1
 * for login and 2 for logout sent through Intent.setFlags.
 */
package com.quatenex.core.login;

public class UserSyncConst {
	public static final String LOG_FLAG = "UserSync";
	public static final String ACTION = "com.ghmi.android.broadcast.USER_SYNC";
	public static final String SENDER = "sender";
	public static final String USER = "user";
	public static final int LOGIN = 1;
	public static final int LOGOUT = 2;

}
