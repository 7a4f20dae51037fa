/*
 * Tests crash reporting. ExceptionHandler.register installs DefaultExceptionHandler as the default
 * uncaught-exception handler, which posts each crash to G.URL, here a local StubServer, and then
 * passes it to the handler that was in place before. A report that cannot be sent is saved to a
 * trace file, and the next register sends it and deletes it. Each test installs a recording
 * handler as the app's own, so the tests can count the crashes passed on.
 */
package com.quatenex.core.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.quatenex.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	private static StubServer stub;
	/**
	 * The JVM's handler, restored after the class because the tests replace the global default.
	 */
	private static Thread.UncaughtExceptionHandler original;
	/**
	 * Synchronized because the crash threads add to it, not the test thread.
	 */
	private final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());
	private Application ctx;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new StubServer(0, "demo:secret", Files.createTempDirectory("stub"));
		original = Thread.getDefaultUncaughtExceptionHandler();
	}

	@AfterClass
	public static void stopStub() {
		Thread.setDefaultUncaughtExceptionHandler(original);
		stub.stop();
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		stub.reports.clear();
		// Every report in a test goes to the stub unless the test changes the URL.
		G.URL = "http://127.0.0.1:" + stub.port() + StubServer.TRACE_PATH;
		// the app's own handler, which the crash goes on to
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 500 × 10 ms = 5 s, then asserts once more so a timeout fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private void register() throws InterruptedException {
		ExceptionHandler.register(ctx, "describe");
		// register may finish its setup off the calling thread, so the test waits until the new
		// handler is the default.
		await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
	}

	private static void crash(String message) throws InterruptedException {
		// The exception goes uncaught on a new thread. join makes the handler finish reporting
		// before any assertion.
		Thread t = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		t.start();
		t.join();
	}

	private File traceFile() {
		return new File(ctx.getFilesDir(), "traces/" + ExceptionHandler.TRACE_FILE_NAME);
	}

	@Test
	public void anUncaughtExceptionIsReportedAtOnceAndHandedOn() throws Exception {
		// Gives the package a known version so the report's packageVersion can be checked.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "2.5";
		register();
		crash("first boom");
		crash("second boom");

		// Both reports are already at the stub right after the joins, so each crash is sent before
		// its thread ends.
		assertEquals(2, stub.reports.size());
		Map<String, String> report = stub.reports.get(1);
		assertEquals(ctx.getPackageName(), report.get("packageName"));
		assertEquals("2.5", report.get("packageVersion"));
		assertEquals(android.os.Build.MODEL, report.get("phoneModel"));
		assertEquals("describe", report.get("myDescribe"));
		assertTrue(report.get("stacktrace").contains("IllegalStateException: second boom"));
		assertEquals(2, handedOn.size());
		// A report that was sent leaves no trace file.
		assertFalse(traceFile().exists());
	}

	@Test
	public void anUnsentReportIsSavedAndTheNextRegisterSendsAndDeletesIt() throws Exception {
		// Port 1 has no server, so the send fails and the report is written to the trace file.
		G.URL = "http://127.0.0.1:1" + StubServer.TRACE_PATH;
		register();
		crash("offline boom");
		assertTrue(traceFile().isFile());
		assertEquals(1, handedOn.size());

		G.URL = "http://127.0.0.1:" + stub.port() + StubServer.TRACE_PATH;
		ExceptionHandler.register(ctx, "describe");
		// The second register sends the saved report and then deletes the file.
		await(() -> !traceFile().exists());
		assertTrue(stub.reports.get(0).get("stacktrace").contains("offline boom"));
		// the second register kept the one handler: a crash is reported once
		crash("online boom");
		// One more crash gives exactly one more report and one more crash passed on, so the
		// handler is not wrapped twice.
		assertEquals(2, stub.reports.size());
		assertEquals(2, handedOn.size());
	}

	@Test
	public void aReportTheServerDidNotTakeIsKept() throws Exception {
		register();
		// Writes a report in the same format ExceptionHandler saves it in.
		Files.write(traceFile().toPath(), ExceptionHandler.formatReport("kept trace").getBytes("utf-8"));
		G.URL = "http://127.0.0.1:" + stub.port() + "/trace/down?status=503";
		ExceptionHandler.submitStackTraces();
		// The stub answered 503, so the file is kept for a later attempt.
		assertTrue(traceFile().isFile());
	}
}
