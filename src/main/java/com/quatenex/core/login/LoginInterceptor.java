/*
 * Hooks around a login attempt: before it, and after it succeeds or fails, each given the
 * credentials and a boolean.
 */
package com.quatenex.core.login;

public interface LoginInterceptor {
	public void preLogin(String userName, String password,
			final boolean isLogin);

	public void postLoginSuccessed(String userName, String password,
			final boolean isOper);

	public void postLoginFailed(String userName, String password,
			final boolean isOper);
}
