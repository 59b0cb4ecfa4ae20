/*
 * Collects parsed flight-recording events in memory and hands them back grouped by event type. The
 * parser calls create for each event type it meets, and each returned sink converts raw value
 * arrays to items and stores them in a container that belongs to that sink alone. Entries are
 * keyed by type identifier. A type that reappears with different fields is chained behind the
 * first entry under a new identifier. After parsing, getEvents walks every entry and chain link,
 * adds derived time attributes to each content type and wraps the gathered arrays in SampledEvent
 * objects.
 */
package com.zendeno.core.recording;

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

public class EventCollector implements IEventSinkFactory {
    private static final Logger LOG = Logger.getLogger(EventCollector.class.getName());

    /**
     * Stores events whose type has no start time distinct from its end time, returned as one flat
     * array. Every sink gets its own SimpleArray, so sinks add items without locking each other,
     * and the arrays are merged only when collected.
     */
    private static class ArrayEntry extends EventTypeEntry {

        private final List<SimpleArray<IItem>> arrays = new ArrayList<>();
        /**
         * End-time accessor used to order the merged items. It is null when the type has no end
         * time, and the merged order is then simply the order of the arrays.
         */
        private final IMemberAccessor<IQuantity, IItem> sortAccessor;

        public ArrayEntry(StructContentType<IItem> contentType, String[] fieldNames, FieldConverter converter,
            List<ValueField> valueFields, IMemberAccessor<IQuantity, IItem> sortAccessor) {
            super(contentType, fieldNames, converter, valueFields);
            this.sortAccessor = sortAccessor;
        }

        @Override
        synchronized Collection<IItem[]> collectArrays() {
            // The total size is summed first so the merged array is allocated once. Example: sinks
            // holding 2 and 5 items give a 7-slot array, with the first sink's items at 0..1 and
            // the second's at 2..6.
            int size = 0;
            for (SimpleArray<IItem> arr : arrays) {
                size += arr.size();
            }
            // With no events the collection is empty, and getEvents then substitutes a zero-length
            // array.
            if (size == 0) {
                return Collections.emptyList();
            }
            IItem[] left = new IItem[size];
            int offset = 0;
            for (SimpleArray<IItem> arr : arrays) {
                arr.copyTo(left, offset);
                offset += arr.size();
            }
            if (sortAccessor != null) {
                // Arrays from separate sinks are only concatenated, so this sort by end time is
                // what orders the result across sinks.
                Arrays.sort(left, new Comparator<IItem>() {
                    @Override
                    public int compare(IItem o1, IItem o2) {
                        return ((IQuantity) sortAccessor.getMember(o1)).compareTo(sortAccessor.getMember(o2));
                    }
                });
            }
            return Arrays.asList(new IItem[][] {left});
        }

        private synchronized SimpleArray<IItem> newArray() {
            SimpleArray<IItem> arr = new SimpleArray<IItem>(new IItem[3]);
            arrays.add(arr);
            return arr;
        }

        @Override
        public IEventSink createSink() {
            return new IEventSink() {
                // Registered with the entry once, when the sink is built, so collectArrays sees
                // this sink's items.
                private final SimpleArray<IItem> array = newArray();

                @Override
                public void addEvent(Object[] values) {
                    IItem left = converter.convert(values);
                    array.add(left);
                }
            };
        }
    }

    /**
     * Stores events whose start time differs from their end time. Each sink feeds its own
     * DisjointBuilder, built on the start and end accessors, and the builders are combined into a
     * collection of item arrays when collected.
     */
    private static class DisjointEntry extends EventTypeEntry {

        private final List<DisjointBuilder<IItem>> builders = new ArrayList<DisjointBuilder<IItem>>();
        private final IMemberAccessor<IQuantity, IItem> startAccessor;
        private final IMemberAccessor<IQuantity, IItem> endAccessor;

        public DisjointEntry(StructContentType<IItem> contentType, String[] fieldNames, FieldConverter converter,
            List<ValueField> valueFields, IMemberAccessor<IQuantity, IItem> startAccessor,
            IMemberAccessor<IQuantity, IItem> endAccessor) {
            super(contentType, fieldNames, converter, valueFields);
            this.startAccessor = startAccessor;
            this.endAccessor = endAccessor;
        }

        @Override
        synchronized Collection<IItem[]> collectArrays() {
            return DisjointBuilder.toArrays(builders, ARRAY_FACTORY);
        }

        private synchronized DisjointBuilder<IItem> newBuilder() {
            DisjointBuilder<IItem> builder = new DisjointBuilder<IItem>(startAccessor, endAccessor);
            builders.add(builder);
            return builder;
        }

        @Override
        public IEventSink createSink() {
            return new IEventSink() {
                private final DisjointBuilder<IItem> builder = newBuilder();

                @Override
                public void addEvent(Object[] values) {
                    IItem left = converter.convert(values);
                    builder.add(left);
                }
            };
        }
    }

    /**
     * Lets DisjointBuilder allocate typed IItem arrays, since a generic array can't be created
     * directly.
     */
    private static final DisjointBuilder.ArrayFactory<IItem> ARRAY_FACTORY = new DisjointBuilder.ArrayFactory<IItem>() {
        public IItem[] allocate(int size) {
            return new IItem[size];
        }

        @Override
        public IItem[] createArray(int size) {
            return allocate(size);
        }
    };

    /**
     * Per-type state shared by both storage strategies: the content type describing the items, the
     * field IDs, the converter from raw values to items, and the parser's field list used to
     * detect layout changes. next links further entries that share the original identifier but
     * carry different fields.
     */
    abstract static class EventTypeEntry {
        final StructContentType<IItem> contentType;
        final String[] fieldNames;
        final FieldConverter converter;
        final List<ValueField> valueFields;

        private EventTypeEntry next;

        abstract Collection<IItem[]> collectArrays();
        abstract IEventSink createSink();

        public EventTypeEntry(StructContentType<IItem> contentType, String[] fieldNames, FieldConverter converter,
            List<ValueField> valueFields) {
            this.contentType = contentType;
            this.fieldNames = fieldNames;
            this.converter = converter;
            this.valueFields = valueFields;
        }

        /**
         * Fields match only when both lists have the same length and, position by position, the
         * same identifier and content type. A reordering of the same fields therefore counts as a
         * mismatch.
         */
        private boolean matchesFields(List<ValueField> fields) {
            if (valueFields.size() != fields.size()) {
                return false;
            }

            for (int index = 0; index < valueFields.size(); index++) {
                ValueField thisField = valueFields.get(index);
                ValueField that = fields.get(index);
                if (!thisField.getIdentifier().equals(that.getIdentifier())
                    || !thisField.getContentType().equals(that.getContentType())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Maps a type identifier to the first entry for it. Entries with differing fields hang off
     * that entry's next chain, not off the map. The map is also the lock for create and
     * entryIterator.
     */
    private final Map<String, EventTypeEntry> entries = new HashMap<String, EventTypeEntry>();

    @Override
    public IEventSink create(String identifier, String label, String[] fieldIDs, String relation,
        List<ValueField> valueFields) {
        // The lock spans both the lookup and the chain extension, so two calls for the same new
        // type can't create two entries.
        synchronized (entries) {
            EventTypeEntry entry = entries.get(identifier);
            if (entry == null) {
                EventTypeEntry newEntry = createEntry(identifier, label, fieldIDs, relation, valueFields);
                entries.put(identifier, newEntry);
                return newEntry.createSink();
            } else {
                // walk the chain of entries sharing this identifier until one has matching fields
                while (!entry.matchesFields(valueFields)) {
                    if (entry.next == null) {
                        // The random UUID suffix keeps the new type identifier apart from the
                        // first. Example: fields [a, b] for type X create X; a later call with [a,
                        // c] appends X plus a UUID and logs a warning; a third call with [a, c]
                        // walks to that link and reuses it.
                        entry.next = createEntry(identifier + UUID.randomUUID().toString(), label, fieldIDs, relation,
                            valueFields);
                        LOG.log(Level.WARNING, MessageFormat.format(
                            "Created new event type entry for {0} because the fields did not match those of the previously created one. New identifier is {1}",
                            identifier, entry.next.contentType.getIdentifier()));
                        return entry.next.createSink();
                    }
                    entry = entry.next;
                }
                return entry.createSink();
            }
        }

    }

    /**
     * Builds the content type and converter from the parser's fields, then picks the storage
     * strategy from the time accessors. A start accessor that exists and differs from the end
     * accessor gives a DisjointEntry. Otherwise the type gets an ArrayEntry, sorted by end time
     * when one exists.
     */
    private static EventTypeEntry createEntry(String identifier, String label, String[] fieldIDs, String relation,
        List<ValueField> valueFields) {
        StructContentType<IItem> contentType = new StructContentType<IItem>(identifier, label, relation);
        FieldConverter converter = EventLayoutBuilder.build(contentType, valueFields);
        IMemberAccessor<IQuantity, IItem> start = JfrAttributes.START_TIME.getAccessor(contentType);
        IMemberAccessor<IQuantity, IItem> end = JfrAttributes.END_TIME.getAccessor(contentType);

        if (start != null && start != end) {
            return new DisjointEntry(contentType, fieldIDs, converter, valueFields, start, end);
        } else {
            return new ArrayEntry(contentType, fieldIDs, converter, valueFields, end);
        }
    }

    /**
     * Nothing to do here, because events stay in memory until getEvents collects them.
     */
    @Override
    public void flush() {
    }

    /**
     * Yields every entry, including chained ones. After each map value, pending holds its next
     * link, so a chain is drained before the map iterator advances. The lock is held only while
     * the iterator is built.
     */
    public Iterator<EventTypeEntry> entryIterator() {
        synchronized (entries) {
            return new Iterator<EventTypeEntry>() {

                private EventTypeEntry pending;
                private final Iterator<EventTypeEntry> iterator = entries.values().iterator();

                @Override
                public boolean hasNext() {
                    return pending != null || iterator.hasNext();
                }

                public EventTypeEntry takeEntry() {
                    EventTypeEntry next = pending == null ? iterator.next() : pending;
                    pending = next.next;
                    return next;
                }

                @Override
                public final void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public EventTypeEntry next() {
                    return takeEntry();
                }
            };
        }
    }

    /**
     * The parser's own sink factory is ignored, so every event goes to this collector.
     */
    public IParserExtension parserExtension() {
        return new IParserExtension() {
            @Override
            public IEventSinkFactory getEventSinkFactory(IEventSinkFactory ignored) {
                return EventCollector.this;
            }
        };
    }

    public SampledEvent[] getEvents() throws CouldNotLoadRecordingException {
        Iterator<EventTypeEntry> it = entryIterator();
        List<SampledEvent> events = new ArrayList<>();
        List<List<ValueField>> valueFields = new ArrayList<>();
        while (it.hasNext()) {
            EventTypeEntry next = it.next();

            // Event type is placed first among each type's attributes.
            next.contentType.addExtraAttribute(0, JfrAttributes.EVENT_TYPE);

            List<IAttribute<?>> attributes = next.contentType.getAttributes();

            // For interval events, the missing one of END_TIME and DURATION is added. Example:
            // with END_TIME at index 2 and no DURATION, DURATION goes to index 2, ahead of
            // END_TIME. With DURATION at 2 and no END_TIME, END_TIME goes to index 3, just after
            // it.
            if (attributes.contains(JfrAttributes.START_TIME)) {
                int end = attributes.indexOf(JfrAttributes.END_TIME);
                int duration = attributes.indexOf(JfrAttributes.DURATION);

                if (end >= 0 && duration < 0) {
                    next.contentType.addExtraAttribute(end, JfrAttributes.DURATION);
                } else if (duration >= 0 && end < 0) {
                    next.contentType.addExtraAttribute(duration + 1, JfrAttributes.END_TIME);
                }
            }

            Collection<IItem[]> arrays = next.collectArrays();
            // Each disjoint array becomes its own SampledEvent. A type with no items still yields
            // one SampledEvent over an empty array, so every type that was seen appears in the
            // result.
            if (!arrays.isEmpty()) {
                for (IItem[] array : arrays) {
                    events.add(new SampledEvent(array, next.contentType, next.fieldNames, next.valueFields));
                    valueFields.add(next.valueFields);
                }
            } else {
                events.add(new SampledEvent(new IItem[0], next.contentType, next.fieldNames, next.valueFields));
                valueFields.add(next.valueFields);
            }
        }

        return events.toArray(new SampledEvent[] {});
    }

}
