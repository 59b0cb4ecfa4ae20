package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.SnapshotContext;
import com.zendeno.agent.probe.events.RecordedEvent;
import com.zendeno.agent.util.collections.maps.ClassIdMapper;

import java.io.IOException;
import java.util.Iterator;

/**
 * Event buffer that, unless the zendeno.dontFilterConnectionLeaks system property is true, drops
 * events whose first argument names a Derby class, so Derby's own connections are not reported.
 */
public class DerbyLeakFilter extends EventBuffer {
	private static final boolean DONT_FILTER_CONNECTION_LEAKS =
		Boolean.getBoolean("zendeno.dontFilterConnectionLeaks");

	@Override
	public void readEvents(DataReader dis, ClassIdMapper idMapper,
	                                 SnapshotContext context, int majorVersion) throws IOException {
		super.readEvents(dis, idMapper, context, majorVersion);
		if (!DONT_FILTER_CONNECTION_LEAKS) {
			// Removal goes through the iterator so the list is not modified in the middle of the
			// loop.
			for (Iterator<RecordedEvent> iterator = events.iterator(); iterator.hasNext(); ) {
				RecordedEvent event = (RecordedEvent) iterator.next();

				// drop events whose first argument is a Derby class name
				if (event.getArguments() != null) {
					if (event.getArguments().length > 0) {
						if (event.getArguments()[0] instanceof String) {
							String argument = (String) event.getArguments()[0];
							if (argument.startsWith("org.apache.derby")) {
								iterator.remove();
							}
						}
					}
				}
			}
		}
	}
}
