/*
 * Turns JMX attribute values, or a single operation result, into a tree of nodes produced by a
 * ValueNodeFactory. Each top-level value gets an open type from a TypedValue wrapper, from the
 * descriptor's sole openType field or, for attributes, from the declared type name. addValue then
 * recurses into Object[] values, expanding array items, composite fields or tabular rows according
 * to that open type. Each builder is created inside a static entry point and holds only the
 * factory.
 */
package com.zendeno.mbean.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.management.Descriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

import com.zendeno.agent.mbean.TabularTypes;
import com.zendeno.agent.mbean.TypedValue;

/**
 * Builds a tree hierarchy in response to {@link javax.management.Descriptor Descriptor} values.
 */
public class MBeanTreeBuilder<T extends ChildContainer<T>, R extends ChildContainer<T>> {
	/**
	 * Builds a tree of the given attributes.
	 */
	public static <T extends ChildContainer<T>, R extends ChildContainer<T>> R fromAttributes(MBeanInfo beanInfo, java.util.List<Object> values,
	ValueNodeFactory<T, R> factory) {
		// values is read in parallel with beanInfo.getAttributes(): values.get(i) belongs to
		// attribute i, so the list needs at least as many entries as there are attributes.
		MBeanTreeBuilder<T, R> builder = new MBeanTreeBuilder<>(factory);
		return builder.buildAttributes(beanInfo, values);
	}

	public static <T extends ChildContainer<T>, R extends ChildContainer<T>> R fromDescriptor(Descriptor descriptor, Object value,
	ValueNodeFactory<T, R> factory) {
		MBeanTreeBuilder<T, R> builder = new MBeanTreeBuilder<>(factory);
		return builder.buildDescriptorValue(descriptor, value);
	}

	private ValueNodeFactory<T, R> factory;

	private MBeanTreeBuilder(ValueNodeFactory<T, R> factory) {
		this.factory = factory;
	}

	private R buildDescriptorValue(Descriptor descriptor, Object value) {
		R root = this.factory.createNode();

		OpenType openType = openTypeOf(descriptor);

		if (value instanceof TypedValue) {
			TypedValue tv = (TypedValue) value;
			openType = tv.getOpenType();
			value = tv.getValue();
		}

		// The root gets exactly one child, labelled Return value, and the value's structure is
		// expanded beneath that child.
		T child = this.factory.createNamedNode("Return value", value, openType);
		root.addChild(child);
		addValue(value, openType, child);
		return root;
	}

	private R buildAttributes(MBeanInfo mBeanInfo, java.util.List<Object> values) {
		R root = this.factory.createNode();

		List<AttributeEntry> attributes = sortedAttributes(mBeanInfo, values);

		for (AttributeEntry entry : attributes) {
			MBeanAttributeInfo attInfo = entry.getInfo();
			Object value = entry.getValue();

			OpenType openType = openTypeOf(attInfo.getDescriptor());
			if (value instanceof TypedValue) {
				TypedValue tv = (TypedValue) value;
				openType = tv.getOpenType();
				value = tv.getValue();
			} else if (openType == null) {
				openType = OpenTypes.fromTypeName(attInfo.getType());
			}

			T child = this.factory.createAttributeNode(attInfo, value, openType);
			root.addChild(child);
			addValue(value, openType, child);
		}
		return root;
	}

	/**
	 * Pairs an attribute's metadata with its value so both stay together during sorting. Ordering
	 * is by attribute name, and a null name is treated as the empty string, so it sorts first.
	 */
	public static class AttributeEntry implements Comparable {
		private MBeanAttributeInfo info;
		private Object value;

		public AttributeEntry(MBeanAttributeInfo info, Object value) {
			this.info = info;
			this.value = value;
		}

		public int compareByName(AttributeEntry other) {
			return getName().compareTo(other.getName());
		}

		public MBeanAttributeInfo getInfo() {
			return this.info;
		}

		public Object getValue() {
			return this.value;
		}

		private String getName() {
			return Objects.requireNonNullElse(this.info.getName(), "");
		}

		@Override
		public int compareTo(Object o) {
			return compareByName((AttributeEntry) o);
		}
	}

	private List<AttributeEntry> sortedAttributes(MBeanInfo mBeanInfo, java.util.List<Object> values) {
		MBeanAttributeInfo[] attrInfos = mBeanInfo.getAttributes();
		List<AttributeEntry> retval = new ArrayList<>(attrInfos.length);
		for (int i = 0; i < attrInfos.length; ++i)
			retval.add(new AttributeEntry(attrInfos[i], values.get(i)));
		// A null comparator makes the sort use AttributeEntry.compareTo, so attributes appear
		// alphabetically by name rather than in MBeanInfo order. Each value stays paired with its
		// own attribute because the pairs were built before sorting.
		retval.sort(null);
		return retval;
	}

	protected OpenType openTypeOf(Descriptor descriptor) {
		if (descriptor == null)
			return null;
		String[] names = descriptor.getFieldNames();
		// Only a descriptor whose single field is openType is recognized. A descriptor with
		// several fields, or with one differently named field, yields null.
		if (names != null && names.length == 1 && names[0].equals("openType"))
			return (OpenType) descriptor.getFieldValue(names[0]);
		return null;
	}

	protected void addValue(Object value, OpenType openType, T parent) {
		// Non-array values are leaves, so nothing is added below parent. For arrays, an ArrayType
		// expands the elements with the element type, a CompositeType maps array positions to its
		// item names, and a TabularType expands the rows.
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			if (openType instanceof ArrayType) {
				ArrayType arrayType = (ArrayType) openType;
				addArrayItems(array, arrayType.getElementOpenType(), parent);
			} else if (openType instanceof CompositeType) {
				CompositeType compositeType = (CompositeType) openType;
				addCompositeItems(array, compositeType, parent);
			} else if (openType instanceof TabularType) {
				TabularType tabularType = (TabularType) openType;
				CompositeType rowType = tabularType.getRowType();

				// map style?
				if (TabularTypes.isMapType(tabularType)) {
					List<String> itemNames = new ArrayList<>(rowType.keySet());
					addTabularRows(array, rowType, itemNames, tabularType.getIndexNames(), parent);
				} else
					addArrayItems(array, rowType, parent);
			} else {
				// invalid combination of value and Open Type, assume array
				addArrayItems(array, null, parent);
			}
		}
	}

	/**
	 * Used for every nested node. A TypedValue element replaces the inherited type, so a
	 * per-element type takes precedence over the container's declared element type.
	 */
	private void addNamedValue(String name, Object value, OpenType openType, T parent) {
		if (value instanceof TypedValue) {
			TypedValue tv = (TypedValue) value;
			openType = tv.getOpenType();
			value = tv.getValue();
		}

		T node = this.factory.createNamedNode(name, value, openType);
		parent.addChild(node);
		addValue(value, openType, node);
	}

	private void addArrayItems(Object[] value, OpenType elementOpenType, T parent) {
		for (int i = 0; i < value.length; ++i)
			addNamedValue("[" + i + "]", value[i], elementOpenType, parent);
	}

	private void addCompositeItems(Object[] value, CompositeType type, T parent) {
		int i = 0;
		for (String key : type.keySet()) {
			// Values pair with the composite's item names in keySet iteration order. Names beyond
			// the array length are skipped: for example, three names and two values produce only
			// the first two children.
			if (i > value.length - 1)
				break;
			addNamedValue(key, value[i], type.getType(key), parent);
			i += 1;
		}
	}

	private static class SortEntry {
		private final String key;
		private final Object value;

		public SortEntry(String key, Object value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			SortEntry sortEntry = (SortEntry) o;
			if (!Objects.equals(this.key, sortEntry.key))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			return this.key != null ? this.key.hashCode() : 0;
		}
	}

	private void addTabularRows(Object[] value, CompositeType rowType, List<String> itemNames, java.util.List<String> indexNames,
	T parent) {
		// The row is taken to hold exactly two items: if the index item is at position 0, the
		// value is at position 1, and vice versa. The value's open type is then looked up by that
		// item's name.
		int indexPos = itemNames.indexOf(indexNames.get(0));
		int valuePos = 1 - indexPos;
		OpenType elementType = rowType.getType(itemNames.get(valuePos));

		// sort by index value, not by order of array
		java.util.List<SortEntry> pairs = new ArrayList<SortEntry>();
		for (Object elem : value) {
			if (elem instanceof TypedValue) {
				elem = ((TypedValue) elem).getValue();
			}
			if (elem instanceof Object[]) {
				Object[] entry = (Object[]) elem;
				if (entry.length >= indexPos - 1 && entry.length >= valuePos - 1) {
					// The key is the index item's toString, so numeric keys sort as text; for
					// example, 10 sorts before 9.
					pairs.add(new SortEntry(entry[indexPos].toString(), entry[valuePos]));
				}
			}
		}
		pairs.sort(Comparator.comparing(o -> o.key));

		for (SortEntry pair : pairs) {
			addNamedValue(pair.key, pair.value, elementType, parent);
		}
	}
}
