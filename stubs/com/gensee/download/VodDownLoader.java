/*
 * Stand-in for the video SDK's recording downloader (the SDK is not served by any registry).
 * The server is a folder of this machine named by the system property gensee.vod.dir: recording
 * "id" is the file of that name there. One worker thread copies the queued recordings in order
 * into the download folder; the list is kept in a small file there.
 */
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class VodDownLoader {
	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private static final String LIST_FILE = ".vodlist";
	private final OnDownloadListener listener;
	private final File dir;
	private final List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private final Deque<String> queue = new ArrayDeque<String>();
	private boolean autoNext;
	private boolean go;
	private boolean released;
	private boolean stopRunning;
	private String running;
	private Thread worker;

	/** A null downloadDir means a "vod" folder under the app's external files folder. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String downloadDir) {
		File dir = downloadDir != null ? new File(downloadDir) : context.getExternalFilesDir(null);
		return new VodDownLoader(listener, downloadDir == null && dir != null ? new File(dir, "vod") : dir);
	}

	@SuppressWarnings("unchecked")
	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		if (dir != null) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, LIST_FILE)))) {
				list.addAll((List<VodDownLoadEntity>) in.readObject());
			} catch (Exception e) {
				// no list kept yet
			}
		}
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	/**
	 * Queues the recording: 0 when queued, 5 empty id, 6 no server folder set, 3 no download
	 * folder, 4 no such recording, 1 already queued, running or finished.
	 */
	public synchronized int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		String server = System.getProperty("gensee.vod.dir");
		if (server == null) {
			return 6;
		}
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			return 3;
		}
		if (!new File(server, id).exists()) {
			return 4;
		}
		VodDownLoadEntity entity = find(id);
		if (queue.contains(id) || id.equals(running)
				|| entity != null && entity.status == VodDownLoadStatus.FINISH.getStatus()) {
			return 1;
		}
		if (entity == null) {
			entity = new VodDownLoadEntity(id);
			list.add(entity);
		}
		entity.status = VodDownLoadStatus.WAIT.getStatus();
		entity.percent = 0;
		queue.add(id);
		save();
		go = true;
		if (worker == null) {
			worker = new Thread(this::work, "VodDownLoader");
			worker.start();
		}
		notifyAll();
		return 0;
	}

	public void stop(String id) {
		synchronized (this) {
			if (id != null && id.equals(running)) {
				stopRunning = true;
				worker.interrupt();
				return;
			}
			if (!queue.remove(id)) {
				return;
			}
			setStatus(find(id), VodDownLoadStatus.STOP);
		}
		listener.onDLStop(id);
	}

	/** Drops the entries and their files. */
	public synchronized void delete(List<String> ids) {
		for (String id : ids) {
			VodDownLoadEntity entity = find(id);
			if (entity == null) {
				continue;
			}
			list.remove(entity);
			queue.remove(id);
			if (id.equals(running)) {
				worker.interrupt();
			} else {
				new File(dir, id).delete();
			}
		}
		save();
	}

	/** Ends the worker; no callback comes after this returns. The list stays for a new instance. */
	public void release() {
		Thread thread;
		synchronized (this) {
			released = true;
			thread = worker;
			if (thread != null) {
				thread.interrupt();
			}
		}
		while (thread != null && thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// wait on
			}
		}
	}

	private void work() {
		while (true) {
			VodDownLoadEntity entity;
			synchronized (this) {
				try {
					while (!released && (queue.isEmpty() || !go)) {
						wait();
					}
				} catch (InterruptedException e) {
					return;
				}
				if (released) {
					return;
				}
				running = queue.poll();
				stopRunning = false;
				go = autoNext;
				entity = find(running);
			}
			copy(entity);
		}
	}

	private void copy(VodDownLoadEntity entity) {
		String id = entity.id;
		File source = new File(System.getProperty("gensee.vod.dir", ""), id);
		File target = new File(dir, id);
		setStatus(entity, VodDownLoadStatus.BEGIN);
		listener.onDLPrepare(id);
		setStatus(entity, VodDownLoadStatus.START);
		listener.onDLStart(id);
		int error = 0;
		long done = 0;
		try (FileChannel in = FileChannel.open(source.toPath());
				FileOutputStream out = new FileOutputStream(target)) {
			entity.length = source.length();
			ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
			for (int n; (n = in.read(buffer)) >= 0; buffer.clear()) {
				out.write(buffer.array(), 0, n);
				done += n;
				int percent = entity.length > 0 ? (int) Math.min(99, done * 100 / entity.length) : 0;
				if (percent > entity.percent) {
					entity.percent = percent;
					listener.onDLPosition(id, percent);
				}
			}
		} catch (IOException e) {
			error = source.exists() ? 3 : 4;
		}
		VodDownLoadStatus end;
		synchronized (this) {
			running = null;
			Thread.interrupted();
			boolean kept = !released && list.contains(entity);
			end = stopRunning ? VodDownLoadStatus.STOP
					: error != 0 ? VodDownLoadStatus.FAILED : VodDownLoadStatus.FINISH;
			if (!kept || end != VodDownLoadStatus.FINISH) {
				target.delete();
			}
			if (!kept) {
				// released: the status stays for the next instance; deleted: no entry is left
				return;
			}
			if (end == VodDownLoadStatus.FINISH) {
				entity.percent = 100;
				entity.length = done;
			}
			setStatus(entity, end);
		}
		if (end == VodDownLoadStatus.STOP) {
			listener.onDLStop(id);
		} else if (end == VodDownLoadStatus.FAILED) {
			listener.onDLError(id, error);
		} else {
			listener.onDLFinish(id, target.getPath());
		}
	}

	private synchronized void setStatus(VodDownLoadEntity entity, VodDownLoadStatus status) {
		entity.status = status.getStatus();
		save();
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity entity : list) {
			if (entity.id.equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, LIST_FILE)))) {
			out.writeObject(new ArrayList<VodDownLoadEntity>(list));
		} catch (IOException e) {
			// the folder can't be had; the list lives on in memory
		}
	}
}
