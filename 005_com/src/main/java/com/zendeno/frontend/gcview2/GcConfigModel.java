/*
 * Builds a fixed list of GC configuration rows, one per attribute of each JFR configuration event
 * group, and serves all their values from one map keyed by event type and attribute identifier.
 * Each JvmAttributeProperty looks its value up in that map every time it is shown, so replacing
 * the map through setValues and firing a table change refreshes every row at once. Reset installs
 * an empty map, which blanks every value while the rows stay. Snapshots add nothing here; values
 * arrive only through setValues.
 */
package com.zendeno.frontend.gcview2;

import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openjdk.jmc.common.item.IAttribute;
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes;
import org.openjdk.jmc.flightrecorder.jdk.messages.internal.Messages;

public class GcConfigModel extends PropertyModel<JvmAttributeProperty> {

    /**
     * Empty until setValues supplies a map; any key missing from it leaves that row's value null.
     */
    private Map<String,Object> values = Collections.emptyMap();

    @Override
    protected List<JvmAttributeProperty> createProperties() {
        List<JvmAttributeProperty> result = new ArrayList<>();
        for (GcConfigGroup group : GcConfigGroup.values()) {
            for (ConfigAttribute ca : group.attributes) {
                result.add(new JvmAttributeProperty(this, Messages.getString(ca.key), group.title, group.eventType + "/" + ca.attribute.getIdentifier(), ca.attribute));
            }
        }
        return result;
    }

    @Override
    public void reset() {
        setValues(Collections.emptyMap());
    }

    public void setValues(Map<String,Object> map) {
        // The map is stored as given, not copied; fireTableDataChanged makes the table query each
        // row's value from it again.
        values = map;
        fireTableDataChanged();
    }

    public Map<String,Object> getValues() {
        return values;
    }

    @Override
    public void applySnapshot(GcSnapshot snapshot) {
    }

    /**
     * Each constant is one JFR configuration event: its type name, the category title shown above
     * its rows, and the attributes read from it together with their message keys.
     */
    private enum GcConfigGroup {
        GC_CONFIGURATION("jdk.GCConfiguration", ProbeMessages.getString("gc.configuration.title"),
                new ConfigAttribute(JdkAttributes.YOUNG_COLLECTOR, "ATTR_YOUNG_COLLECTOR"),
                new ConfigAttribute(JdkAttributes.OLD_COLLECTOR, "ATTR_OLD_COLLECTOR"),
                new ConfigAttribute(JdkAttributes.CONCURRENT_GC_THREADS, "ATTR_CONCURRENT_GC_THREADS"),
                new ConfigAttribute(JdkAttributes.PARALLEL_GC_THREADS, "ATTR_PARALLEL_GC_THREADS"),
                new ConfigAttribute(JdkAttributes.EXPLICIT_GC_CONCURRENT, "ATTR_EXPLICIT_GC_CONCURRENT"),
                new ConfigAttribute(JdkAttributes.EXPLICIT_GC_DISABLED, "ATTR_EXPLICIT_GC_DISABLED"),
                new ConfigAttribute(JdkAttributes.USE_DYNAMIC_GC_THREADS, "ATTR_USE_DYNAMIC_GC_THREADS"),
                new ConfigAttribute(JdkAttributes.GC_TIME_RATIO, "ATTR_GC_TIME_RATIO")
        ),
        GC_HEAP_CONFIGURATION("jdk.GCHeapConfiguration", ProbeMessages.getString("gc.heap.configuration.title"),
                new ConfigAttribute(JdkAttributes.INITIAL_SIZE, "ATTR_INITIAL_SIZE"),
                new ConfigAttribute(JdkAttributes.HEAP_MIN_SIZE, "ATTR_HEAP_MIN_SIZE"),
                new ConfigAttribute(JdkAttributes.HEAP_MAX_SIZE, "ATTR_HEAP_MAX_SIZE"),
                new ConfigAttribute(JdkAttributes.HEAP_USE_COMPRESSED_OOPS, "ATTR_HEAP_USE_COMPRESSED_OOPS"),
                new ConfigAttribute(JdkAttributes.HEAP_COMPRESSED_OOPS_MODE, "ATTR_HEAP_COMPRESSED_OOPS_MODE"),
                new ConfigAttribute(JdkAttributes.HEAP_ADDRESS_SIZE, "ATTR_HEAP_ADDRESS_SIZE"),
                new ConfigAttribute(JdkAttributes.HEAP_OBJECT_ALIGNMENT, "ATTR_HEAP_OBJECT_ALIGNMENT")
        ),
        YOUNG_GENERATION_CONFIGURATION("jdk.YoungGenerationConfiguration", ProbeMessages.getString("young.generation.configuration.title"),
                new ConfigAttribute(JdkAttributes.HEAP_MIN_SIZE, "ATTR_YOUNG_GENERATION_MIN_SIZE"),
                new ConfigAttribute(JdkAttributes.HEAP_MAX_SIZE, "ATTR_YOUNG_GENERATION_MAX_SIZE"),
                new ConfigAttribute(JdkAttributes.NEW_RATIO, "ATTR_NEW_RATIO")
        ),
        GC_SURVIVOR_CONFIGURATION("jdk.GCSurvivorConfiguration", ProbeMessages.getString("gc.survivor.configuration.title"),
                new ConfigAttribute(JdkAttributes.TENURING_THRESHOLD_INITIAL, "ATTR_TENURING_THRESHOLD_INITIAL"),
                new ConfigAttribute(JdkAttributes.TENURING_THRESHOLD_MAXIMUM, "ATTR_TENURING_THRESHOLD_MAXIMUM")
        ),
        TLAB_CONFIGURATION("jdk.GCTLABConfiguration", ProbeMessages.getString("tlab.configuration.title"),
                new ConfigAttribute(JdkAttributes.USES_TLABS, "ATTR_USES_TLABS"),
                new ConfigAttribute(JdkAttributes.TLAB_MIN_SIZE, "ATTR_TLAB_MIN_SIZE"),
                new ConfigAttribute(JdkAttributes.TLAB_REFILL_WASTE_LIMIT, "ATTR_TLAB_REFILL_WASTE_LIMIT")
        );

        private final String title;
        private final String eventType;
        private final ConfigAttribute[] attributes;

        GcConfigGroup(String eventType, String title, ConfigAttribute... attributes) {
            this.eventType = eventType;
            this.title = title;
            this.attributes = attributes;
        }
    }

    /**
     * Pairs an attribute, whose identifier forms the value key, with the message key that gives
     * the row's display name.
     */
    private static class ConfigAttribute {

        public final IAttribute<?> attribute;
        public final String key;

        public ConfigAttribute(IAttribute<?> attribute, String key) {
            this.attribute = attribute;
            this.key = key;
        }

    }

}
