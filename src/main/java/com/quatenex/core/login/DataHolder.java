/*
 * Mutable box for one value of any type, stored per key in LoginManager.
 */
package com.quatenex.core.login;

public class DataHolder {
	public Object data;
}
