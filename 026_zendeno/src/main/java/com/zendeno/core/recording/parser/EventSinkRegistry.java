/*
 * Gathers the events produced by the flight recording parser into typed item arrays.
 * parserExtension makes the parser use this registry as its sink factory, and the parser then asks
 * create for a sink for each event type declaration; each sink writes to its own buffer held by an
 * EventType. Types are keyed by identifier. A declaration with the same identifier but different
 * fields is chained behind the first one under a randomized identifier. After parsing, buildEvents
 * walks every type, chained ones included, adds derived attributes to its content type and turns
 * its buffers into EventChunk objects.
 */
package com.zendeno.core.recording.parser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openjdk.jmc.common.collection.SimpleArray;
import org.openjdk.jmc.common.item.IAttribute;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.StructContentType;
import org.openjdk.jmc.flightrecorder.CouldNotLoadRecordingException;
import org.openjdk.jmc.flightrecorder.JfrAttributes;
import org.openjdk.jmc.flightrecorder.internal.util.DisjointBuilder;
import org.openjdk.jmc.flightrecorder.parser.IEventSink;
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory;
import org.openjdk.jmc.flightrecorder.parser.IParserExtension;
import org.openjdk.jmc.flightrecorder.parser.ValueField;

public class EventSinkRegistry implements IEventSinkFactory
{
    private static final Logger LOG = Logger.getLogger(EventSinkRegistry.class.getName());
    /**
     * Maps each type identifier to the head of a chain of EventType entries linked through next;
     * sinkFor reads and changes the map and the chains only while holding this map's monitor.
     */
    private final Map<String, EventType> eventTypes = new HashMap<>();

    /**
     * Lets DisjointBuilder.toArrays allocate arrays whose element type is IItem, which generic
     * code cannot create by itself.
     */
    private static final DisjointBuilder.ArrayFactory<IItem> ARRAY_FACTORY = new DisjointBuilder.ArrayFactory<>() {
        public IItem[] createArray(int size) {
            return new IItem[size];
        }
    };

    /**
     * Returns a new sink for the declaration, reusing the EventType whose fields match. Example: a
     * first call for identifier T with fields (a, b) stores a new head. A later call for T with
     * (a, b, c) fails the match, finds no next, creates an entry named T followed by a random UUID
     * and logs a warning. A third call with (a, b, c) walks to that entry and reuses it. Every
     * call makes a fresh sink, so repeated declarations of one type fill separate buffers of the
     * same entry.
     */
    public EventSink sinkFor(String identifier, String name, String[] path, String description, List<ValueField> fields) {
        synchronized(eventTypes) {
            EventType eventType = this.eventTypes.get(identifier);
            if (eventType == null) {
                eventType = createEventType(identifier, name, path, description, fields);
                eventTypes.put(identifier, eventType);
                return eventType.createSink();
            }
            else {
                while(!eventType.matchesFields(fields)) {
                    if (eventType.next == null) {
                        eventType.next = createEventType(
                                identifier + UUID.randomUUID().toString(), name, path, description, fields);
                        LOG.log(Level.WARNING,
                                MessageFormat.format("Created new event type entry for {0} because the fields did not match those of the previously created one. New identifier is {1}",
                                        identifier, eventType.next.contentType.getIdentifier()));
                        return eventType.next.createSink();
                    }
                    else {
                        eventType = eventType.next;
                    }
                }
                return eventType.createSink();
            }
        }
    }

    /**
     * Chooses the buffering from the content type's time accessors. With no start-time accessor,
     * or with start and end resolving to the same accessor, items go to an ArrayEventType sorted
     * by the end-time accessor, or left unsorted if that is null. Otherwise a BuilderEventType
     * passes start and end to DisjointBuilder.
     */
    private static EventType createEventType(String identifier, String name, String[] path, String description, List<ValueField> fields) {
        StructContentType<IItem> contentType = new StructContentType<>(identifier, name, description);
        RowConverter converter = RowConverterFactory.create(contentType, fields);
        IMemberAccessor<IQuantity, IItem> startAccessor = JfrAttributes.START_TIME.getAccessor(contentType);
        IMemberAccessor<IQuantity, IItem> endAccessor = JfrAttributes.END_TIME.getAccessor(contentType);
        if (startAccessor == null || startAccessor == endAccessor) {
            return new ArrayEventType(contentType, path, converter, fields, endAccessor);
        }
        else {
            return new BuilderEventType(contentType, path, converter, fields, startAccessor, endAccessor);
        }
    }

    /**
     * Nothing is buffered at the factory level, because each sink writes straight into its
     * EventType.
     */
    @Override
    public void flush() {
    }

    /**
     * Flattens the chains: each map value is returned, followed by every entry reachable through
     * its next links, before the next map value is taken. Example: heads A (chained to A2) and B
     * yield A, A2, B, with the order of the heads following the HashMap.
     */
    public Iterator<EventType> entryIterator() {
        synchronized(eventTypes) {
            return new Iterator<EventType>() {
                private final Iterator<EventType> iterator = EventSinkRegistry.this.eventTypes.values().iterator();
                private EventType current;

                public boolean hasNext() {
                    return this.current != null || this.iterator.hasNext();
                }

                public EventType nextEntry() {
                    EventType result;
                    if (this.current == null) {
                        result = this.iterator.next();
                    }
                    else {
                        result = this.current;
                    }
                    // Remembering the next link makes hasNext report true and continues down the
                    // chain before another head is taken from the map.
                    this.current = result.next;
                    return result;
                }

                public final void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public EventType next() { return this.nextEntry(); }
            };
        }
    }

    /**
     * The returned extension ignores the default factory it is given and substitutes this
     * registry, so every sink the parser asks for comes from create.
     */
    public IParserExtension parserExtension() {
        return new IParserExtension() {
            public IEventSinkFactory getEventSinkFactory(IEventSinkFactory defaultFactory) {
                return EventSinkRegistry.this;
            }
        };
    }

    /**
     * Reads every buffer, so events added after it runs are not included. For each type it adds
     * the event type attribute at position 0. When the type has a start time, it then adds
     * whichever of duration or end time is missing next to the other. The indexes are looked up
     * after the first insertion, so they already account for it. Example: with start, end and x,
     * duration is added at the index end time had.
     */
    public EventChunk[] buildEvents() throws CouldNotLoadRecordingException {
        Iterator<EventType> iterator = this.entryIterator();
        ArrayList<EventChunk> events = new ArrayList<>();
        ArrayList<List<ValueField>> fields = new ArrayList<>();
        while(iterator.hasNext()) {
            EventType eventType = iterator.next();
            eventType.contentType.addExtraAttribute(0, JfrAttributes.EVENT_TYPE);
            List<IAttribute<?>> attributes = eventType.contentType.getAttributes();
            if (attributes.contains(JfrAttributes.START_TIME)) {
                int endTimeIndex = attributes.indexOf(JfrAttributes.END_TIME);
                int durationIndex = attributes.indexOf(JfrAttributes.DURATION);
                if (endTimeIndex >= 0 && durationIndex < 0) {
                    eventType.contentType.addExtraAttribute(endTimeIndex, JfrAttributes.DURATION);
                } else if (durationIndex >= 0 && endTimeIndex < 0) {
                    eventType.contentType.addExtraAttribute(durationIndex + 1, JfrAttributes.END_TIME);
                }
            }

            Collection<IItem[]> arrays = eventType.collectArrays();
            // A type with no events still yields one chunk with an empty array, so its content
            // type and fields still appear in the result. A BuilderEventType may yield several
            // arrays, each becoming its own chunk sharing the same content type.
            if (arrays.isEmpty()) {
                events.add(new EventChunk(new IItem[0], eventType.contentType, eventType.categories, eventType.fields));
                fields.add(eventType.fields);
            } else {
                for(IItem[] array : arrays) {
                    events.add(new EventChunk(array, eventType.contentType, eventType.categories, eventType.fields));
                    fields.add(eventType.fields);
                }
            }
        }

        EventChunk[] eventTypes = events.toArray(new EventChunk[0]);
        return eventTypes;
    }

    /**
     * Factory entry point called by the parser; the raw fields list is passed on as a list of
     * ValueField.
     */
    public IEventSink create(final String typeIdentifier, final String label, final String[] hierarchicalCategory, final String description, final List fields) {
        return this.sinkFor(typeIdentifier, label, hierarchicalCategory, description, fields);
    }

    public interface EventSink extends IEventSink
    {
        RowConverter getEventType();
    }

    /**
     * One entry in a chain of same-identifier types: it holds the content type, categories,
     * converter and field list, while subclasses hold the per-sink buffers and decide how those
     * buffers become arrays.
     */
    public abstract static class EventType
    {
        final StructContentType<IItem> contentType;
        final String[] categories;
        final RowConverter converter;
        final List<ValueField> fields;
        /**
         * Next entry created for the same base identifier with different fields; it is set only in
         * sinkFor under the registry lock and is followed by entryIterator.
         */
        private EventType next;

        public EventType(StructContentType<IItem> contentType, String[] categories, RowConverter converter, List<ValueField> fields) {
            this.contentType = contentType;
            this.categories = categories;
            this.converter = converter;
            this.fields = fields;
        }

        /**
         * Fields match only when the counts are equal and, position by position, identifiers and
         * content types are equal, so the same fields in another order count as different.
         */
        private boolean matchesFields(List<ValueField> candidateFields) {
            if (this.fields.size() != candidateFields.size()) {
                return false;
            }
            else {
                for(int i = 0; i < this.fields.size(); ++i) {
                    ValueField field1 = this.fields.get(i);
                    ValueField field2 = candidateFields.get(i);
                    if (!field1.getIdentifier().equals(field2.getIdentifier()) || !field1.getContentType().equals(field2.getContentType())) {
                        return false;
                    }
                }
                return true;
            }
        }

        abstract Collection<IItem[]> collectArrays();

        abstract EventSink createSink();
    }

    private static class BuilderEventType extends EventType
    {
        /**
         * One builder per sink, added by newBuilder; access is synchronized on this entry, the
         * same lock collectArrays takes.
         */
        private final List<DisjointBuilder<IItem>> builders = new ArrayList<>();
        private final IMemberAccessor<IQuantity, IItem> startAccessor;
        private final IMemberAccessor<IQuantity, IItem> endAccessor;

        public BuilderEventType(StructContentType<IItem> contentType,
                                String[] categories,
                                RowConverter converter,
                                List<ValueField> fields,
                                IMemberAccessor<IQuantity, IItem> startAccessor,
                                IMemberAccessor<IQuantity, IItem> endAccessor) {
            super(contentType, categories, converter, fields);
            this.startAccessor = startAccessor;
            this.endAccessor = endAccessor;
        }

        /**
         * Hands all builders to DisjointBuilder.toArrays, which returns their items as a
         * collection of arrays that buildEvents turns into one chunk each.
         */
        synchronized Collection<IItem[]> collectArrays() {
            return DisjointBuilder.toArrays(this.builders, ARRAY_FACTORY);
        }

        private synchronized DisjointBuilder<IItem> newBuilder() {
            DisjointBuilder<IItem> builder = new DisjointBuilder<>(this.startAccessor, this.endAccessor);
            this.builders.add(builder);
            return builder;
        }

        public EventSink createSink() {
            return new EventSink() {
                private final DisjointBuilder<IItem> builder;

                {
                    // Each sink gets its own builder when constructed, so addEvent writes without
                    // taking the entry's lock.
                    this.builder = BuilderEventType.this.newBuilder();
                }

                public void addEvent(Object[] row) {
                    this.builder.add(BuilderEventType.this.converter.toItem(row));
                }

                public RowConverter getEventType() {
                    return BuilderEventType.this.converter;
                }
            };
        }
    }

    private static class ArrayEventType extends EventType
    {
        private final List<SimpleArray<IItem>> arrays = new ArrayList<>();
        private final IMemberAccessor<IQuantity, IItem> sortAccessor;

        public ArrayEventType(StructContentType<IItem> contentType,
                              String[] categories,
                              RowConverter converter,
                              List<ValueField> fields,
                              IMemberAccessor<IQuantity, IItem> sortAccessor) {
            super(contentType, categories, converter, fields);
            this.sortAccessor = sortAccessor;
        }

        /**
         * Merges all per-sink arrays into one in two passes: it sums the sizes, then copies each
         * array at a running offset. Example: sinks holding 2 and 3 items give a 5-item array,
         * with the second copied from offset 2. No items at all gives an empty list, which
         * buildEvents turns into one empty chunk.
         */
        synchronized Collection<IItem[]> collectArrays() {
            int totalSize = 0;

            int offset;
            for (SimpleArray<IItem> list : this.arrays) {
                offset = list.size();
                totalSize += offset;
            }

            if (totalSize == 0) {
                return Collections.emptyList();
            }
            else {
                IItem[] items = new IItem[totalSize];
                offset = 0;
                for (SimpleArray<IItem> list : this.arrays) {
                    list.copyTo(items, offset);
                    offset += list.size();
                }

                // Sorting happens only after merging, so items from different sinks end up ordered
                // together by the sort accessor's quantity.
                if (this.sortAccessor != null) {
                    Arrays.sort(items, new Comparator<>() {
                        public int compare(IItem o1, IItem o2) {
                            return sortAccessor.getMember(o1).compareTo(sortAccessor.getMember(o2));
                        }
                    });
                }

                return Arrays.asList(new IItem[][] {items});
            }
        }

        private synchronized SimpleArray<IItem> newArray() {
            // Starts each sink's buffer with room for 3 items, and addEvent appends to it.
            SimpleArray<IItem> array = new SimpleArray<>(new IItem[3]);
            this.arrays.add(array);
            return array;
        }

        public EventSink createSink() {
            return new EventSink() {
                private final SimpleArray<IItem> array;

                {
                    this.array = ArrayEventType.this.newArray();
                }

                public void addEvent(Object[] row) {
                    this.array.add(ArrayEventType.this.converter.toItem(row));
                }

                public RowConverter getEventType() {
                    return ArrayEventType.this.converter;
                }
            };
        }
    }
}
