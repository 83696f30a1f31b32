package com.belravan.afp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the contents of main.sync in an AFD file. The entry has the same "key: value" lines
 * as main.info, so DocumentInfo parses it.
 */
class SyncTimesInfo {
	private String syncParams;
	/**
	 * Milliseconds, or -1 when the key is missing or not a number.
	 */
	private long startTime;
	private long endTime;

	/**
	 * A document without main.sync gives empty params and no times.
	 */
	SyncTimesInfo(Document doc) throws IOException {
		DocumentInfo info;
		try (InputStream is = doc.getEntryAsStream("main.sync")) {
			info = new DocumentInfo(is);
		}
		syncParams = info.getCustomParam("params");
		if (syncParams == null) syncParams = "";
		startTime = parseTime(info.getCustomParam("starttime"));
		endTime = parseTime(info.getCustomParam("endtime"));
	}

	private static long parseTime(String value) {
		try {
			return Long.parseLong(value);
		}
		catch (NumberFormatException nfe) {
			return -1;
		}
	}

	public String getSyncParams() { return syncParams; }
	public long getStartTime() { return startTime; }
	public long getEndTime() { return endTime; }

	/**
	 * A sync started and no end at or after its start was recorded.
	 */
	public boolean isPartial() {
		return startTime != -1 && endTime < startTime;
	}
}
