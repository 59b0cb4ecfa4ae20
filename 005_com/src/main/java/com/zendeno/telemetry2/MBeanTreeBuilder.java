/*
 * Turns MBean attribute values, or an operation's return value, into a tree of nodes made by a
 * caller-supplied TreeNodeFactory. Each entry point creates a root and adds either one top-level
 * node per attribute or a single "Return value" node. It then recurses through addValue, which
 * expands Object[] data by its open type: array elements become children named [0], [1] and so on,
 * composite items become children named by item key, and keyed tabular rows become children named
 * by their key. A TypedValue wrapper, when present, replaces the open type taken from the
 * descriptor.
 */
package com.zendeno.telemetry2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.management.Descriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

import com.zendeno.agent.mbean.OpenTypeHelper;
import com.zendeno.agent.mbean.TypedValue;

public class MBeanTreeBuilder <T extends TreeNode<T>, R extends TreeNode<T>>{
    /**
     * The factory is shared by every step of one build; the builder is created per call and holds
     * no other state.
     */
    private TreeNodeFactory<T, R> source;

    /**
     * values is read by index in parallel with info's attribute array, so it must hold at least
     * one entry per attribute.
     */
    public static <T extends TreeNode<T>, R extends TreeNode<T>> R buildFromInfo(MBeanInfo info, List<Object> values, TreeNodeFactory<T, R> source) {
        return new MBeanTreeBuilder<>(source).addAttributes(info, values);
    }

    public static <T extends TreeNode<T>, R extends TreeNode<T>> R buildFromDescriptor(Descriptor descriptor,
                                                                                Object value,
                                                                                TreeNodeFactory<T, R> source) {
        return new MBeanTreeBuilder<>(source).addReturnValue(descriptor, value);
    }

    private MBeanTreeBuilder(TreeNodeFactory<T, R> source) {
        this.source = source;
    }

    private R addReturnValue(Descriptor descriptor, Object value) {
        R root = source.createRoot();
        // The descriptor type is only a default; a TypedValue carries its own type and inner
        // value, and those take precedence.
        OpenType openType = getOpenType(descriptor);
        if (value instanceof TypedValue) {
            TypedValue typedValue = (TypedValue) value;
            openType = typedValue.getType();
            value = typedValue.getValue();
        }
        T node = source.createNode("Return value", value, openType);
        root.addChild(node);

        addValue(value, openType, node);
        return root;
    }

    private R addAttributes(MBeanInfo info, List<Object> values) {
        R root = source.createRoot();
        List<AttributeValue> pairs = pairAttributes(info, values);
        for (AttributeValue pair : pairs) {
            MBeanAttributeInfo attributeInfo = pair.getAttribute();
            Object value = pair.getValue();
            OpenType openType = getOpenType(attributeInfo.getDescriptor());
            if (value instanceof TypedValue) {
                TypedValue typedValue = (TypedValue) value;
                openType = typedValue.getType();
                value = typedValue.getValue();
            }
            else {
                // With neither a wrapper nor a descriptor type, the open type is derived from the
                // attribute's declared type name as a last resort.
                if (openType == null) {
                    openType = OpenTypes.fromTypeName(attributeInfo.getType());
                }
            }

            T node = source.createAttributeNode(attributeInfo, value, openType);
            root.addChild(node);

            addValue(value, openType, node);
        }

        return root;
    }

    private List<MBeanTreeBuilder.AttributeValue> pairAttributes(MBeanInfo mBeanInfo, List<Object> values) {
        MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
        List<MBeanTreeBuilder.AttributeValue> attributeValues = new ArrayList<>(attributes.length);

        for (int i = 0; i < attributes.length; i++) {
            MBeanAttributeInfo attribute = attributes[i];
            Object value = values.get(i);
            attributeValues.add(new MBeanTreeBuilder.AttributeValue(attribute, value));
        }

        // Sorting by attribute name fixes the order of top-level nodes no matter how the MBeanInfo
        // lists them.
        Collections.sort(attributeValues);

        return attributeValues;
    }

    /**
     * Reads an open type only from a descriptor whose single field is named "openType". A null
     * descriptor, or one with any other or additional fields, gives null.
     */
    protected OpenType getOpenType(Descriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        else {
            String[] fieldNames = descriptor.getFieldNames();
            if (fieldNames != null && fieldNames.length == 1 && fieldNames[0].equals("openType")) {
                OpenType openType = (OpenType) descriptor.getFieldValue(fieldNames[0]);
                return openType;
            }
            else {
                return null;
            }
        }
    }

    protected void addValue(Object value, OpenType type, T parent) {
        // Values that are not Object[] get no children; they were already handed to the factory
        // when their own node was created.
        if (value instanceof Object[]) {
            Object[] data = (Object[]) value;

            if (type instanceof ArrayType) {
                ArrayType arrayType = (ArrayType) type;
                addArrayElements(data, arrayType.getElementOpenType(), parent);
            }
            else if (type instanceof CompositeType) {
                addCompositeFields(data, (CompositeType) type, parent);
            }
            else if (type instanceof TabularType) {
                TabularType t = (TabularType) type;
                CompositeType rowType = t.getRowType();

                // Keyed tabular data is shown as rows named by their key; any other tabular data
                // is shown like an array whose elements have the row type.
                if (OpenTypeHelper.isKeyedTabular(t)) {
                    List<String> keys = new ArrayList(rowType.keySet());
                    addTabularRows(data, rowType, keys, t.getIndexNames(), parent);
                }
                else {
                    addArrayElements(data, rowType, parent);
                }
            }
            else {
                // With no recognized open type, each child gets a null type, so nested Object[]
                // values are expanded the same untyped way.
                addArrayElements(data, null, parent);
            }
        }
    }

    /**
     * Unwraps a TypedValue, creates one child under parent and recurses, so nesting depth follows
     * the value's own structure.
     */
    private void addNamedValue(String name, Object value, OpenType type, T parent) {
        if (value instanceof TypedValue) {
            TypedValue typedValue = (TypedValue) value;
            type = typedValue.getType();
            value = typedValue.getValue();
        }
        T node = source.createNode(name, value, type);
        parent.addChild(node);
        addValue(value, type, node);
    }

    private void addArrayElements(Object[] data, OpenType elementType, T parent) {
        for (int i = 0; i < data.length; i++) {
            Object value = data[i];
            String name = "[" + i + "]";
            addNamedValue(name, value, elementType, parent);
        }
    }

    private void addCompositeFields(Object[] data, CompositeType type, T parent) {
        int i = 0;
        // Item keys are matched to data by position in keySet order. The loop stops at whichever
        // runs out first, so surplus keys or surplus values are dropped.
        for (Iterator iterator = type.keySet().iterator(); iterator.hasNext(); i++) {
            if (i > data.length - 1) break;
            String key = (String) iterator.next();
            Object value = data[i];
            addNamedValue(key, value, type.getType(key), parent);
        }
    }

    private void addTabularRows(Object[] data,
                                final CompositeType rowType, List<String> keys,
                                List<String> indexNames, T parent) {

        // Assumes two-column rows: the index column's position among the row keys gives keyIndex,
        // and the other of positions 0 and 1 holds the value. For keys [key, value] with index
        // name key, keyIndex is 0 and valueIndex is 1.
        int keyIndex = keys.indexOf(indexNames.get(0));
        int valueIndex = 1 - keyIndex;
        OpenType valueType = rowType.getType(keys.get(valueIndex));

        List<KeyedValue> keyedData = new ArrayList<>();

        for (Object obj : data) {
            // Rows may arrive wrapped in a TypedValue; anything that is not an Object[] after
            // unwrapping is skipped.
            Object row = obj instanceof TypedValue ? ((TypedValue) obj).getValue() : obj;

            if (!(row instanceof Object[])) {
                continue;
            }

            Object[] rowComponents = (Object[]) row;
            if (rowComponents.length >= keyIndex - 1 && rowComponents.length >= valueIndex - 1) {
                String key = rowComponents[keyIndex].toString();
                Object value = rowComponents[valueIndex];

                keyedData.add(new KeyedValue(key, value));
            }
        }

        // Rows are ordered by key string, so children appear alphabetically rather than in data
        // order, and every row uses the value column's type.
        keyedData.sort(Comparator.comparing((keyedData1) -> {
            return keyedData1.key;
        }));

        for (KeyedValue keyedRow : keyedData) {
            String key = keyedRow.key;
            Object value = keyedRow.value;
            addNamedValue(key, value, valueType, parent);
        }
    }

    /**
     * Holds one row's key and value while sorting; equals and hashCode consider only the key.
     */
    private static class KeyedValue {
        private final String key;
        private final Object value;

        public KeyedValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o != null && getClass() == o.getClass()) {
                MBeanTreeBuilder.KeyedValue that = (MBeanTreeBuilder.KeyedValue) o;
                return Objects.equals(this.key, that.key);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.key != null ? this.key.hashCode() : 0;
        }
    }

    /**
     * Pairs an attribute with its fetched value. Ordering is by attribute name, with a null name
     * treated as an empty string so that it sorts first.
     */
    public static class AttributeValue implements Comparable<MBeanTreeBuilder.AttributeValue> {
        private MBeanAttributeInfo attribute;
        private Object value;

        public AttributeValue(MBeanAttributeInfo attribute, Object value) {
            this.attribute = attribute;
            this.value = value;
        }

        @Override
        public int compareTo(MBeanTreeBuilder.AttributeValue o) {
            return this.getName().compareTo(o.getName());
        }

        public MBeanAttributeInfo getAttribute() {
            return this.attribute;
        }

        public Object getValue() {
            return this.value;
        }

        private String getName() {
            return Objects.requireNonNullElse(this.attribute.getName(), "");
        }
    }
}
