/*
 * Tests the analytics tracker against a local StubServer that records each batch it receives.
 * Tracked events go into EventStore, and a dispatcher thread sends them to the collector. The
 * checks that trigger sends run on the main looper, whose clock the tests move forward with
 * minutes(). setUp clears the tracker's statics by reflection and points the collector URL at the
 * stub, and tearDown destroys the tracker. Sends happen off the test thread, so tests first
 * advance the clock and then poll with awaitBatches.
 */
package com.quatenex.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quatenex.stubs.StubServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// instrumented so that the tracker's System.currentTimeMillis follows the looper's clock
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quatenex.core")
public class ZDSAnalyticsTrackerTest {

	/**
	 * Shared by every test in the class; its port() is read to build the collector URL.
	 */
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
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// the tracker keeps its parts in statics: each test starts it afresh, on this test's context
		for (String name : new String[] { "eventStore", "dispatcher", "handler", "connetivityManager" }) {
			// These names must match the tracker's private static fields exactly. If one is
			// renamed, getDeclaredField throws and every test fails in setUp.
			setStatic(name, null);
		}
		// Resets flags that an earlier test may have left changed.
		setStatic("sendContinue", true);
		setStatic("powerSaveMode", false);
		HttpRequester.REQUEST_URL = "http://127.0.0.1:" + stub.port() + HttpRequester.GHMI_ANALYTICS_PATH;
		// Batches recorded by earlier tests would break the size and index assertions.
		stub.batches.clear();
	}

	@After
	public void tearDown() {
		// Destroying the tracker stops its schedule, so no check from this test runs on the next
		// test's looper.
		ZDSAnalyticsTracker.destroy();
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = ZDSAnalyticsTracker.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** inits the tracker as an app does, then waits for its dispatcher thread to be ready */
	private void init(int interval) throws Exception {
		// The tests treat the interval as seconds: 120 is two minutes and 3600 is the hour.
		ZDSAnalyticsTracker.init(ctx, interval, "bu1", "app1", "1.0", "ln1");
		Field dispatcher = ZDSAnalyticsTracker.class.getDeclaredField("dispatcher");
		dispatcher.setAccessible(true);
		Field handler = NetworkDispatcher.class.getDeclaredField("handler");
		handler.setAccessible(true);
		// Polls for up to 500 × 10 ms = 5 s until the dispatcher's handler exists. If it never
		// appears, the loop just ends and later assertions fail instead.
		for (int i = 0; i < 500 && handler.get(dispatcher.get(null)) == null; i++) {
			Thread.sleep(10);
		}
	}

	private int stored() {
		// A new EventStore reads the same stored data, so this counts the events not yet sent.
		return new EventStore(ctx).getNumStoredEvents();
	}

	private static boolean checkPending() {
		// A next-task time of Duration.ZERO is read as nothing queued on the main looper.
		return !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	private static void minutes(int count) {
		// Moves the looper clock forward and runs every task that falls due in that time.
		ShadowLooper.idleMainLooper(count, TimeUnit.MINUTES);
	}

	/** waits for the dispatcher thread to send the batches and schedule the next check */
	private static void awaitBatches(int count) throws InterruptedException {
		// Needs both the count and a queued check. That means the dispatcher has finished the send
		// and rescheduled before the test goes on. With 0, it waits for a failed attempt to
		// reschedule. The limit is 500 × 20 ms = 10 s.
		BooleanSupplier done = () -> stub.batches.size() == count && checkPending();
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue("batches: " + stub.batches, done.getAsBoolean());
	}

	private static JSONArray sentEvents(int batch) throws Exception {
		// The "events" value is a JSON string whose array sits under the key "java.lang.Object",
		// the same shape ZDJson.toJSON gives a list.
		return new org.json.JSONObject(stub.batches.get(batch).get("events")).getJSONArray("java.lang.Object");
	}

	@Test
	public void trackedEventsAreStored() throws Exception {
		init(120);
		ZDSAnalyticsTracker.trackEvent("open");
		// trackEvent takes one to four keys, stored as k1 to k4. Keys not passed stay null, as the
		// first event's k2 shows.
		ZDSAnalyticsTracker.trackEvent("menu", "settings", "sound", "off");

		// Events are in the store right after trackEvent, before any send.
		LinkedList<Event> events = new EventStore(ctx).peekEvents();
		assertEquals(2, events.size());
		assertEquals("open", events.get(0).getK1());
		assertEquals(null, events.get(0).getK2());
		assertEquals("off", events.get(1).getK4());
	}

	@Test
	public void storedEventsAreSentToTheCollectorAndLeaveTheStore() throws Exception {
		init(120);
		ZDSAnalyticsTracker.trackEvent("open");
		ZDSAnalyticsTracker.trackEvent("menu", "settings");

		// The first check comes within a minute of init, well before the interval ends.
		minutes(1);
		awaitBatches(1);
		JSONArray events = sentEvents(0);
		assertEquals(2, events.length());
		assertEquals("open", events.getJSONObject(0).getString("k1"));
		assertEquals("settings", events.getJSONObject(1).getString("k2"));
		// Each sent event carries a positive eventId.
		assertTrue(events.getJSONObject(1).getLong("eventId") > 0);
		assertEquals("app1", stub.batches.get(0).get("app"));
		assertEquals("1.0", stub.batches.get(0).get("cv"));
		assertEquals("ln1", stub.batches.get(0).get("ln"));
		assertEquals("bu1", stub.batches.get(0).get("bu"));
		// Once the collector takes a batch, its events leave the store.
		assertEquals(0, stored());
	}

	@Test
	public void emptyOrNullKeysAreRefused() throws Exception {
		init(120);
		// Blank, empty and null keys in any position throw, and nothing is stored for them; " "
		// shows that whitespace alone counts as empty.
		assertThrows(RuntimeException.class, () -> ZDSAnalyticsTracker.trackEvent(" "));
		assertThrows(RuntimeException.class, () -> ZDSAnalyticsTracker.trackEvent("a", null));
		assertThrows(RuntimeException.class, () -> ZDSAnalyticsTracker.trackEvent("a", "b", ""));
		assertThrows(RuntimeException.class, () -> ZDSAnalyticsTracker.trackEvent(null, "b", "c", "d"));
		assertEquals(0, stored());
	}

	@Test
	public void aBacklogOf200IsSentWithoutWaitingForTheInterval() throws Exception {
		// With an hour-long interval, only the backlog can bring the second send within minutes.
		init(3600);
		for (int i = 0; i < 250; i++) {
			ZDSAnalyticsTracker.trackEvent("e" + i);
		}
		minutes(1);
		awaitBatches(1);
		// Trace: 250 stored; the first check sends a batch and a second check follows a minute
		// later. That check sends 100, leaving 50.
		minutes(1);
		awaitBatches(2);
		assertEquals(100, sentEvents(1).length());
		// 150 were left at that check: the rest waits for the hour
		minutes(5);
		// Five more minutes bring no third batch; the 50 wait for the full interval.
		assertEquals(2, stub.batches.size());
		assertEquals(50, stored());
	}

	@Test
	public void nothingStoredGoesIntoPowerSaveUntilTheNextEvent() throws Exception {
		init(120);
		minutes(1);
		// With nothing stored, the first check queues no further check.
		assertTrue(!checkPending());

		minutes(10);
		ZDSAnalyticsTracker.trackEvent("wake");
		// After ten idle minutes, tracking an event queues a check again at once.
		assertTrue(checkPending());
		minutes(1);
		awaitBatches(1);
		assertEquals("wake", sentEvents(0).getJSONObject(0).getString("k1"));
	}

	@Test
	public void eventsTrackedAfterASendAreSentOnceTheIntervalIsOver() throws Exception {
		init(120);
		ZDSAnalyticsTracker.trackEvent("first");
		minutes(1);
		awaitBatches(1);

		ZDSAnalyticsTracker.trackEvent("second");
		minutes(1);
		// The first send came at about one minute and the interval is two, so the next check is
		// still ahead here.
		assertEquals(1, stub.batches.size());
		minutes(1);
		awaitBatches(2);
		assertEquals("second", sentEvents(1).getJSONObject(0).getString("k1"));
	}

	@Test
	public void setDispatchPeriodChangesAndDestroyStopsTheSchedule() throws Exception {
		init(3600);
		ZDSAnalyticsTracker.trackEvent("first");
		minutes(1);
		awaitBatches(1);
		ZDSAnalyticsTracker.trackEvent("second");
		// Three minutes is still inside the hour, so "second" is held.
		minutes(3);
		assertEquals(1, stub.batches.size());

		// The new 60-second period takes effect at once: the next minute brings the second batch.
		ZDSAnalyticsTracker.setDispatchPeriod(60);
		minutes(1);
		awaitBatches(2);

		ZDSAnalyticsTracker.destroy();
		// destroy leaves nothing queued on the looper.
		assertTrue(!checkPending());
	}

	@Test
	public void eventsTheCollectorDidNotTakeStayForTheNextSend() throws Exception {
		// Saved so it can be restored once the failing URLs have been tried.
		String collector = HttpRequester.REQUEST_URL;
		// The stub answers this path with the status given in the query, here 503.
		HttpRequester.REQUEST_URL = "http://127.0.0.1:" + stub.port() + "/down?status=503";
		init(120);
		ZDSAnalyticsTracker.trackEvent("kept");
		minutes(1);
		awaitBatches(0);
		// The event the collector refused stays stored.
		assertEquals(1, stored());
		// no server on the port at all
		HttpRequester.REQUEST_URL = "http://127.0.0.1:1" + HttpRequester.GHMI_ANALYTICS_PATH;
		// Two minutes cover the 120-second interval before the retry.
		minutes(2);
		awaitBatches(0);
		assertEquals(1, stored());

		HttpRequester.REQUEST_URL = collector;
		// With the collector back, the next check sends the kept event and empties the store.
		minutes(2);
		awaitBatches(1);
		assertEquals("kept", sentEvents(0).getJSONObject(0).getString("k1"));
		assertEquals(0, stored());
	}

	@Test
	public void aTrackerStartedAgainAfterDestroySendsItsEvents() throws Exception {
		init(120);
		ZDSAnalyticsTracker.destroy();
		// The second init has to rebuild the dispatcher; the batch below proves that it works
		// again.
		init(120);
		ZDSAnalyticsTracker.trackEvent("again");
		minutes(1);
		awaitBatches(1);
	}

	@Test
	public void withoutANetworkTheCheckComesAgain() throws Exception {
		init(120);
		ZDSAnalyticsTracker.trackEvent("offline");
		ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Without an active network no batch goes out, but a check stays queued.
		shadowOf(cm).setActiveNetworkInfo(null);
		minutes(1);
		assertTrue(checkPending());

		// Restoring the saved network lets the next check send the event.
		shadowOf(cm).setActiveNetworkInfo(network);
		minutes(1);
		awaitBatches(1);
	}
}
