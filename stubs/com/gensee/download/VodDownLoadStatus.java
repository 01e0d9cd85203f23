/* Stand-in for the video SDK's download states (the SDK is not served by any registry). */
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN(1), START(2), WAIT(3), DENY(4), FINISH(5), STOP(6), FAILED(7);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
