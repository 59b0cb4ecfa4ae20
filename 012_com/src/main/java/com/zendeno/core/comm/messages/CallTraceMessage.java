/*
 * Reads a count-prefixed array of SignedValueRecord entries, building each one through a
 * replaceable static factory. The factory is shared by all instances and starts as a default that
 * creates plain SignedValueRecord objects; setFactory swaps it for every later read.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.SignedValueRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallTraceMessage extends MessagePayload {
	private static CallTraceMessageFactory factory;
	private SignedValueRecord[] items;

	public interface CallTraceMessageFactory {
		SignedValueRecord create();
	}

	private static class DefaultFactory implements CallTraceMessageFactory {
		public SignedValueRecord create() {
			return new SignedValueRecord();
		}
	}

	static {
		factory = new DefaultFactory();
	}

	/**
	 * Passing null makes every later readFrom with a positive count fail with a
	 * NullPointerException at the first create call.
	 */
	public static void setFactory(CallTraceMessageFactory newFactory) {
		factory = newFactory;
	}

	public static CallTraceMessageFactory getFactory() {
		return factory;
	}

	public SignedValueRecord[] getItems() {
		return this.items;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		final int count = reader.readInt();
		// A negative count is rejected before any record is read; a count of zero yields an empty
		// array.
		if (count < 0) {
			throw new IOException("Invalid element count: " + count);
		}
		final List<SignedValueRecord> records = new ArrayList<SignedValueRecord>();

		for (int i = 0; i < count; ++i) {
			final SignedValueRecord record = factory.create();
			record.readFrom(reader);
			records.add(record);
		}
		// The list is copied into an exactly sized array, so getItems returns null until readFrom
		// has run.
		this.items = records.toArray(new SignedValueRecord[records.size()]);
	}

	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return true;
	}
}
