package com.quatenex.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	private static int nextLine() {
		return new Throwable().getStackTrace()[1].getLineNumber() + 1;
	}

	@Test
	public void aMessageCarriesItsCallerAndLowerLevelsAreHeldBack() {
		Logger.setLevel(LogLevel.INFO);
		ShadowLog.clear();
		Logger.v("held back");
		int line = nextLine();
		Logger.i("net", "connected");
		Exception failure = new Exception("x");
		Logger.e("failed", failure);

		List<LogItem> logs = ShadowLog.getLogs();
		assertEquals(2, logs.size());
		assertEquals(Log.INFO, logs.get(0).type);
		assertEquals("net", logs.get(0).tag);
		assertEquals("com.quatenex.core.util.LoggerTest.aMessageCarriesItsCallerAndLowerLevelsAreHeldBack(LoggerTest.java:"
				+ line + "): connected", logs.get(0).msg);
		assertEquals("GHMI", logs.get(1).tag);
		assertSame(failure, logs.get(1).throwable);
	}

	@Test
	public void eachLevelLetsThroughWhatItsNumberAllows() {
		Logger.setLevel(LogLevel.WARN);
		ShadowLog.clear();
		Logger.i("info");
		Logger.d("debug");
		Logger.w("warn");
		assertEquals(1, ShadowLog.getLogs().size());
		assertFalse(Logger.isInfoEnabled());
		assertFalse(Logger.isDebugEnabled());
		assertTrue(Logger.isWarnEnabled());

		Logger.setLevel(LogLevel.OFF);
		ShadowLog.clear();
		Logger.e("error");
		assertEquals(0, ShadowLog.getLogs().size());
		assertTrue(Logger.isLogOff());
		assertFalse(Logger.isAssertEnabled());

		Logger.setLevel(LogLevel.ALL);
		assertTrue(Logger.isAllEnabled());
		assertTrue(Logger.isVerbosEnabled());
		Logger.setLevel(LogLevel.VERBOSE);
		assertFalse(Logger.isAllEnabled());
		assertTrue(Logger.isErrorEnabled());
	}
}
