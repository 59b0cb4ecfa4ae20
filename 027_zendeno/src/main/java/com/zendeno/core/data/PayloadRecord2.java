/*
 * Reads one payload record from a stream: its type, interned description, count and a block of
 * long values; writing is unsupported. readFromVersioned wraps readFrom for stored data, adjusting
 * the type sign and the id layout by format version and mapping the thread manager id through a
 * lookup table. groupByType buckets a list of records by type.
 */
package com.zendeno.core.data;

import com.zendeno.agent.BasePayloadInfo;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.cache.LongLongMap;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class PayloadRecord2 extends BasePayloadInfo implements Streamable, Payload {
	private int type;
	private String description;

	/**
	 * Records keep their input order within each type's list, while the order of the types in the
	 * HashMap is unspecified. An empty input gives an empty map.
	 */
	public static Map<Integer, List<PayloadRecord2>> groupByType(List<PayloadRecord2> originalPayloadList) {
		Map<Integer, List<PayloadRecord2>> groupedPayloadList = new HashMap<Integer, List<PayloadRecord2>>();
		for (Iterator<PayloadRecord2> itPayloadList = originalPayloadList.iterator(); itPayloadList.hasNext();) {
			PayloadRecord2 payloadInfo = itPayloadList.next();
			Integer payloadTypeId = _Integer.valueOf(payloadInfo.getType());
			List<PayloadRecord2> payloadList = groupedPayloadList.get(payloadTypeId);
			if (payloadList == null) {
				payloadList = new LinkedList<PayloadRecord2>();
				groupedPayloadList.put(payloadTypeId, payloadList);
			}
			payloadList.add(payloadInfo);
		}
		return groupedPayloadList;
	}

	public void writeTo(DataWriter dataWriter) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void readFrom(DataReader in) throws IOException {
		type = in.readShort();
		description = in.readUTF().intern();
		// count is assigned before getData() is called, and then one long is read into each slot
		// of the returned array.
		count = in.readInt();
		long[] data = getData();
		for (int i = 0; i < data.length; i++) {
			data[i] = in.readLong();
		}
	}

	public void readFromVersioned(DataReader in, LongLongMap id2idMap, int fromVersion) throws IOException {
		readFrom(in);
		if (fromVersion < 13) {
			// older versions stored the payload type with the opposite sign
			type = -type;
		}
		// Formats before version 10 have no size byte, so their ids are read as 4 bytes wide; from
		// version 10 on, the stream gives the width.
		byte createdId = 4;
		if (fromVersion >= 10) {
			createdId = in.readByte();
		}
		if (fromVersion < 19) {
			// older versions carry an additional id that is skipped
			in.readIdOfSize(createdId);
		}
		// The stored thread manager id is translated through id2idMap instead of being used
		// directly.
		setThreadManagerId(id2idMap.get(in.readIdOfSize(createdId)));
	}
	
	public PayloadRecord2 getNextPayload() {
		return (PayloadRecord2) getNext();
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}
