/*
 * Serializable record of the saved login user: the user name, the password and the time of the
 * last login.
 */
package com.quatenex.core.login;

import java.io.Serializable;

/**
 * 保存在本地的登录用户
 */
public class CoreUser implements Serializable {

	/**
	 * Keeping this value fixed lets users serialized by earlier builds still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private long lastLoginTime;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

}
