/*
 * Object-level ItemGroup that carries a recursive flag, which BiggestObjectsFinder.getSummary
 * reads to decide whether members are regrouped by class or split by size.
 */
package com.zendeno.core.io.tree;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.model.HeapItem;

public class RecursiveGroup extends ItemGroup{
	private final boolean recursive;

	public RecursiveGroup(HeapAnalysis information, HeapItem referenceItem, boolean recursive) {
		super(information, referenceItem);
		this.recursive = recursive;
	}

	public boolean isRecursive() {
		return recursive;
	}

	@Override
	public boolean isObjectLevel() {
		return true;
	}

	@Override
	public boolean isClassLevel() {
		return false;
	}
}
