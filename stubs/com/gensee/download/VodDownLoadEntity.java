/* Stand-in for the video SDK's download list entry (the SDK is not served by any registry). */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	final String id;
	volatile int status = VodDownLoadStatus.WAIT.getStatus();
	volatile int percent;
	volatile long length;

	VodDownLoadEntity(String id) {
		this.id = id;
	}

	public String getDownLoadId() {
		return id;
	}

	/** The recording's name. */
	public String getVodSubject() {
		return id;
	}

	public String getNickName() {
		return id;
	}

	public int getnStatus() {
		return status;
	}

	public int getnPercent() {
		return percent;
	}

	/** Length in bytes. */
	public long getnLength() {
		return length;
	}
}
