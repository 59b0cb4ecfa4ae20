/*
 * Holds a list of recorded events and moves it to and from a stream. readEvents fills the list
 * from a DataReader, and writeEvents writes it back in the same framing: an event table header,
 * then each event preceded by a true flag, then a closing false. The list is shared with
 * subclasses and with callers of getEvents, so it may be filtered between reading and writing.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeData;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.probe.SnapshotContext;
import com.zendeno.agent.probe.events.RecordedEvent;
import com.zendeno.agent.probe.structures.EventTable;
import com.zendeno.agent.probe.structures.EventTableSource;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.util.collections.maps.ClassIdMapper;
import com.zendeno.agent.util.collections.maps.IndexedStore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventBuffer implements ProbeData.EventList {
	protected List<RecordedEvent> events = new ArrayList();

	public void readEvents(DataReader dis, ClassIdMapper idMapper, SnapshotContext context,
	                                 int majorVersion) throws IOException {
		// Streams with a major version below 47 contribute no events and leave the list as it was.
		if (majorVersion >= 47) {
			EventTable tracker = new EventTable(dis, majorVersion);
			while (dis.readBoolean()) {
				RecordedEvent event = RecordedEvent.read(dis, idMapper, context, tracker, majorVersion);

				events.add(event);
			}
		}
	}

	public void writeEvents(DataOutputStream dos, byte[] buffer,
	                                  PayloadRecorder.SumCollector sumCollector, EventTableSource header,
	                                  IndexedStore<ProfileNode> store,
	                                  long timestamp) throws IOException {
		EventTable.write(header, dos);
		for (RecordedEvent event : events) {
			dos.writeBoolean(true);
			event.write(dos, buffer, header, store);
			// The collector is optional; with null, events are still written but no sums are
			// gathered.
			if (sumCollector != null) {
				sumCollector.accumulate(event);
			}
		}
		dos.writeBoolean(false);
	}

	public List<RecordedEvent> getEvents() {
		return events;
	}
}
