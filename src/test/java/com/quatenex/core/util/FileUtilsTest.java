package com.quatenex.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quatenex.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	private static StubServer stub;
	private static String base;
	private static Path files;

	@BeforeClass
	public static void startStub() throws Exception {
		files = Files.createTempDirectory("stub");
		for (String type : new String[] { "png", "jpg" }) {
			ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), type, files.resolve("pic." + type).toFile());
		}
		stub = new StubServer(0, "demo:secret", files);
		base = "http://127.0.0.1:" + stub.port() + StubServer.FILES_PATH;
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Test
	public void downloadImageSavesThePictureAndHandsItToTheHandler() throws Exception {
		List<Message> received = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m)));
		for (String type : new String[] { "png", "jpg" }) {
			FileUtils.downloadImage(base + "pic." + type, "t_", handler);
			assertTrue(FileUtils.isFileExist(FileUtils.sdPath, "t_pic." + type));
			assertNotNull(FileUtils.getImageSd("t_pic." + type));
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, received.size());
		Bitmap bitmap = (Bitmap) received.get(1).getData().getParcelableArrayList("value").get(0);
		assertEquals(6, bitmap.getWidth());
		assertEquals(base + "pic.jpg", received.get(1).getData().getString("imgurl"));
	}

	@Test
	public void picturesAreReadFromTheNetOrTheCard() throws Exception {
		assertEquals(4, FileUtils.GetLocalOrNetBitmap(base + "pic.png").getHeight());
		assertNull(FileUtils.GetLocalOrNetBitmap(base + "missing.png"));
		assertNull(FileUtils.getImageSd("missing.png"));
		assertFalse(FileUtils.isFileExist(FileUtils.sdPath, "missing.png"));
	}

	@Test
	public void filesDirectoriesAndNames() throws Exception {
		File dir = FileUtils.createSdDir("albums");
		assertTrue(dir.isDirectory());
		File file = FileUtils.createSdFile(dir.getPath(), "a.txt");
		assertTrue(file.isFile());
		assertTrue(FileUtils.isFileExist(dir.getPath(), "a.txt"));

		assertEquals("c.png", FileUtils.converPathToName("http://host/b/c.png"));
		assertEquals("c.png", FileUtils.converPathToName("c.png"));
		assertEquals("", FileUtils.converPathToName(null));
		assertEquals("", FileUtils.converPathToName(""));
		assertEquals("", FileUtils.converPathToName("null"));
	}

	@Test
	public void aFailedFirstAnswerIsAskedForAgain() throws Exception {
		byte[] png = Files.readAllBytes(files.resolve("pic.png"));
		AtomicInteger calls = new AtomicInteger();
		HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/", ex -> {
			boolean fail = calls.getAndIncrement() == 0;
			ex.sendResponseHeaders(fail ? 503 : 200, fail ? -1 : png.length);
			ex.getResponseBody().write(fail ? new byte[0] : png);
			ex.close();
		});
		flaky.start();
		FileUtils.downloadImage("http://127.0.0.1:" + flaky.getAddress().getPort() + "/again.png", "r_",
				new Handler(Looper.getMainLooper()));
		flaky.stop(0);
		assertEquals(2, calls.get());
		assertTrue(FileUtils.isFileExist(FileUtils.sdPath, "r_again.png"));
	}
}
