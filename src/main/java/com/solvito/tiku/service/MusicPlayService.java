/*
 * Plays one audio path at a time, is driven only by broadcasts, and reports its state back through
 * broadcasts. A PLAY broadcast sets currentPath, and for analysis playback also the duration and
 * start offset, then calls play. Paths containing "http:" prepare asynchronously and start in
 * onPrepared; other paths prepare and start at once. A worker thread broadcasts the position every
 * second while the player is playing and otherwise waits on its own monitor; play, seekTo,
 * onPrepared and onDestroy wake it. The buffered percent reported by the player limits how far
 * seekTo may jump on streamed paths.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Function:  音乐播放服务
 */
public class MusicPlayService extends Service{
	private MediaPlayer player;   //声明多媒体对象
	/**
	 * Set to true only when pause() actually paused a playing player; play(false) reads it to
	 * resume instead of reloading.
	 */
	private boolean isPause;
	private boolean isLooper;   //是否循环
	private boolean needUpdate; //定义更新
	private Thread workThread;  //定义线程
	private InnerReceiver receiver;   //接收者
	/**
	 * Updated by the buffering callback and reset to 0 whenever a new source is loaded.
	 */
	private int currentPercent = 0;       //已缓存的百分比
	private String currentPath = "";      //当前的路径
	/**
	 * Set from the player when it finishes preparing, except for analysis playback, where it comes
	 * from the intent's "playduration".
	 */
	private int totalDuration = 0;  //总时间
	private boolean isFromAnaly = false;   //是否来自解析
	/**
	 * For analysis playback, onPrepared seeks here, and seekTo adds it to totalDuration.
	 */
	private int startMills = 0;             //开始播放的毫秒数
	private static final String NEWMEDIA = "newmedia";      //播放的媒体
	private static final String NEWMEDIAPATH = "newmediapath";        //播放路径

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	//播放音乐
	public void play(boolean newmedia) {
		// Resumes from the current position only when paused and the media is the same; every
		// other case resets and reloads currentPath from the start.
		if(isPause&&!newmedia){
			player.start();
		}else{
			try {
				// reset returns the player to the idle state, which setDataSource requires before
				// it can be called again.
				player.reset();
				//如果当前路径是空的，结束方法
				if(currentPath.equals("")){
					return;
				}
				currentPercent = 0;
				//重置之后立即设置资源路径
				player.setDataSource(currentPath);
				//设置音频流类型
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				//如果当前路径包含“http:”
				if(currentPath.contains("http:")){
					// Only paths containing the text "http:" take this branch; playback then
					// starts in onPrepared rather than here.
					player.prepareAsync();
				}else{
					//如果不包含，同步方式准备多媒体播放
					player.prepare();
					//开始播放
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A source that cannot be set or prepared ends like a playback error, with playState 4.
				Intent intent = new Intent("com.solvito.shehuiGZ.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		}
		isPause = false;
		// notify must be called while holding workThread's monitor, which is the same object the
		// thread waits on, because "this" inside the anonymous Thread is the thread itself.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	// 暂停播放
	public void pause() {
		// If nothing is playing this does nothing and leaves isPause unchanged.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}
	// 停止播放
	public void stop() {
		// Because isPause becomes false, a later PLAY with newmedia false reloads the source
		// instead of resuming it.
		player.stop();
		isPause = false;
	}
	// 指定播放位置
	public void seekTo(int time) {
		// With 200000 ms at 50 percent, seeks must be below 100000. From analysis, with 60000 ms
		// plus a 30000 ms start at 50 percent, the limits are 45000 and 90000.
		int bufferedLimit = totalDuration*currentPercent/100;
		int fullLength = totalDuration;
		if(isFromAnaly){
			bufferedLimit = (totalDuration+startMills)*currentPercent/100;
			fullLength = totalDuration+startMills;
		}
		if (!currentPath.contains("http")) {
			//不是URL路径，用防止拉动的时间点超过当前播放时间
			bufferedLimit = fullLength;
		}
		// Seeks outside these limits are dropped silently. For example, with 200000 ms at 50
		// percent, a seek to 120000 does nothing.
		if(time>=0&&time<fullLength&&time<bufferedLimit){
			//设置当前播放位置
			player.seekTo(time);
			// Seeking while paused also restarts playback and wakes the progress thread.
			if(isPause){
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		//初始化
		isPause = false;
		//实例化一个多媒体
		player = new MediaPlayer();
		/**
		 * 设置在音频播放结束时调用的回调
		 */
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// Completion sends playState 4, the same value play sends when the source cannot be
			// loaded.
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.shehuiGZ.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});//播放结束之后的回调
		/**
		 *设置回调，当发生异常的时候
		 *
		 */
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				default:
					break;
				}
				// Returning false makes MediaPlayer call the completion listener after the error,
				// so errors also end with playState 4.
				return false;
			}
		});
		/**
		 * 设置回调异步准备
		 */
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				// For analysis playback, the duration from the intent is kept and playback jumps
				// to startMills. Otherwise the player's duration is stored and sent as
				// "playduration".
				if(isFromAnaly){
					player.seekTo(startMills);
				}else{
					//总时间
					totalDuration = player.getDuration();
				}
				//开始播放
				player.start();

				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.shehuiGZ.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if(!isFromAnaly){
					intent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(intent);
			}
		});
		//缓冲进度更新
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;
				Intent intent = new Intent("com.solvito.shehuiGZ.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress",percent);
				sendBroadcast(intent);
			}
		});
		//是否需要更新是true
		needUpdate = true;
		// isLooper keeps the outer loop alive until onDestroy. needUpdate controls the inner loop
		// and is cleared by PLAY_STOP_SERVICE.
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// The thread leaves this loop as soon as the player is paused, stopped or
					// finished, then waits until it is notified.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent("com.solvito.shehuiGZ.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							Thread.sleep(1000); // 每秒发送广播更新进度条
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					synchronized (this) {
						try {
							// onDestroy may have notified while the loop slept, so wait only while still looping.
							if (isLooper) {
								this.wait(); // 停止更新，等待直到新的一轮循环开始
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		// The thread is started before the receiver is registered, so workThread is already set by
		// the time any broadcast calls play.
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.shehuiGZ.tiku.action.PAUSE");
		filter.addAction("com.solvito.shehuiGZ.tiku.action.STOP");
		filter.addAction("com.solvito.shehuiGZ.tiku.action.PLAY");
		filter.addAction("com.solvito.shehuiGZ.tiku.action.SEEKTO");
		filter.addAction("com.solvito.shehuiGZ.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.shehuiGZ.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.shehuiGZ.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Both flags are cleared before the notify below, so a waiting thread wakes up and finds
		// isLooper false. A thread that was sleeping also sees it before waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.shehuiGZ.tiku.action.PLAY".equals(action)) {
				// NEWMEDIA defaults to true, so a PLAY intent without that extra loads a new
				// source.
				boolean newmedia = intent.getBooleanExtra(NEWMEDIA, true);
				if (newmedia) {
					player.reset();
				}
				if (newmedia) {
					currentPath = intent.getStringExtra(NEWMEDIAPATH);
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly){
						currentPath = intent.getStringExtra(NEWMEDIAPATH);
						// Missing extras default to 0, which leaves seekTo limited to startMills
						// plus nothing, so every seek is dropped.
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newmedia);
			} else if ("com.solvito.shehuiGZ.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.shehuiGZ.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.shehuiGZ.tiku.action.SEEKTO".equals(action)) {
				// A missing "currentProgress" extra seeks to position 0.
				seekTo(intent.getIntExtra("currentProgress", 0));
			} else if ("com.solvito.shehuiGZ.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				//停止更新
				needUpdate = false;
				stopSelf();   //停止服务
			}
		}
	}


}
