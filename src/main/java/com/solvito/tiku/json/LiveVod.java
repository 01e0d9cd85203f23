package com.solvito.tiku.json;

/**
 * A stored recording download: its status and the local file it was saved to.
 */
public class LiveVod {
	public String status = "";
	public String localPath = "";
}
