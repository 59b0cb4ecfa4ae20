/*
 * Turns an allocation class selection into a filter bound to one snapshot's classes. A filter
 * whose first spec has a non-zero id is rebuilt from its text. Array names map to primitive array
 * entries or to classes whose array type name matches, and other names map to classes with that
 * exact name, across all class loaders. A name that matches nothing ends in an AssertionError.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.data.SnapshotData;
import com.zendeno.core.model.ArrayType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.core.util.classes.naming.ClassLookup;

import java.util.ArrayList;
import java.util.List;

public class AllocationSelectionHelper
{
	public static ClassFilter resolveSelection(SnapshotData context, ClassFilter filter)
	{
		// Filters with no specs, or whose first spec id is 0, are returned unchanged.
		if (!filter.hasSpecs() || !isArraySelection(filter))
		{
			return filter;
		}

		String className = filter.toString();
		// Class data is loaded before getClassDataSource is read below.
		context.ensureLoaded();

		List<ClassItem> classItems = new ArrayList<>(1);
		// Every "[]" becomes "[ ]". For example, "int[][]" turns into "int[ ][ ]" and its last
		// three characters are cut, leaving "int[ ]". No case matches that, so the loop then
		// compares the full "int[ ][ ]" with each array type name.
		className = className.replace("[]", "[ ]");
		if (className.endsWith("[ ]"))
		{
			addPrimitiveArray(className.substring(0, className.length() - 3), classItems);
			// This loop runs only when the element name matched no switch case. It then collects
			// every class whose array type name equals the normalized name.
			if (classItems.size() == 0)
			{
				for (ClassData classData : context.getClassDataSource().getClasses().getClassesByLoader())
				{
					if (!className.equals(classData.getArrayTypeName()))
					{
						continue;
					}
					classItems.add(new ClassItem(ArrayType.INSTANCE, classData.getClassId()));
				}
			}
		}
		else
		{
			for (ClassData classData : context.getClassDataSource().getClasses().getClassesByLoader())
			{
				if (!classData.getClassName().equals(className))
				{
					continue;
				}
				classItems.add(new ClassItem(ArrayType.INSTANCE, classData.getClassId()));
			}
		}
		if (classItems.size() == 0)
		{
			throw new AssertionError("Cannot find class " + className);
		}
		return new ClassFilter(classItems.toArray(new ClassItem[classItems.size()]),
				context.getClassDataSource().getClasses());
	}

	private static void addPrimitiveArray(String string, List<ClassItem> specs)
	{
		String string2 = string;
		switch (string2)
		{
			case "<class>":
			{
				specs.add(createArrayEntry(ArrayType.OBJECT_ARRAY));
				break;
			}
			case "boolean":
			{
				specs.add(createArrayEntry(ArrayType.BOOLEAN_ARRAY));
				break;
			}
			case "byte":
			{
				specs.add(createArrayEntry(ArrayType.BYTE_ARRAY));
				break;
			}
			case "char":
			{
				specs.add(createArrayEntry(ArrayType.CHAR_ARRAY));
				break;
			}
			case "short":
			{
				specs.add(createArrayEntry(ArrayType.SHORT_ARRAY));
				break;
			}
			case "int":
			{
				specs.add(createArrayEntry(ArrayType.INT_ARRAY));
				break;
			}
			case "long":
			{
				specs.add(createArrayEntry(ArrayType.LONG_ARRAY));
				break;
			}
			case "float":
			{
				specs.add(createArrayEntry(ArrayType.FLOAT_ARRAY));
				break;
			}
			case "double":
			{
				specs.add(createArrayEntry(ArrayType.DOUBLE_ARRAY));
			}
		}
	}

	private static ClassItem createArrayEntry(ArrayType entryType)
	{
		ClassItem result = new ClassItem(entryType, 0L);
		result.refreshName((ClassLookup) null);
		return result;
	}

	private static boolean isArraySelection(ClassFilter filter)
	{
		// Only the first spec is checked.
		return filter.getSpecs()[0].getId() != 0L;
	}
}
