/*
 * Tests the HTTP layer against a local StubServer, which echoes each request's method, query and
 * body as JSON and answers paths with a status query with that status. The tests cover GET and
 * POST through HttpClient, the mapping from status code to exception class, the login reset on a
 * not-logged-in status, URL encoding, and the HttpSupport methods an app subclass inherits,
 * including file upload.
 */
package com.quatenex.core.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quatenex.core.login.LoginManager;
import com.quatenex.stubs.StubServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	private static StubServer stub;
	private static Path files;
	private static String base;

	/** an app's API class */
	static class Api extends HttpSupport {
	}

	@BeforeClass
	public static void startStub() throws Exception {
		files = Files.createTempDirectory("stub");
		stub = new StubServer(0, "demo:secret", files);
		base = "http://127.0.0.1:" + stub.port();
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/**
	 * Takes alternating names and values. An odd count throws ArrayIndexOutOfBoundsException on
	 * the last name.
	 */
	private static ArrayList<BasicNameValuePair> params(String... nameValues) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		return params;
	}

	@Test
	public void getAndPostReachTheServerAndGiveItsResponse() throws Exception {
		HttpClient http = new HttpClient();
		Response get = http.get(base + "/api/items?page=2");
		assertEquals(200, get.getStatusCode());
		JSONObject echo = get.asJSONObject();
		assertEquals("GET", echo.getString("method"));
		assertEquals("page=2", echo.getString("query"));

		JSONObject form = http.post(base + "/api/items", params("name", "茶 tea", "n", "1")).asJSONObject();
		assertEquals("POST", form.getString("method"));
		// The form body is URL-encoded as UTF-8: 茶 becomes its three bytes %E8%8C%B6, and the
		// space becomes +.
		assertEquals("name=%E8%8C%B6+tea&n=1", form.getString("body"));

		// A byte-array body is sent unchanged, as the echoed body shows.
		String raw = http.post(base + "/api/raw", "raw body".getBytes(StandardCharsets.UTF_8)).asString();
		assertEquals("raw body", new JSONObject(raw).getString("body"));
	}

	@Test
	public void eachErrorStatusBecomesItsException() throws Exception {
		HttpClient http = new HttpClient();
		// These four statuses each give exactly HttpRequestException with the status kept.
		// assertSame on the class would also reject a subclass.
		for (int status : new int[] { 400, 404, 304, 406 }) {
			HttpException e = assertThrows(HttpException.class, () -> http.get(base + "/api?status=" + status));
			assertSame(HttpRequestException.class, e.getClass());
			assertEquals(status, e.getStatusCode());
		}
		// The exception message includes the response body; here that is the stub's JSON echo.
		assertTrue(assertThrows(HttpException.class, () -> http.get(base + "/api?status=406")).getMessage()
				.contains("\"method\":\"GET\""));
		// Every 5xx status tried here maps to HttpServerException.
		for (int status : new int[] { 500, 502, 503, 504 }) {
			assertSame(HttpServerException.class,
					assertThrows(HttpException.class, () -> http.get(base + "/api?status=" + status)).getClass());
		}
		assertSame(HttpRefusedException.class,
				assertThrows(HttpException.class, () -> http.get(base + "/api?status=403")).getClass());
		// A status with no mapping gives a plain HttpException that still carries its code.
		HttpException other = assertThrows(HttpException.class, () -> http.get(base + "/api?status=418"));
		assertSame(HttpException.class, other.getClass());
		assertEquals(418, other.getStatusCode());
	}

	@Test
	public void notLoggedInResetsTheLogin() throws Exception {
		LoginManager.init(RuntimeEnvironment.getApplication(), new Api());
		LoginManager.LOGIN_URL = base + StubServer.LOGIN_PATH + "?username=%s&password=%s";
		// A real login first, so the test can show that the next call clears it.
		LoginManager.login("demo", "secret");
		assertEquals("demo", LoginManager.getLoginUser());
		// The stub's status 600 leads to NotLoginException, and LoginManager then has no logged-in
		// user.
		assertThrows(NotLoginException.class, () -> new HttpClient().get(base + "/api?status=600"));
		assertNull(LoginManager.getLoginUser());
		// Deletes the saved user so it does not carry into other tests.
		LoginManager.logout(true);
	}

	@Test
	public void encodeAndEncodeParameters() throws Exception {
		// UTF-8 percent-encoding, with the space as + and & escaped as %26.
		assertEquals("%E4%B8%AD+%E6%96%87%26", HttpClient.encode("中 文&"));
		// Joins encoded name=value pairs with &. The = inside a value is escaped, so the pairs
		// split back cleanly.
		assertEquals("a=1&b=x+y%3D", HttpClient.encodeParameters(params("a", "1", "b", "x y=")));
	}

	@Test
	public void httpSupportSubclassGetsPostsAndUploads() throws Exception {
		Api api = new Api();
		assertEquals("q=tea", api.get(base + "/api", params("q", "tea")).asJSONObject().getString("query"));
		// The user and password form the query as username and password.
		assertEquals("username=demo&password=secret",
				api.get(base + "/api", "demo", "secret").asJSONObject().getString("query"));
		assertEquals("a=1", api.post(base + "/api", params("a", "1")).asJSONObject().getString("body"));
		assertEquals("a=1&b=2", api.post(base + "/api", new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "2"))
				.asJSONObject().getString("body"));
		assertEquals("bytes", api.post(base + "/api", "bytes".getBytes(StandardCharsets.UTF_8)).asJSONObject().getString("body"));

		byte[] content = new byte[3000];
		Arrays.fill(content, (byte) 0xE7);
		// A block of 0xE7 bytes, which is not valid UTF-8, with a leading carriage return checks
		// that the multipart body carries binary data unchanged.
		content[0] = '\r';
		File file = File.createTempFile("photo", ".bin");
		Files.write(file.toPath(), content);
		// Uploading a File gives the server's answer as a stream; the stub replies with the file
		// name and the byte count.
		InputStream answer = api.post(base + StubServer.UPLOAD_PATH, file);
		assertEquals(file.getName() + " 3000\n", new String(answer.readAllBytes(), StandardCharsets.UTF_8));
		// The stub saved the upload under the file's name, and the bytes must match exactly.
		assertArrayEquals(content, Files.readAllBytes(files.resolve(file.getName())));
	}

	@Test
	public void resetStartsAFreshClient() throws Exception {
		Api api = new Api();
		LoginManager.init(RuntimeEnvironment.getApplication(), api);
		api.get(base + StubServer.LOGIN_PATH, "demo", "secret");
		// After logging in through api's own client, the confirm path answers 200.
		assertEquals(200, api.get(base + StubServer.CONFIRM_PATH).getStatusCode());
		// reset discards the client's state, so the same confirm request now fails with
		// NotLoginException.
		api.reset();
		assertThrows(NotLoginException.class, () -> api.get(base + StubServer.CONFIRM_PATH));
	}
}
