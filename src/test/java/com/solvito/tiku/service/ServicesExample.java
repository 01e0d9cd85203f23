/*
 * Runs both services end to end on inputs given as system properties and prints the traffic
 * instead of asserting. Each id in the comma-separated vods list is added in turn, and the run
 * waits until a list shows it finished or failed, or until a toast rejects it. The media path is
 * then played, paused, resumed, moved to half its duration and stopped. Finally both services are
 * destroyed.
 */
package com.solvito.tiku.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's part: starts both services under Robolectric, delivers what the user names
 * (-Dvods, -Dmedia, -Dduration) and prints every broadcast and toast that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesExample {
	private static final String VOD = "com.solvito.shehuiGZ.tiku.live.vod.";
	private static final String ACTION = "com.solvito.shehuiGZ.tiku.action.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Set<String> ended = new HashSet<String>();

	@Test
	public void run() throws Exception {
		IntentFilter filter = new IntentFilter(VOD + "notifyWTKlist");
		for (String answer : new String[] {"PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED"}) {
			filter.addAction(ACTION + answer);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			@SuppressWarnings("unchecked")
			public void onReceive(Context context, Intent intent) {
				System.out.println(intent.getAction() + " " + intent.getExtras());
				// Only download lists carry vodentity; player broadcasts are printed just by their
				// extras above.
				if (!intent.hasExtra("vodentity")) {
					return;
				}
				for (VodDownEntity e : (List<VodDownEntity>) intent.getSerializableExtra("vodentity")) {
					System.out.println("  " + e.getDownloadId + " " + e.getVodSubject + " status " + e.getnStatus
							+ " " + e.getnPercent + "% " + e.getnLength + " bytes");
					// FINISH or FAILED ends an id; the add loop below waits on this set.
					if (e.getnStatus == VodDownLoadStatus.FINISH.getStatus()
							|| e.getnStatus == VodDownLoadStatus.FAILED.getStatus()) {
						ended.add(e.getDownloadId);
					}
				}
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		ServiceController<LiveDownloadService> downloads = Robolectric.buildService(LiveDownloadService.class).create();
		// With vods unset, split gives one empty id, which add rejects with a toast, so the loop
		// still ends.
		for (String id : System.getProperty("vods", "").split(",")) {
			int toasts = ShadowToast.shownToastCount();
			send(new Intent(VOD + "add").putExtra("vodId", id));
			// A toast right after add means the id was rejected and will never show up in a list,
			// so it is marked ended to keep the loop from waiting on it.
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("toast " + id + ": " + ShadowToast.getTextOfLatestToast());
				ended.add(id);
			}
			// Waits with no time limit, idling the looper every 10 ms so the worker's posted
			// callbacks are delivered.
			while (!ended.contains(id)) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		String media = System.getProperty("media", "");
		// Integer.getInteger gives 0 when duration is unset or not a number.
		int duration = Integer.getInteger("duration", 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(duration, 0));
		ServiceController<MusicPlayService> music = Robolectric.buildService(MusicPlayService.class).create();
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", media));
		send(new Intent(ACTION + "PAUSE"));
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		// Seeks to half the duration; for example, 200000 gives 100000.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", duration / 2));
		send(new Intent(ACTION + "STOP"));
		music.destroy();
		downloads.destroy();
	}

	private void send(Intent intent) throws InterruptedException {
		System.out.println("send " + intent.getAction() + " " + intent.getExtras());
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The pause gives background threads time to post their work; the second idle then
		// delivers it.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
