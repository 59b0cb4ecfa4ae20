/*
 * Exposes one read-only value from a GcConfigModel's value map as a table row, looking it up by
 * key on every read so it follows whatever map the model holds at that moment. For memory-typed
 * attributes the displayed value is a formatted size, while getRawValue returns the unformatted
 * entry that the CSV export reads.
 */
package com.zendeno.frontend.gc.view.property;

import com.zendeno.config.option.SizeScale;
import com.zendeno.frontend.stacktrace.DurationFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import org.openjdk.jmc.common.item.IAttribute;
import org.openjdk.jmc.common.unit.UnitLookup;

public class AttributeProperty extends BaseProperty {

    private final GcConfigModel source;
    private final String key;
    private final IAttribute<?> attribute;

    public AttributeProperty(GcConfigModel source, String name, String category, String key, IAttribute<?> attribute) {
        super(name, category);
        this.source = source;
        this.key = key;
        this.attribute = attribute;
    }

    @Override
    public Object getValue() {
        Object value = fetchValue();
        // A missing key gives null for both the display value and the raw value, and the table
        // shows an empty cell.
        if (value == null) {
            return null;
        }

        // A memory attribute's entry must be a Long here or the cast throws ClassCastException;
        // every other content type is returned exactly as stored.
        if (attribute.getContentType() == UnitLookup.MEMORY) {
            return DurationFormatter.format((Long) value, StatisticsUnit.SIZE, SizeScale.AUTOMATIC);
        }
        else {
            return value;
        }
    }

    private Object fetchValue() {
        return source.getValues().get(key);
    }

    @Override
    public Object getRawValue() {
        return fetchValue();
    }
}
