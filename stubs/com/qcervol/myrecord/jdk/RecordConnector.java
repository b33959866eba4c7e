/*
 * Plain stand-in for the client of the game's records server (the server is not rebuilt here):
 * it keeps its table's ranking itself, one row per user with the best score, high to low.
 */
package com.qcervol.myrecord.jdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordConnector {

	private static final int STATUS_OK = 0;
	private static final int STATUS_BUSY = 1;
	private static final int STATUS_ERROR = 2;

	private final RecordInterface owner;
	private final String idUser;
	private final List<Record> records = new ArrayList<Record>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String name;
	private long score;
	private int status = STATUS_OK;

	/** The user's stored best, if any, stands in the table from the start. */
	public RecordConnector(RecordInterface owner, String idUser, String name, long score, String code) {
		this.owner = owner;
		this.idUser = idUser;
		this.name = name;
		this.score = score;
		if (score > 0) records.add(new Record(idUser, name, score));
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScore(long score) {
		this.score = score;
	}

	public long getScore() {
		return score;
	}

	/** "addRecord" puts the user's name and score in the table first; both answer later, busy until then; an unknown action ends in error. */
	public void onGetRecords(final String action) {
		status = STATUS_BUSY;
		handler.post(new Runnable() {
			@Override
			public void run() {
				status = STATUS_OK;
				if ("addRecord".equals(action)) addRecord();
				else if (!"getRecords".equals(action)) status = STATUS_ERROR;
				owner.onRecordHandle(RecordConnector.this, "RECORDS_COMPLITED", null);
			}
		});
	}

	private void addRecord() {
		Record mine = null;
		for (Record record : records) {
			if (record.idUser.equals(idUser)) mine = record;
		}
		if (mine == null) records.add(new Record(idUser, name, score));
		else {
			mine.nom = name;
			mine.punts = Math.max(mine.punts, score);
		}
		Collections.sort(records, new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				return Long.compare(b.punts, a.punts);
			}
		});
	}

	public int getNumRecords() {
		return records.size();
	}

	public Record getRecord(int index) {
		return records.get(index);
	}

	public boolean isMyRecord(Record record) {
		return record.idUser.equals(idUser);
	}

	public boolean isStatusBusy() {
		return status == STATUS_BUSY;
	}

	public boolean isStatusOk() {
		return status == STATUS_OK;
	}

	public boolean isStatusError() {
		return status == STATUS_ERROR;
	}
}
