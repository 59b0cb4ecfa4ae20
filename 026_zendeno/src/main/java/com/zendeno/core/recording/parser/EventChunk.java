package com.zendeno.core.recording.parser;

import java.util.List;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IType;
import org.openjdk.jmc.flightrecorder.parser.ValueField;

/**
 * The events of one type (or one field layout of a type) as built by the sink registry, with the
 * type's category path and its fields.
 */
public class EventChunk {
    private final IItem[] events;
    private final IType<IItem> type;
    private final String[] categories;
    private final List<ValueField> fields;

    public EventChunk(IItem[] events, IType<IItem> type, String[] categories, List<ValueField> fields) {
        this.events = events;
        this.type = type;
        this.categories = categories;
        this.fields = fields;
    }

    public IItem[] getEvents() {
        return events;
    }

    public IType<IItem> getType() {
        return type;
    }

    public String[] getCategories() {
        return categories;
    }

    public List<ValueField> getFields() {
        return fields;
    }
}
