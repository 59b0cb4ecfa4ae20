/*
 * Holds an index plus a first and last id, set either by the constructor or by reading the stream.
 * After the base fields, readFrom reads an int and then two longs, in that order. The no-argument
 * constructor leaves all three values at zero until then.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;

import java.io.IOException;

public class ObjectIdRangeResponse extends ResponseBase {
	private int index;
	private long firstId;
	private long lastId;

	public ObjectIdRangeResponse(int index, long firstId, long lastId) {
		this.index = index;
		this.firstId = firstId;
		this.lastId = lastId;
	}

	public ObjectIdRangeResponse() {
	}

	public int getIndex() {
		return this.index;
	}

	public long getFirstId() {
		return this.firstId;
	}

	public long getLastId() {
		return this.lastId;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		this.index = in.readInt();
		this.firstId = in.readLong();
		this.lastId = in.readLong();
	}

	@Override
	public boolean usesMapping() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

}
