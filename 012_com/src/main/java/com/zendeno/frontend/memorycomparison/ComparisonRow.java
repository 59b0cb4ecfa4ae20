/*
 * Row of the classes comparison table: an entry name, the key of the snapshot it was created for,
 * and value pairs of instance counts and sizes for the first and second snapshot, all set once at
 * construction.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.comparison.view.model.ValuePair;
import com.zendeno.frontend.table.PanelInfo;

public class ComparisonRow implements PanelInfo {

	public ComparisonRow(String name, SessionConfig2 classKey, ValuePair instanceCounts, ValuePair sizes) {
		this.name = name;
		this.classKey = classKey;
		this.instanceCounts = instanceCounts;
		this.sizes = sizes;
	}
	
	public String getName() {
		return name;
	}
	
	public ValuePair getInstanceCounts() {
		return instanceCounts;
	}
	
	public ValuePair getSizes() {
		return sizes;
	}
	
	public SessionConfig2 getItemType() {
        return classKey;
    }

	public String getName3() {
	    return name;
	}

	/**
	 * A row has no description or path; both getters return null.
	 */
	public String getDescription2() {
        return null;
    }

	public String getPath2() {
        return null;
    }
	
	private String name;
	private SessionConfig2 classKey;
	private ValuePair instanceCounts, sizes;
}
