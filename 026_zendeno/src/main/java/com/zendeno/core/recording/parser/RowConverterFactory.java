package com.zendeno.core.recording.parser;

import java.util.List;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.unit.ContentType;
import org.openjdk.jmc.common.unit.StructContentType;
import org.openjdk.jmc.flightrecorder.parser.ValueField;

/**
 * Declares the fields of an event type on its content type, each read from its column of the row
 * items, and gives the converter that builds those items.
 */
public final class RowConverterFactory {
    private RowConverterFactory() {
    }

    public static RowConverter create(StructContentType<IItem> contentType, List<ValueField> fields) {
        for (int i = 0; i < fields.size(); i++) {
            addField(contentType, fields.get(i), i);
        }
        return new RowConverter(contentType, fields.size());
    }

    @SuppressWarnings("unchecked")
    private static <M> void addField(StructContentType<IItem> contentType, ValueField field, final int column) {
        IMemberAccessor<M, IItem> accessor = new IMemberAccessor<M, IItem>() {
            public M getMember(IItem item) {
                return (M) ((RowConverter.RowItem) item).values[column];
            }
        };
        contentType.addField(field.getIdentifier(), (ContentType<M>) field.getContentType(), field.getName(),
                field.getDescription(), accessor);
    }
}
