/*
 * Keeps the VodDownLoader queue in step with the local database and tells the rest of the app
 * about changes through broadcasts. onCreate restarts unfinished downloads and registers a
 * receiver for five actions. That receiver turns add, delete, begin and stop requests into loader
 * calls. The loader calls back into the onDL* methods, and each one writes a new status to the
 * database row with the same download id, then calls notifyData. notifyData copies the loader's
 * current list into VodDownEntity objects and broadcasts it with an index that goes up by one each
 * time.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Function: 回放下载服务
 */
public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener {
	private static final String TAG = "DownloadService";                           //TAG
	private String currentVodId;                                                   //当前VOD_ID
	/**
	 * Static, so the count carries on across service instances in the same process. Each broadcast
	 * takes the current value and then increments it, so the first broadcast carries 0.
	 */
	private static int index = 0;                                                  //广播序号
	private VodDownLoader mVodDownLoader;                                          //VOD下载工具类
	private LiveReceiver receiver;                                                 //广播接收者
	private IntentFilter filter;                                                   //广播过滤器

	private DatabaseUtil baseUtil;

	/**
	 * Passed as the duration argument of every Toast shown by download.
	 */
	private static final int DURTIME = 2000;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; clients reach it only through the
		// broadcasts registered in onCreate.
		return null;
	}

	/**
	 * 初始化
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        //创建数据语句处理类
        baseUtil = new DatabaseUtil(this);
		//上下文初始化
        ChatResource.initChatResource(this);
		// This service is passed as the listener, so the onDL* methods receive the callbacks for
		// every queued download.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		//下载完成后自动下载下一个
		mVodDownLoader.setAutoDownloadNext(true);
		//获取下载队列，继续未完成的下载
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Restarts only entries whose status is START, BEGIN, WAIT or DENY; entries with any other
		// status are left as they are.
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
					|| downloadList.get(i).getnStatus() ==VodDownLoadStatus.BEGIN.getStatus()
					|| downloadList.get(i).getnStatus() ==VodDownLoadStatus.WAIT.getStatus()
					|| downloadList.get(i).getnStatus() ==VodDownLoadStatus.DENY.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		// On API 33 and later the receiver is registered as not exported, so broadcasts sent from
		// other apps do not reach it.
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.shehuiGZ.tiku.live.vod.add");
		filter.addAction("com.solvito.shehuiGZ.tiku.live.vod.delete");
		filter.addAction("com.solvito.shehuiGZ.tiku.live.vod.begin");
		filter.addAction("com.solvito.shehuiGZ.tiku.live.vod.stop");
		filter.addAction("com.solvito.shehuiGZ.tiku.live.vod.notifylist.service");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * 下载完成
	 */
	public void onDLFinish(String downLoadId, String localPath) {
		// Expects a database row for downLoadId, since the result is used without a null check.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// The database keeps status as text, so the int status is joined with "" to store its
		// decimal string.
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad","vodBean.status -- "+vodBean.status+", localPath= "+localPath);
	}

	/**
	 * 下载进度更新，通知数据
	 */
	public void onDLPosition(String downLoadId, int pTotal) {
		// pTotal is not stored; the percent sent to listeners comes from the loader's own entity
		// inside notifyData.
		notifyData(6);
	}

	/**
	 * 下载准备
	 */
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		// Unlike the other callbacks, this one writes the literal status 100 rather than a
		// VodDownLoadStatus value.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = 100 + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	/**
	 * 下载开始。
	 */
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	/**
	 * 下载停止
	 */
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is the empty string is left unchanged and no broadcast is sent; any
		// other status becomes STOP.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	/**
	 * 错误处理
	 */
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// errorCode is not stored; every error writes FAILED to the row.
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered first so that no broadcast can reach the loader after it is
		// released and set to null below.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * 开始下载，出错时提示用户
	 * 
	 * @param vodId
	 */
	private void download(String vodId) {
		// Auto-download-next is turned on again before each single request.
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			//单个下载
			// Each listed return code shows its message. Any other code, including success, shows
			// nothing.
			switch (mVodDownLoader.download(vodId)) {
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles requests by action. "add" goes through download() so that return codes show toasts,
	 * while "begin" calls the loader directly and ignores its return code. Each branch except
	 * "add" broadcasts a fresh list.
	 */
	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad","action: "+action);
            //广播如果是下载添加
			if ("com.solvito.shehuiGZ.tiku.live.vod.add".equals(action)) {
				download(intent.getStringExtra("vodId"));
			} else if("com.solvito.shehuiGZ.tiku.live.vod.delete".equals(action)){
                //广播如果是删除
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if("com.solvito.shehuiGZ.tiku.live.vod.begin".equals(action)){
                //广播如果是开始下载
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				//通知数据
				notifyData(2);
			}else if("com.solvito.shehuiGZ.tiku.live.vod.stop".equals(action)){
                //广播如果是停止下载
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
                //通知数据
				notifyData(3);
			}else if("com.solvito.shehuiGZ.tiku.live.vod.notifylist.service".equals(action)){
				notifyData(4);
			}
		}
	}
	/**
	 * The tag tells which caller asked for the update. It only affects logging, since tag 5 also
	 * logs the list size and names, and it is not put into the broadcast. Five fields are copied
	 * from each loader entity into a new VodDownEntity, and listeners receive them under
	 * "vodentity" with flag 0 and the running index.
	 */
	private void notifyData(final int tag) {
		//获取下载队列
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if(tag==5){
			Log.v("LiveLoad","downloadList : "+downloadList.size());
			for(int i =0;i<downloadList.size();i++){
				Log.e("LiveLoadDownload","downloadList : "+downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload","downloadList : "+downloadList.get(i).getNickName());
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		//发送广播通知下载列表
		Intent intent = new Intent("com.solvito.shehuiGZ.tiku.live.vod.notifyWTKlist");
		// downlist is an ArrayList, which implements Serializable, so the cast succeeds.
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);

	}
}
