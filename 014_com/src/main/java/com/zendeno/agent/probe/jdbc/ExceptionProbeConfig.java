/*
 * Probe settings holding one flag, recordFiltered, which can be read from an XML element or from a
 * property object and written back to a property object. Both read paths default to false, and
 * equality and hashing depend only on that flag.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class ExceptionProbeConfig extends Probe2 {
	private static final String RECORD_FILTERED_KEY = "recordFiltered";

	private boolean recordFiltered;

	public boolean isRecordFiltered() {
		return recordFiltered;
	}

	public void setRecordFiltered(boolean recordFiltered) {
		this.recordFiltered = recordFiltered;
	}

	@Override
	public void readSettings(XMLElement probeElement) throws IOException {
		super.readSettings(probeElement);
		// A missing attribute sets the flag to false rather than keeping its current value.
		recordFiltered = probeElement.getBooleanAttribute(RECORD_FILTERED_KEY, false);
	}

	@Override
	public void readFrom(Object timerProps) {
		// An absent key gives "", which parses to false, the same default readSettings uses.
		recordFiltered = Boolean.parseBoolean(getProperty(timerProps, RECORD_FILTERED_KEY, ""));
	}

	@Override
	public void writeTo(Object timerProps) {
		setProperty(timerProps, RECORD_FILTERED_KEY, Boolean.toString(recordFiltered));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ExceptionProbeConfig that = (ExceptionProbeConfig) o;

		if (recordFiltered != that.recordFiltered) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Equal configs have the same flag, so returning 1 or 0 keeps hashCode consistent with
		// equals.
		return recordFiltered ? 1 : 0;
	}
}
