/*
 * Drives LiveDownloadService under Robolectric by broadcasting action intents that start with
 * PREFIX, then checks the download lists it broadcasts back and the rows DatabaseUtil keeps.
 * Recordings are files in a temporary folder named by a system property. Downloads run on a
 * background thread, so tests poll with await, which idles the main looper so posted callbacks and
 * broadcasts are delivered. The running helper uses a named pipe, which keeps a download in
 * progress until the test closes its feed. Each test builds its own service with start, and
 * tearDown destroys it.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String PREFIX = "com.solvito.shehuiGZ.tiku.live.vod.";
	@Rule
	public TemporaryFolder server = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> lists = new ArrayList<Intent>();
	private final DatabaseUtil db = new DatabaseUtil(app);
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() {
		// The downloader reads this property on every add and copy, so each file written to the
		// temporary folder becomes a recording; clearing it later makes add fail.
		System.setProperty("gensee.vod.dir", server.getRoot().getPath());
		// Collects every list broadcast; tests either scan all of them or read the newest.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lists.add(intent);
			}
		}, new IntentFilter(PREFIX + "notifyWTKlist"), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		// Tests that destroy the service themselves set controller to null, so it is not destroyed
		// twice.
		if (controller != null) {
			controller.destroy();
		}
		System.clearProperty("gensee.vod.dir");
	}

	@Test
	public void addDownloadsTheRecordingAndStoresItsPath() throws Exception {
		recording("lesson1");
		start();
		add("lesson1");
		VodDownEntity entry = await("lesson1", VodDownLoadStatus.FINISH);
		assertEquals("lesson1", entry.getVodSubject);
		assertEquals(100, entry.getnPercent);
		// 7 is the byte length of the text "lesson1" that recording writes.
		assertEquals(7, entry.getnLength);
		String path = db.queryByVodId("lesson1").localPath;
		assertEquals("lesson1", new String(Files.readAllBytes(new File(path).toPath())));
	}

	@Test
	public void addShowsTheToastOfEachErrorCode() throws Exception {
		// A plain file where the download folder belongs makes mkdirs fail, so add returns code 3;
		// this is the first toast expected.
		File downloads = new File(app.getExternalFilesDir(null), "vod");
		assertTrue(downloads.createNewFile());
		recording("lesson1");
		start();
		assertToast("SD卡异常", "lesson1");
		assertTrue(downloads.delete());
		// The checks run in order: empty id (5), then no server property, then no download folder,
		// then missing recording (4).
		assertToast("传入参数为空", "");
		assertToast("目标不存在", "missing");
		// With the property cleared, a valid id passes the empty check but fails the server check
		// with code 6.
		System.clearProperty("gensee.vod.dir");
		assertToast("下载地址为空", "lesson1");
		System.setProperty("gensee.vod.dir", server.getRoot().getPath());
		add("lesson1");
		await("lesson1", VodDownLoadStatus.FINISH);
		// A finished entry counts as already queued and gives code 1.
		assertToast("录制件已在下载队列中", "lesson1");
	}

	@Test
	public void stopEndsARunningDownload() throws Exception {
		start();
		stopWhileRunning("live");
	}

	@Test
	public void beginRestartsAStoppedDownload() throws Exception {
		start();
		stopWhileRunning("live");
		// The stop left a pipe named "live"; a plain file in its place lets the restarted copy
		// reach the end.
		assertTrue(new File(server.getRoot(), "live").delete());
		recording("live");
		send(new Intent(PREFIX + "begin").putExtra("vodId", "live"));
		await("live", VodDownLoadStatus.FINISH);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void deleteRemovesFromTheQueue() throws Exception {
		recording("lesson1");
		recording("lesson2");
		start();
		add("lesson1");
		add("lesson2");
		// One worker copies in queue order, so once lesson2 has finished, lesson1 has finished too
		// and its path is stored.
		await("lesson2", VodDownLoadStatus.FINISH);
		String path = db.queryByVodId("lesson1").localPath;
		send(new Intent(PREFIX + "delete").putStringArrayListExtra("vodlist",
				new ArrayList<String>(Arrays.asList("lesson1"))));
		// entry reads the newest list, which the delete is expected to have produced.
		assertNull(entry("lesson1"));
		assertTrue(entry("lesson2") != null);
		assertFalse(new File(path).exists());
	}

	@Test
	public void listIsBroadcastOnRequest() {
		start();
		send(new Intent(PREFIX + "notifylist.service"));
		send(new Intent(PREFIX + "notifylist.service"));
		assertEquals(2, lists.size());
		assertEquals(0, lists.get(1).getIntExtra("flag", -1));
		// Each request gives exactly one list, and the index extra grows by one from the first to
		// the second.
		assertEquals(lists.get(0).getIntExtra("index", 0) + 1, lists.get(1).getIntExtra("index", 0));
	}

	@Test
	public void aNewServiceResumesWhatTheEarlierOneLeft() throws Exception {
		start();
		recording("next");
		// The pipe holds the worker on "live", so "next" can only wait behind it.
		try (FileOutputStream feed = running("live")) {
			add("next");
			send(new Intent(PREFIX + "notifylist.service"));
			assertEquals(VodDownLoadStatus.WAIT.getStatus(), entry("next").getnStatus);
			// Destroying while the pipe is still open relies on release interrupting the worker's
			// blocked read; the saved list keeps both entries unfinished.
			controller.destroy();
		}
		assertTrue(new File(server.getRoot(), "live").delete());
		recording("live");
		start();
		// The new service is expected to pick up both unfinished entries from the saved list.
		await("live", VodDownLoadStatus.FINISH);
		await("next", VodDownLoadStatus.FINISH);
	}

	@Test
	public void aFailedDownloadIsStoredAsFailed() throws Exception {
		recording("lesson1");
		// A folder at the target path makes opening the output fail, so the copy fails while the
		// source exists.
		assertTrue(new File(app.getExternalFilesDir(null), "vod/lesson1").mkdirs());
		start();
		add("lesson1");
		await("lesson1", VodDownLoadStatus.FAILED);
	}

	@Test
	public void destroyUnregistersAndReleases() throws Exception {
		start();
		try (FileOutputStream feed = running("live")) {
			controller.destroy();
		}
		controller = null;
		// Flushes work that was posted before the destroy, so the broadcast below is the only new
		// traffic.
		shadowOf(Looper.getMainLooper()).idle();
		lists.clear();
		send(new Intent(PREFIX + "notifylist.service"));
		// After destroy the service's receiver is gone, so no list comes back.
		assertTrue(lists.isEmpty());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The downloader's worker thread has this name, so none may outlive release.
			assertFalse(thread.getName().equals("VodDownLoader"));
		}
	}

	private void start() {
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	private void recording(String id) throws Exception {
		Files.write(new File(server.getRoot(), id).toPath(), id.getBytes());
	}

	/** A recording that comes in only as the test writes it: the download runs until the feed closes. */
	private FileOutputStream running(String id) throws Exception {
		File pipe = new File(server.getRoot(), id);
		// Needs a POSIX system with mkfifo on the path; exit status 0 means the pipe exists.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		add(id);
		// Opening a FIFO for writing blocks until a reader opens it, so when this returns the
		// worker is already copying.
		return new FileOutputStream(pipe);
	}

	private void stopWhileRunning(String id) throws Exception {
		try (FileOutputStream feed = running(id)) {
			send(new Intent(PREFIX + "stop").putExtra("vodId", id));
			await(id, VodDownLoadStatus.STOP);
		}
	}

	private void add(String vodId) {
		send(new Intent(PREFIX + "add").putExtra("vodId", vodId));
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Runs the receivers on the main looper before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertToast(String toast, String vodId) {
		add(vodId);
		// The toast is expected right away, because the id is checked before anything is queued.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@SuppressWarnings("unchecked")
	private VodDownEntity entry(Intent list, String id) {
		for (VodDownEntity entity : (List<VodDownEntity>) list.getSerializableExtra("vodentity")) {
			if (entity.getDownloadId.equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private VodDownEntity entry(String id) {
		// The newest list broadcast; returns null when the id is not in it.
		return entry(lists.get(lists.size() - 1), id);
	}

	/**
	 * Waits until a list broadcast and the stored row show the status. Lists sent from the
	 * receiver and from the downloader's callbacks may arrive in either order, so any list counts.
	 */
	private VodDownEntity await(String id, VodDownLoadStatus status) throws Exception {
		// 10 s deadline, checked every 10 ms; each round idles the looper so callbacks posted from
		// the worker are delivered.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent list : lists) {
				VodDownEntity entity = entry(list, id);
				if (entity != null && entity.getnStatus == status.getStatus()
						&& db.queryByVodId(id).status.equals(status.getStatus() + "")) {
					return entity;
				}
			}
		}
		fail(id + " never reached " + status);
		return null;
	}
}
