/*
 * Stand-in for the records library's call-back interface (the game's records server is not
 * rebuilt here).
 */
package com.qcervol.myrecord.jdk;

public interface RecordInterface {
	void onRecordHandle(RecordConnector record, String action, String value);
}
