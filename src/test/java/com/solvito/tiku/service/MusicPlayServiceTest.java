/*
 * Drives MusicPlayService with action broadcasts and checks the shadowed MediaPlayer in its field
 * "player", plus the PLAY_STATE, PLAY_UPDATE_PROGRESS and CURRENT_MUSIC_CHANGED broadcasts it
 * sends back. Every send idles the main looper, so receivers and posted player callbacks run
 * before assertions. Position updates come from the service's own thread, so awaitProgress polls
 * for them. Fields and listeners that are not exposed are read by reflection.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String PREFIX = "com.solvito.shehuiGZ.tiku.action.";
	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String NETWORK = "http://127.0.0.1/lesson.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> answers = new ArrayList<Intent>();
	private MusicPlayService service;

	@Before
	public void setUp() {
		for (String path : new String[] {LOCAL, NETWORK}) {
			// ShadowMediaPlayer only prepares paths it has info for: a 200000 ms duration and 0 ms
			// preparation delay for both paths.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(200000, 0));
		}
		IntentFilter filter = new IntentFilter(PREFIX + "PLAY_STATE");
		filter.addAction(PREFIX + "PLAY_UPDATE_PROGRESS");
		filter.addAction(PREFIX + "CURRENT_MUSIC_CHANGED");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.buildService(MusicPlayService.class).create().get();
	}

	@Test
	public void playsALocalFileAtOnce() {
		play(LOCAL);
		assertEquals(State.STARTED, player().getState());
		// A local file reports the 200000 ms duration registered in setUp.
		assertEquals(200000, last("PLAY_STATE").getIntExtra("playduration", 0));
	}

	@Test
	public void playsANetworkSourceWhenPrepared() {
		play(NETWORK);
		// STARTED right after one looper idle shows that the network source's preparation
		// completed and playback began.
		assertEquals(State.STARTED, player().getState());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void analysisPlaybackStartsAtItsOffset() {
		send(new Intent(PREFIX + "PLAY").putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
				.putExtra("playduration", 60000).putExtra("playstartmills", 30000));
		// With fromanaly set, playback is expected to begin at playstartmills (30000), and the
		// state broadcast omits the duration.
		assertEquals(30000, player().getCurrentPositionRaw());
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void pauseAndResume() {
		play(LOCAL);
		send(new Intent(PREFIX + "PAUSE"));
		assertEquals(State.PAUSED, player().getState());
		// newmedia false resumes the current source instead of loading a new one.
		send(new Intent(PREFIX + "PLAY").putExtra("newmedia", false));
		assertEquals(State.STARTED, player().getState());
	}

	@Test
	public void stop() {
		play(LOCAL);
		send(new Intent(PREFIX + "STOP"));
		assertEquals(State.STOPPED, player().getState());
	}

	@Test
	public void seekStaysBelowTheBufferedAndTotalLimits() {
		play(NETWORK);
		// 50% buffered of 200000 ms gives a 100000 ms limit: a seek to 150000 is ignored and the
		// position stays 0, while 50000 is accepted.
		buffered(50);
		seek(150000);
		assertEquals(0, player().getCurrentPositionRaw());
		seek(50000);
		assertEquals(50000, player().getCurrentPositionRaw());
		play(LOCAL);
		send(new Intent(PREFIX + "PAUSE"));
		// A local file has no buffer limit, but 200000 equals the total duration and is rejected,
		// so the player stays paused; 199000 is accepted and resumes playback.
		seek(200000);
		assertEquals(State.PAUSED, player().getState());
		seek(199000);
		assertEquals(199000, player().getCurrentPositionRaw());
		assertEquals(State.STARTED, player().getState());
	}

	@Test
	public void broadcastsProgressBufferingAndCompletion() throws Exception {
		play(NETWORK);
		buffered(30);
		// The buffering percent is passed on as secondaryProgress.
		assertEquals(30, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
		awaitProgress();
		assertTrue(last("PLAY_UPDATE_PROGRESS").hasExtra("currentProgress"));
		// Idling past the 200000 ms duration lets the shadow complete playback; playState 4 is
		// expected afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200000));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void destroyWhilePlayingEndsTheProgressThread() throws Exception {
		play(LOCAL);
		awaitProgress();
		// Reads the progress thread by reflection; it must notice the destroy while sleeping and
		// end within the 3 s join.
		Thread worker = ReflectionHelpers.getField(service, "workThread");
		service.onDestroy();
		worker.join(3000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void stopServiceStopsItself() {
		send(new Intent(PREFIX + "PLAY_STOP_SERVICE"));
		// PLAY_STOP_SERVICE must make the service call stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void anEmptyPathPlaysNothing() {
		play("");
		assertEquals(State.IDLE, player().getState());
		// An empty path leaves the player idle and sends no broadcast at all.
		assertTrue(answers.isEmpty());
	}

	private void play(String path) {
		send(new Intent(PREFIX + "PLAY").putExtra("newmediapath", path));
	}

	private void seek(int millis) {
		send(new Intent(PREFIX + "SEEKTO").putExtra("currentProgress", millis));
	}

	/** The media engine reports how much of a network source it holds. */
	private void buffered(int percent) {
		MediaPlayer player = ReflectionHelpers.getField(service, "player");
		// Calls the listener the service registered, read from MediaPlayer's private field, as the
		// engine would.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
				.onBufferingUpdate(player, percent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the progress thread has sent a position, so it sleeps in its loop. */
	private void awaitProgress() throws InterruptedException {
		// Up to 200 rounds of 10 ms, about 2 s; it returns quietly on timeout and leaves the
		// failure to later assertions.
		for (int i = 0; i < 200 && last("PLAY_UPDATE_PROGRESS") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowMediaPlayer player() {
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player"));
	}

	private Intent last(String action) {
		// Scans from the end, so the newest broadcast of that action wins; null when none came.
		for (int i = answers.size() - 1; i >= 0; i--) {
			if (answers.get(i).getAction().equals(PREFIX + action)) {
				return answers.get(i);
			}
		}
		return null;
	}
}
