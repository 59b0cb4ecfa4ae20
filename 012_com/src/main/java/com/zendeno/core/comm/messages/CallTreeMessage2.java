/*
 * Reads a call-tree update: a count, an empty flag, and then, when the count is positive, two id
 * maps and an optional run of ProfilePayload records, before the rest of the stream goes to a
 * TraceStream. Parsed payloads are merged by call-tree id into the map held by the loader's Java
 * collector. The first id map is kept and passed to TraceStream.process, while the second is used
 * only to read the payloads and is cleared afterwards.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.agent.PayloadHistory;
import com.zendeno.core.util.IdMapper;
import com.zendeno.core.trace.TraceStream;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.ProfilePayload;

import java.io.IOException;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class CallTreeMessage2 extends MessagePayload {
	private TraceStream snapshot;
	private LoadPerformer loader;
	private boolean empty;
	private int count;
	private IdMapper firstMap;
	private IdMapper secondMap;

	public CallTreeMessage2(final TraceStream traceStream, final LoadPerformer loadPerformer) {
		this.snapshot = traceStream;
		this.loader = loadPerformer;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		this.count = reader.readInt();
		this.empty = reader.readBoolean();
		// When the empty flag is set nothing more is read and the trace stream is not called.
		if (!empty) {
			// A count of zero or less goes to reject instead of process, without reading any maps.
			if (count > 0) {
				readTreeMaps(reader);
				// The count also acts as a format version: payload records are present only from 9
				// upward, and readVersioned receives it as the version.
				if (count >= 9) {
					readCallTrees(reader, count);
				}
				// Nothing later in this class uses the second map, so clearing it here drops the
				// reference once the payloads are read.
				secondMap = null;
				this.snapshot.process(reader, count, firstMap);
			} else {
				this.snapshot.reject(count);
			}
		}
	}

	private void readCallTrees(DataReader reader, int version) throws IOException {
		final Map<Long, PayloadHistory> map = getCallTreeMap();

		// Payloads are read until a false boolean. A payload for an id already in the map is
		// appended to that history; otherwise a new history starts with it.
		while (reader.readBoolean()) {
			final ProfilePayload profilePayload = new ProfilePayload();
			profilePayload.readVersioned(reader, this.secondMap, version);
			final Long callTreeId = _Long.valueOf(profilePayload.getCallTreeId());
			final PayloadHistory payloadHistory = map.get(callTreeId);
			if (payloadHistory == null) {
				map.put(callTreeId, new PayloadHistory(profilePayload, false));
			} else {
				payloadHistory.add(profilePayload, false);
			}
		}

	}

	private Map<Long, PayloadHistory> getCallTreeMap() {
		return this.loader.getJavaCollector().getMap();
	}

	private void readTreeMaps(DataReader reader) throws IOException {
		// One id width serves as the key size for both maps; the values are read with readId for
		// the first map and readLong for the second.
		int idSize = reader.readInt();
		this.firstMap = new IdMapper();

		long id;
		while (reader.readBoolean()) {
			id = reader.readIdOfSize(idSize);
			final long readIdOfSize = reader.readId();
			this.firstMap.put(id, readIdOfSize);
		}

		this.secondMap = new IdMapper();

		while (reader.readBoolean()) {
			id = reader.readIdOfSize(idSize);
			final long readLong2 = reader.readLong();
			this.secondMap.put(id, readLong2);
		}
	}

	public boolean isEmpty() {
		return this.empty;
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}

}
