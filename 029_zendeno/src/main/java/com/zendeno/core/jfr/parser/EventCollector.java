package com.zendeno.core.jfr.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IType;
import org.openjdk.jmc.flightrecorder.internal.EventArray;
import org.openjdk.jmc.flightrecorder.internal.EventArrays;
import org.openjdk.jmc.flightrecorder.parser.IEventSink;
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory;
import org.openjdk.jmc.flightrecorder.parser.IParserExtension;
import org.openjdk.jmc.flightrecorder.parser.ValueField;

/**
 * Collects the events of one chunk for the event browser. Its parser extension notes the fields
 * of every event type the parser creates a sink for and passes the events on unchanged; the items
 * the loader builds from them are handed over with collect, one batch per event type.
 */
public class EventCollector {
	private final Map<String, List<ValueField>> fieldsByType = new HashMap<>();
	private final List<Batch> batches = new ArrayList<>();

	private final IParserExtension extension = new IParserExtension() {
		@Override
		public IEventSinkFactory getEventSinkFactory(IEventSinkFactory subFactory) {
			return new IEventSinkFactory() {
				@Override
				public IEventSink create(String identifier, String label, String[] category, String description,
						List<ValueField> dataStructure) {
					synchronized (fieldsByType) {
						fieldsByType.put(identifier, dataStructure);
					}
					return subFactory.create(identifier, label, category, description, dataStructure);
				}

				@Override
				public void flush() {
					subFactory.flush();
				}
			};
		}
	};

	public List<IParserExtension> parserExtensions() {
		return Collections.singletonList(extension);
	}

	/**
	 * Takes the event arrays the loader read from the chunk; types without events are skipped.
	 */
	public EventArrays collect(EventArrays arrays) {
		for (EventArray array : arrays.getArrays()) {
			if (array.getEvents().length > 0) {
				List<ValueField> fields = fieldsByType.get(array.getType().getIdentifier());
				batches.add(new Batch(array, fields != null ? fields : Collections.emptyList()));
			}
		}
		return arrays;
	}

	/**
	 * The batches in the order read; a caller may null out a slot once it has stored the batch.
	 */
	public List<Batch> collectedEvents() {
		return batches;
	}

	public static class Batch {
		private final EventArray array;
		private final List<ValueField> fields;

		Batch(EventArray array, List<ValueField> fields) {
			this.array = array;
			this.fields = fields;
		}

		public IType<IItem> type() {
			return array.getType();
		}

		/**
		 * The category path of the event type, outermost folder first.
		 */
		public String[] fieldNames() {
			String[] category = array.getTypeCategory();
			return category != null ? category : new String[0];
		}

		public List<ValueField> fields() {
			return fields;
		}

		public IItem[] items() {
			return array.getEvents();
		}
	}
}
