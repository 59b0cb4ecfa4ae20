/*
 * Stack frame with a time span and a depth. Its display name, XML attributes and defining class
 * all come from the ReferenceType that getStyleSource returns. The default methods pass this frame
 * and the lookups to that source, so implementations only supply the source, the times and the
 * depth.
 */
package com.zendeno.core.model.frame;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.ElementName;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.data.DescLookup;
import com.zendeno.core.profile.ThreadSource;

import java.util.Map;

public interface StackFrame {

	ReferenceType getStyleSource();

	long getStartTime();

	long getEndTime();

	int getDepth();

	default ElementName getNameWithStyle(ClassLookup nameLookup, DescLookup descLookup,
			ThreadSource threadLookup) {
		return getStyleSource().describeReference(this, nameLookup, descLookup, threadLookup);
	}

	default void addXMLAttributes(Map<String, String> map, ClassLookup nameLookup,
			DescLookup descLookup, ThreadSource threadLookup) {
		// The map is filled in place rather than returned.
		getStyleSource().fillMapFromGraph(map, this, nameLookup, descLookup, threadLookup);
	}

	default ClassRecord getDefiningClassDesc(ClassLookup classLookup) {
		return getStyleSource().resolveHolder(this, classLookup);
	}
}
