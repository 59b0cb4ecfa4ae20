/*
 * Ordered list of classpath entries that acts as one. Lookups ask the entries in order and return
 * the first non-null hit, while searches, iteration and tree filling combine all entries. Adding
 * an entry fires a non-forced change event to every registered listener and removing one fires a
 * forced event. close closes each entry through a hook that subclasses extend.
 */
package com.welneria.framework.classpath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class CompositeClasspath implements ClasspathEntry
{
	private List<ClasspathEntry> entries;
	/**
	 * Live unmodifiable view of entries, handed out by getEntries.
	 */
	private List<ClasspathEntry> readOnlyEntries;
	private Set<ClasspathChangeListener> listeners;

	public CompositeClasspath()
	{
		entries = new ArrayList<>();
		readOnlyEntries = Collections.unmodifiableList(entries);
		listeners = new HashSet<>();
	}

	public void addEntry(ClasspathEntry entry)
	{
		// An entry equal to one already present is ignored and fires no event.
		if (entries.contains(entry))
			return;

		entries.add(entry);
		fireChanged(false);
	}

	public void removeEntry(ClasspathEntry entry)
	{
		// An event fires only when something was actually removed, and it is forced because
		// incremental tree updates here only insert nodes.
		if (entries.remove(entry))
			fireChanged(true);
	}

	public List<ClasspathEntry> getEntries()
	{
		return readOnlyEntries;
	}

	@Override
	public ClassEntry findClass(String name)
	{
		ClassEntry classEntry = null;
		for (ClasspathEntry entry : entries)
		{
			classEntry = entry.findClass(name);
			if (classEntry != null)
				break;
		}
		return classEntry;
	}

	@Override
	public ClassEntry[] findClasses(ClassFilter filter, CancelCheck cancelCheck)
	{
		List<ClassEntry> classes = new LinkedList<>();
		for (ClasspathEntry entry : entries)
		{
			// Cancellation is checked between entries and is also passed into each entry's own
			// search.
			if (cancelCheck != null && cancelCheck.isCancelled())
				break;

			classes.addAll(Arrays.asList(entry.findClasses(filter, cancelCheck)));
		}
		return classes.toArray(new ClassEntry[0]);
	}

	@Override
	public Iterator<ClassEntry> iterator()
	{
		// Builds the whole list up front from each entry's iterator, skipping null iterators.
		List<ClassEntry> classNames = new LinkedList<>();
		for (ClasspathEntry entry : entries)
			addAllFrom(classNames, entry.iterator());

		return classNames.iterator();
	}

	@Override
	public InputStream openClassStream(String name) throws IOException
	{
		InputStream stream = null;
		for (ClasspathEntry entry : entries)
		{
			stream = entry.openClassStream(name);
			if (stream != null)
				break;
		}
		return stream;
	}

	@Override
	public ClassFile readClassFile(String name) throws IOException, InvalidByteCodeException
	{
		ClassFile classFile = null;
		for (ClasspathEntry entry : entries)
		{
			// An exception from any entry propagates and ends the search, so later entries are not
			// tried.
			classFile = entry.readClassFile(name);
			if (classFile != null)
				break;
		}
		return classFile;
	}

	@Override
	public void populateTree(DefaultTreeModel treeModel, boolean rebuild, CancelCheck cancelCheck)
	{
		for (ClasspathEntry entry : entries)
		{
			if (cancelCheck != null && cancelCheck.isCancelled())
				return;

			entry.populateTree(treeModel, rebuild, cancelCheck);
		}
	}

	@Override
	public void addListener(ClasspathChangeListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeListener(ClasspathChangeListener listener)
	{
		listeners.remove(listener);
	}

	protected void fireChanged(boolean forced)
	{
		ClasspathChangeEvent event = new ClasspathChangeEvent(this, forced);
		// Listeners are kept in a HashSet, so notification order is unspecified and a listener
		// added twice is called once.
		for (ClasspathChangeListener listener : listeners)
			listener.onClasspathChanged(event);
	}

	private void addAllFrom(List<ClassEntry> classNames, Iterator<ClassEntry> iter)
	{
		if (iter == null)
			return;

		while (iter.hasNext())
			classNames.add(iter.next());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CompositeClasspath))
			return false;

		// Equal when both hold equal entries in the same order.
		return entries.equals(((CompositeClasspath)obj).entries);
	}

	@Override
	public void close()
	{
		for (ClasspathEntry entry : entries)
			closeEntry(entry);
	}

	/**
	 * Hook that close calls for each entry; ZipClasspath also deletes extracted copies here.
	 */
	protected void closeEntry(ClasspathEntry entry)
	{
		entry.close();
	}
}
