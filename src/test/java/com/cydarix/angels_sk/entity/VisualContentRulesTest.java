/*
 * Tests the VisualContent subclasses. Attribute pairs from the XML are checked to become levels,
 * flags and a modified date. Download is run against a local JDK HttpServer to check ZIP
 * extraction and that a cached file newer than the content's date is not fetched again. The server
 * is started lazily by serve, shares the files map with it, counts every request in hits, and is
 * stopped after each test.
 */
package com.cydarix.angels_sk.entity;

import static org.junit.Assert.*;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisualContentRulesTest
{
	private HttpServer server;
	private final Map<String, byte[]> files = new HashMap<>();
	/**
	 * Every request is counted, including those answered with 404.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	/**
	 * Turns alternating keys and values into the pair vector the content constructors take.
	 */
	static Vector<String[]> attrs(String... kv)
	{
		Vector<String[]> v = new Vector<String[]>();
		for (int i = 0; i < kv.length; i += 2)
			v.add(new String[] {kv[i], kv[i + 1]});
		return v;
	}

	/**
	 * Reads the private parsed modified date by reflection.
	 */
	static Date modified(VisualContent c) throws Exception
	{
		Field f = VisualContent.class.getDeclaredField("last_modified_date");
		f.setAccessible(true);
		return (Date) f.get(c);
	}

	/**
	 * Calendar months start at zero, hence mo - 1, and clear() zeroes the milliseconds so the
	 * result can be compared with equals.
	 */
	static Date date(int y, int mo, int d, int h, int mi, int s)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, h, mi, s);
		return c.getTime();
	}

	@Test
	public void attributesSetLevelsAlertAndModifiedDate() throws Exception
	{
		CONTENT_CRITICAL_LEVEL[] cl = CONTENT_CRITICAL_LEVEL.values();
		// A critical_level digit selects the enum constant with that ordinal; priority_level works
		// the same way below.
		for (int i = 0; i < cl.length; i++)
			assertEquals(cl[i], new ImageContent(attrs("critical_level", "" + i)).getCriticalLevel());
		assertEquals(CONTENT_CRITICAL_LEVEL.HIGH, new ImageContent(attrs("critical_level", "3", "critical_level", "7")).getCriticalLevel());
		CONTENT_PRIORITY_LEVEL[] pl = CONTENT_PRIORITY_LEVEL.values();
		for (int i = 0; i < pl.length; i++)
			assertEquals(pl[i], new ImageContent(attrs("priority_level", "" + i)).getPriorityLevel());
		assertEquals(CONTENT_PRIORITY_LEVEL.NORMAL, new ImageContent(attrs("priority_level", "3")).getPriorityLevel());
		assertTrue(new ImageContent(attrs("is_global_alert", "true")).isGlobalAlert());
		// is_global_alert is matched case-sensitively, so only lowercase "true" sets it.
		assertFalse(new ImageContent(attrs("is_global_alert", "TRUE")).isGlobalAlert());
		// modified_date is read as day, month, year, an underscore, then hour, minute and second,
		// as the expected date built from the same digits shows.
		VisualContent c = new ImageContent(attrs("modified_date", "25122020_133015"));
		assertEquals(date(2020, 12, 25, 13, 30, 15), modified(c));
		// An empty string still leaves some non-null date, while a string too short for the
		// pattern leaves the date null.
		c.setLastModifiedDatetime("");
		assertNotNull(modified(c));
		c.setLastModifiedDatetime("2512");
		assertNull(modified(c));
	}

	@Test
	public void streamAndTextContentsReadTheirOwnKeys()
	{
		StreamContent s = new StreamContent(attrs("loop", "true", "autoplay", "true", "duration", "12", "volume", "7",
			"stream_type", "video", "video_rendering_method", "2", "critical_level", "4"));
		assertTrue(s.mustLoop() && s.mustAutoplay() && s.isVideoStream());
		assertEquals("12 7 2", s.getDuration() + " " + s.getVolume() + " " + s.getVideoRenderingMethod());
		assertEquals(CONTENT_CRITICAL_LEVEL.VERY_HIGH, s.getCriticalLevel());
		// These flags also need lowercase "true", and volume falls back to 3 when the pair is
		// absent.
		s = new StreamContent(attrs("loop", "TRUE", "autoplay", "yes", "stream_type", "audio"));
		assertFalse(s.mustLoop() || s.mustAutoplay() || s.isVideoStream());
		assertEquals(3, s.getVolume());
		assertTrue(new TextContent(attrs("has_fixed_size", "TRUE")).hasFixedSize());
		assertFalse(new TextContent(attrs("has_fixed_size", "yes")).hasFixedSize());
	}

	/**
	 * The first call starts the server on loopback at a free port. Each call maps a path to a
	 * body, where null means 404, and returns the URL for it.
	 */
	private URL serve(String path, byte[] body) throws Exception
	{
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				hits.incrementAndGet();
				byte[] b = files.get(ex.getRequestURI().getPath());
				// A length of -1 tells HttpServer the response has no body.
				ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
				if (b != null)
					ex.getResponseBody().write(b);
				ex.close();
			});
			server.start();
		}
		files.put(path, body);
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	@After
	public void stop()
	{
		if (server != null)
			server.stop(0);
	}

	static String text(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Arguments alternate between entry name and text. A null text writes an empty entry, used
	 * here for the directory entry "tex/".
	 */
	static byte[] zip(String... entries) throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				z.putNextEntry(new ZipEntry(entries[i]));
				if (entries[i + 1] != null)
					z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
		}
		return zip.toByteArray();
	}

	/**
	 * Downloads the archive through ThreeDContent. The ZIP is cached under angels_server at the
	 * URL's path, and the content path must point at the main file extracted beside it.
	 */
	private File unzipped(String... entries) throws Exception
	{
		ThreeDContent c = new ThreeDContent(attrs("main_filename", "main.obj"));
		CachedContents cache = new CachedContents();
		c.download(serve("/x/model.zip", zip(entries)), cache);
		File root = new File(Environment.getExternalStorageDirectory(), "angels_server");
		assertNotEquals(-1, cache.isCacheHit(new File(root, "x/model.zip").getAbsolutePath()));
		assertEquals(new File(root, "x/main.obj").getPath(), new File(c.getContentFilepath()).getPath());
		return new File(root, "x");
	}

	@Test
	public void archiveIsExtractedBesideItOnlyInsideItsFolderAndPointsAtItsMainFile() throws Exception
	{
		// The "../evil.txt" entry names a file outside the extraction folder and must not be
		// written there; the other entries land inside x.
		File x = unzipped("../evil.txt", "bad", "main.obj", "model", "tex/", null, "tex/a.png", "png");
		assertEquals("model", text(new File(x, "main.obj")));
		assertEquals("png", text(new File(x, "tex/a.png")));
		assertFalse(new File(x.getParentFile(), "evil.txt").exists());
	}

	@Test
	public void fileCachedAfterTheModifiedDateIsNotDownloadedAgain() throws Exception
	{
		// The file is listed in the cache with a current file time, newer than the content's
		// modified date, so download makes no request and keeps "old".
		File f = new File(Environment.getExternalStorageDirectory(), "angels_server/x/pic.png");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		CachedContents cache = new CachedContents();
		cache.add(f.getAbsolutePath());
		URL url = serve("/x/pic.png", null);
		ImageContent c = new ImageContent(attrs("modified_date", "01012020_120000"));
		c.download(url, cache);
		assertEquals(0, hits.get());
		assertEquals("old", text(f));
		assertEquals(f.getPath(), c.getContentFilepath());
		// The creation datetime comes from the modified_date attribute.
		assertEquals(date(2020, 1, 1, 12, 0, 0), c.getCreationDatetime());
		// A modified date later than the file time forces a request, but the server answers 404,
		// so the cached file stays "old".
		new ImageContent(attrs("modified_date", "01012099_120000")).download(url, cache);
		assertEquals(1, hits.get());
		assertEquals("old", text(f));
		// Once the path serves a body, the same newer date replaces the file with it.
		serve("/x/pic.png", "new".getBytes(StandardCharsets.UTF_8));
		new ImageContent(attrs("modified_date", "01012099_120000")).download(url, cache);
		assertEquals("new", text(f));
	}
}
