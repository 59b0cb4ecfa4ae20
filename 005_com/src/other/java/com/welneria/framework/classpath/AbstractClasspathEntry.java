/*
 * Shared base that turns a subclass's listClasses iterator into filtered searches and iteration,
 * and offers sorted insertion of nodes into a class tree. Listener registration and close do
 * nothing here.
 */
package com.welneria.framework.classpath;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public abstract class AbstractClasspathEntry implements ClasspathEntry
{
	public static final String CLASS_SUFFIX = ".class";

	public abstract String getModuleName();

	@Override
	public ClassEntry[] findClasses(ClassFilter filter, CancelCheck cancelCheck)
	{
		List<ClassEntry> classNames = new LinkedList<>();
		// Cancellation is checked after each entry is fetched. An IOException from the filter also
		// stops the scan and returns the matches gathered so far.
		for (Iterator<ClassEntry> iter = listClasses(filter.isClassesOnly()); iter.hasNext();)
		{
			ClassEntry cn = iter.next();
			if (cancelCheck != null && cancelCheck.isCancelled())
				break;

			try
			{
				if (filter.matches(cn))
					classNames.add(cn);
			}
			catch (IOException ex)
			{
				break;
			}
		}

		return classNames.toArray(new ClassEntry[0]);
	}

	public abstract Iterator<ClassEntry> listClasses(boolean classesOnly);

	@Override
	public final Iterator<ClassEntry> iterator()
	{
		return listClasses(true);
	}

	@Override
	public void addListener(ClasspathChangeListener listener)
	{
	}

	@Override
	public void removeListener(ClasspathChangeListener listener)
	{
	}

	/**
	 * Keeps children ordered with nodes that have children first and leaves after, each group
	 * sorted by name; whether an existing node counts as a package is judged by its child count.
	 * Example: with children [java (has kids), A], inserting package org passes java, meets leaf A
	 * and lands at index 1. An equal name returns the existing node, so no duplicate is added.
	 */
	protected ClassTreeNode findOrInsertChild(String name, ClassTreeNode parent, boolean isPackage, DefaultTreeModel treeModel, boolean rebuild)
	{
		int len = parent.getChildCount();
		ClassTreeNode rc = new ClassTreeNode(name, isPackage);
		for (int i = 0; i < len; i++)
		{
			ClassTreeNode ctn = (ClassTreeNode)parent.getChildAt(i);
			String key = ctn.toString();

			if (ctn.getChildCount() > 0 && !isPackage)
			{
				continue;
			}
			else if (ctn.getChildCount() == 0 && isPackage)
			{
				insertNode(rc, parent, i, treeModel, rebuild);
				return rc;
			}

			if (name.equals(key))
			{
				return ctn;
			}
			else if (name.compareTo(key) < 0)
			{
				insertNode(rc, parent, i, treeModel, rebuild);
				return rc;
			}
		}

		insertNode(rc, parent, len, treeModel, rebuild);
		return rc;
	}

	protected String stripSuffix(String cn, boolean classesOnly)
	{
		// With classesOnly the name must end in .class: a/B.class becomes a/B.
		return classesOnly ? cn.substring(0, cn.length() - CLASS_SUFFIX.length()) : cn;
	}

	private void insertNode(ClassTreeNode rc, ClassTreeNode parent, int len, DefaultTreeModel treeModel, boolean rebuild)
	{
		parent.insert(rc, len);
		// A rebuild fills a model that is not yet shown, so insert events are fired only for the
		// displayed model.
		if (!rebuild)
			treeModel.nodesWereInserted(parent, new int[] { len });
	}

	@Override
	public void close()
	{
	}
}
