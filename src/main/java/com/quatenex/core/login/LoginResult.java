/*
 * Result of a login or status check: flag means success and tip holds a message; the defaults mean
 * failure.
 */
package com.quatenex.core.login;

public class LoginResult {
	public boolean flag = false;
	public String tip = "";
}
