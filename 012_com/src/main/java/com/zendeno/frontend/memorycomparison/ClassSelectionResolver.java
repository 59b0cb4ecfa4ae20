/*
 * Rebuilds a class filter for one snapshot session by matching the filter's text against the
 * session's class names and replacing it with a heap item for each matching class id; any other
 * filter is returned as it is.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.snapshot.SnapshotSession;

import java.util.ArrayList;
import java.util.List;

public class ClassSelectionResolver {
	
	// maps a class selection by name to the class ids of the given snapshot
	public static ClassFilter resolveClassSelection(SnapshotSession session, ClassFilter filter) {
		// Resolution runs only for a filter that has classes and whose first class id is not zero;
		// a null id counts as non-zero.
		if (filter.hasClasses() && hasNonZeroClassId(filter)) {
            String className = filter.toString();
            session.requestDetails();
            List<HeapItem> classIdList = new ArrayList<HeapItem>(1);
            // Each class whose name equals the text exactly adds its own item, so two classes with
            // the same name give two items.
            for (ClassInfo ci : session.getClassInfos().getClassMap().values()) {
            	if (ci.getName().equals(className))
            		classIdList.add(new HeapItem(HeapItemType.INSTANCE_OF_CLASS, ci.getId()));
            }
            // No matching name raises an AssertionError instead of yielding an empty filter.
            if (classIdList.size() == 0)
            	throw new AssertionError("Cannot find class " + className);
            return new ClassFilter(classIdList.toArray(new HeapItem[classIdList.size()]), 
                    session.getClassInfos().getClassMap()); 
        }
		return filter;
	}
	
	private static boolean hasNonZeroClassId(ClassFilter filter) {
	    Long classId = filter.getClasses()[0].getClassId();
	    return classId == null || classId.longValue() != 0;
    }

}
