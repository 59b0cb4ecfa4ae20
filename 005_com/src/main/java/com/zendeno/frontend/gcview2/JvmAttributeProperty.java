/*
 * Displays one JVM configuration value, looked up by attributeId in the owning GcConfigModel's map
 * on every read.
 */
package com.zendeno.frontend.gcview2;

import com.zendeno.display.units.SizeScale;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import org.openjdk.jmc.common.item.IAttribute;
import org.openjdk.jmc.common.unit.UnitLookup;

public class JvmAttributeProperty extends BaseProperty {

    private final GcConfigModel model;
    private final String attributeId;
    private final IAttribute<?> attribute;

    public JvmAttributeProperty(GcConfigModel model, String displayName, String category, String attributeId, IAttribute<?> attribute) {
        super(displayName, category);
        this.model = model;
        this.attributeId = attributeId;
        this.attribute = attribute;
    }

    @Override
    public Object getValue() {
        Object obj = fetchValue();
        if (obj == null) {
            return null;
        }
        // A memory-typed attribute must hold a Long, which is shown as a size with automatic
        // scaling. Null means the key is absent, and values of other types are returned unchanged.
        // getRawValue skips this formatting.
        if (attribute.getContentType() == UnitLookup.MEMORY) {
            return ValueFormatter.formatValue(((Long)obj).longValue(), StatisticsUnit.SIZE, SizeScale.AUTOMATIC);
        }

        return obj;
    }

    private Object fetchValue() {
        return model.getValues().get(attributeId);
    }

    @Override
    public Object getRawValue() {
        return fetchValue();
    }

}
