package com.zendeno.core.model;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.util.ranges.counter.SampleCounter;
import com.zendeno.core.util.ranges.counter.SampleCounterImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Represents a group of {@link ClassData} objects.
 */
public class ItemGroup extends ClassData {
	/**
	 * Convenience method for grouping lists.
	 *
	 * @see #groupItems(Collection, AggregationLevel, ClassDescProvider, ItemGroup.TableModelFactory)
	 */
	public static List<? extends ClassData> groupItems(List<? extends ClassData> items, AggregationLevel level,
													   ClassDescProvider snapshot, TableModelFactory tableModelFactory) {
		// The cast holds because the other overload returns either an ArrayList or the given list
		// itself.
		return (List<? extends ClassData>) groupItems((Collection<? extends ClassData>) items, level, snapshot, tableModelFactory);
	}

	/**
	 * Group items according to a certain criterion.
	 *
	 * @param items             the items to group
	 * @param level             {@link AggregationLevel#JEE_SPRING} retains only items whose class kind is not
	 *                          {@link NodeKind#NONE}, {@link AggregationLevel#PACKAGE} groups items using their package.
	 * @param snapshot          the lookup for resolving class descriptors
	 * @param tableModelFactory factory for creating a table model for each package, may be null
	 * @return the grouped items. If no criterion is given, the input is returned unchanged.
	 */
	public static Collection<? extends ClassData> groupItems(Collection<? extends ClassData> items, AggregationLevel level,
															 ClassDescProvider snapshot, TableModelFactory tableModelFactory) {
		if (level == AggregationLevel.JEE_SPRING) {
			ArrayList<ClassData> result = new ArrayList<ClassData>();
			for (ClassData item : items) {
				NodeKind traceMode = item.getClassKind(snapshot);
				// Keeps only items whose kind is neither null nor NONE.
				if (traceMode != null && traceMode != NodeKind.NONE) {
					result.add(item);
				}
			}
			return result;
		} else if (level == AggregationLevel.PACKAGE) {
			ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
			HashMap<String, ItemGroup> packageGroupMap = new HashMap<String, ItemGroup>();
			for (ClassData item : items) {
				String packageName;
				if (item.getType() == HeapObjectType.CLASS) {
					// Class objects are always grouped under java.lang, without asking the lookup.
					packageName = "java.lang";
				} else {
					packageName = item.getPackageName(snapshot);
				}
				// Items without a package name are left out of all groups.
				if (packageName != null) {
					ItemGroup group = packageGroupMap.get(packageName);
					if (group == null) {
						// The map finds groups by name, and the list keeps groups in the order
						// their packages first appear.
						group = new PackageGroup(packageName);
						packageGroupMap.put(packageName, group);
						groups.add(group);
					}
					// Sums the item's count and shallow size into the group and records the item.
					group.addStats(item);
				}
			}
			if (tableModelFactory != null) {
				// Table models are created only after every item has been added, so each model
				// sees its group's full list.
				assignTableModels(groups, tableModelFactory);
			}
			return groups;
		} else {
			return items;
		}
	}

	private static void assignTableModels(ArrayList<ItemGroup> groups, TableModelFactory tableModelFactory) {
		for (ItemGroup group : groups) {
			group.tableModel = tableModelFactory.createTableModel(group.items);
		}
	}

	private String groupName;
	private List<ClassData> items = new ArrayList<ClassData>();
	private TableModel tableModel;

	/**
	 * Creates a group with a name.
	 */
	public ItemGroup(String name) {
		this.groupName = name;
	}

	@Override
	public String getName(ClassDescLookup snapshot) {
		// The group name is fixed and the lookup is ignored.
		return groupName;
	}

	@Override
	public void resolveName(ClassDescLookup snapshot) {
		// fixed name
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ItemGroup) {
			// Groups are equal by name alone, which matches hashCode.
			return ((ItemGroup) obj).groupName.equals(groupName);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return groupName.hashCode();
	}

	/**
	 * @return all {@link ClassData} items in this group
	 */
	public List<ClassData> getItems() {
		return items;
	}

	/**
	 * Returns the table model for the data in this group.<br/>
	 * The table model is created by the {@link ItemGroup.TableModelFactory} that was passed to
	 * {@link #groupItems(Collection, AggregationLevel, ClassDescProvider, ItemGroup.TableModelFactory)} or
	 * {@link #groupItems(java.util.List, AggregationLevel, ClassDescProvider, ItemGroup.TableModelFactory)}
	 */
	public TableModel getTableModel() {
		return tableModel;
	}

	@Override
	public void addStats(ClassData other) {
		super.addStats(other);
		items.add(other);
	}

	@Override
	public boolean isObjectLike(ClassDescLookup snapshot) {
		for (ClassData item : items) {
			if (item.isObjectLike(snapshot)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public HeapObjectType getType() {
		if (items.size() > 0) {
			// A group reports the type of its first item. An empty group reports INSTANCE.
			return items.get(0).getType();
		}
		return HeapObjectType.INSTANCE;
	}

	@Override
	protected String getPackageName(ClassDescProvider snapshot) {
		if (items.size() > 0) {
			return items.get(0).getPackageName(snapshot);
		}
		// An empty group has the empty string as its package name.
		return "";
	}

	@Override
	public NodeKind getClassKind(ClassDescProvider snapshot) {
		// Returns the first kind other than NONE, in the order items were added.
		for (ClassData item : items) {
			NodeKind curMode = item.getClassKind(snapshot);
			if (curMode != NodeKind.NONE) {
				return curMode;
			}
		}
		return NodeKind.NONE;
	}

	/**
	 * Interface for appending a {@link javax.swing.table.TableModel} to a package group
	 */
	public interface TableModelFactory {
		/**
		 * Create a table model for a package group.
		 * @param items the items of the package group
		 */
		TableModel createTableModel(List<ClassData> items);
	}

	/**
	 * Group of {@link ClassData} objects with a common package name.
	 */
	public static class PackageGroup extends ItemGroup {
		public PackageGroup(String packageName) {
			super(packageName);
		}
	}

	@Override
	public SampleCounter getStats() {
		// Combines the stats of all items into one new counter.
		SampleCounter stats = new SampleCounterImpl();
		for (ClassData item : items) {
			stats.add(item.getStats());
		}
		return stats;
	}

	@Override
	public Collection<HeapObjectType> getTypes() {
		// Types may repeat, since each item adds its own.
		List<HeapObjectType> types = new ArrayList<HeapObjectType>();
		for (ClassData item : items) {
			types.addAll(item.getTypes());
		}
		return types;
	}

}
