package com.zendeno.core.analysis;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.core.heap2.IoConsumer;
import com.zendeno.core.heap2.ProbedObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The probe events and control objects of a JFR snapshot, per probe name. The reader fills it
 * while it parses the recording; the probe recorders read the events back when a view asks for a
 * call tree or hotspots of a probe.
 */
public class JfrProbeStore {

	/**
	 * The data of one probe: its meta data and the events and control objects recorded for it, in
	 * the order added.
	 */
	public static class ProbeData {
		private final EventDescriptor descriptor;
		private final FrontendProbeMetaData metaData;
		private final long maxEvents;
		private final List<ProbeEvent> events = new ArrayList<>();
		private final List<ProbedObject> objects = new ArrayList<>();

		ProbeData(EventDescriptor descriptor, FrontendProbeMetaData metaData, long maxEvents) {
			this.descriptor = descriptor;
			this.metaData = metaData;
			this.maxEvents = maxEvents;
		}

		/**
		 * Adds events; beyond the maximum count further events are dropped. The offset, flag and
		 * time bounds describe where the events came from; a negative offset means they are held
		 * in memory only.
		 */
		public synchronized void addEvents(List<? extends ProbeEvent> newEvents, long offset, boolean compressed,
				long startTime, long endTime) {
			for (ProbeEvent event : newEvents) {
				if (events.size() >= maxEvents) {
					break;
				}
				events.add(event);
			}
		}

		public synchronized void addObjects(Collection<? extends ProbedObject> newObjects, List<Integer> ids, Object idMap,
				long offset, boolean compressed, long startTime, long endTime) {
			objects.addAll(newObjects);
		}

		public EventDescriptor getDescriptor() {
			return descriptor;
		}

		public FrontendProbeMetaData getMetaData() {
			return metaData;
		}

		public synchronized List<ProbeEvent> getEvents() {
			return new ArrayList<>(events);
		}

		public synchronized List<ProbedObject> getObjects() {
			return new ArrayList<>(objects);
		}
	}

	private final Map<String, ProbeData> probes = new LinkedHashMap<>();

	/**
	 * The data of the named probe, created on first use with the given descriptor and meta data.
	 */
	public synchronized ProbeData getProbeData(String probeName, EventDescriptor descriptor,
			FrontendProbeMetaData metaData, long maxEvents) {
		return probes.computeIfAbsent(probeName, n -> new ProbeData(descriptor, metaData, maxEvents));
	}

	/**
	 * The meta data of the named probe, null if nothing was recorded for it.
	 */
	public synchronized FrontendProbeMetaData info(String probeName) {
		ProbeData data = probes.get(probeName);
		return data != null ? data.getMetaData() : null;
	}

	/**
	 * Hands every recorded event of the named probe to the consumer, in the order recorded. With a
	 * filter, only events of the thread ids it holds are passed.
	 */
	public void sendRequest(String probeName, Collection<Long> threadFilter, boolean reverse,
			IoConsumer<ProbeEvent> consumer) throws IOException {
		ProbeData data;
		synchronized (this) {
			data = probes.get(probeName);
		}
		if (data == null) {
			return;
		}
		List<ProbeEvent> events = data.getEvents();
		for (int i = 0; i < events.size(); i++) {
			ProbeEvent event = events.get(reverse ? events.size() - 1 - i : i);
			if (threadFilter == null || threadFilter.contains(event.getThreadId())) {
				consumer.accept(event);
			}
		}
	}
}
