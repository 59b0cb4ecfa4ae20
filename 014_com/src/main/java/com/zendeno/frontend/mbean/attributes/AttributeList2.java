/*
 * Collects top-level attribute nodes: attach appends them in call order, and getEntries returns
 * the live list itself, which callers may extend.
 */
package com.zendeno.frontend.mbean.attributes;

import com.google.common.collect.Lists;
import com.zendeno.jmx.ChildHolder;

import java.util.ArrayList;

public class AttributeList2 implements ChildHolder<AttributeNode>
{
	private ArrayList<AttributeNode> entries = Lists.newArrayList();

	/**
	 * Get the entries.
	 * @return the entries
	 */
	public ArrayList<AttributeNode> getEntries() {
		return entries;
	}

	@Override
	public void attach(AttributeNode node) {
		entries.add(node);
	}
}
