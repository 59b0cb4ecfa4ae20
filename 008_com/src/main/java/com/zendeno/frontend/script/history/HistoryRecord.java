/*
 * Holds one remembered script: the signature of its instruction kind, its code and a creation time
 * in milliseconds. A record is either built from a live kind and its code, or read back from a
 * Preferences node under the three key constants. saveTo writes those same keys, so saving and
 * loading round-trip.
 */
package com.zendeno.frontend.script.history;

import com.zendeno.script.signature.InstructionKind;

import java.util.prefs.Preferences;

public class HistoryRecord {
	public static final String SIGNATURE_KEY = "signature";
	public static final String CODE_KEY = "code";
	public static final String TIME_KEY = "time";

	private String signature;
	private String code;
	private long time;

	public HistoryRecord(InstructionKind kind, String code) {
		this.code = code;
		this.signature = kind.getSignature();
		this.time = System.currentTimeMillis();
	}
	
	public HistoryRecord(Preferences pref) {
		this.signature = pref.get(SIGNATURE_KEY, "");
		this.code = pref.get(CODE_KEY, "");
		// If the time is missing, it falls back to the moment of loading, so such a record counts
		// as the newest one.
		this.time = pref.getLong(TIME_KEY, System.currentTimeMillis());
	}
	
	public String getSignature() {
		return signature;
	}
	
	public String getCode() {
		return code;
	}
	
	public void saveTo(Preferences pref) {
		pref.put(SIGNATURE_KEY, signature);
		pref.put(CODE_KEY, code);
		pref.putLong(TIME_KEY, time);
	}

	public boolean isValid() {
		// The signature must be a bracketed part followed by at least one more character, so
		// "(a)b" passes and "()" fails; the code must also be non-empty.
		return signature.matches("\\(.*\\).+") && !code.isEmpty();
	}
	
	public long getTime() {
		return time;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HistoryRecord that = (HistoryRecord) o;

		// Time is left out of equality and of hashCode, so saving the same code twice gives equal
		// records.
		if (!code.equals(that.code)) {
			return false;
		}
		if (!signature.equals(that.signature)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = signature.hashCode();
		return 31 * result + code.hashCode();
	}
	
}
