/*
 * Combines several class sources into one, consulting them in the order they were added. Lookups
 * return the first hit, listings and searches concatenate all sources, and tree population lets
 * each source add to the same model. Adding or removing a source notifies the listeners with an
 * event that says whether a source was removed.
 */
package com.selmevel.ui.chooser;

import com.welneria.framework.classbrowser.SourceChangeEvent;
import java.io.IOException;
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

public class CompositeClassSource implements ClassSource {
	private List<ClassSource> sources = new ArrayList<ClassSource>();
	/**
	 * Read-only live view handed out by getSources, so callers see later changes but cannot alter
	 * the list.
	 */
	private List<ClassSource> sourcesView = Collections.unmodifiableList(sources);
	private Set<ClassSourceListener> listeners = new HashSet<ClassSourceListener>();

	public void addSource(ClassSource classSource) {
		// Duplicates are detected with equals, so for file sources the same class and path are
		// added only once.
		if (sources.contains(classSource)) return;
		sources.add(classSource);
		fireChanged(false);
	}
	
	public void removeSource(ClassSource classSource) {
		if (sources.remove(classSource)) {
			// Listeners hear of a removal only when the source was actually present.
			fireChanged(true);
		}
	}
	
	public List<ClassSource> getSources() {
		return sourcesView;
	}

	public ClassEntry findClass(String className) {
		ClassEntry result = null;
		for (ClassSource source : sources) {
			result = source.findClass(className);
			if (result != null) {
				break;
			}
		}
		return result;
	}

	public ClassEntry[] findClasses(ClassAcceptor acceptor) {
		List<ClassEntry> result = new LinkedList<ClassEntry>();
		for (ClassSource source : sources) {
			result.addAll(Arrays.asList(source.findClasses(acceptor)));
		}
		return result.toArray(new ClassEntry[result.size()]);
	}

	/**
	 * Entries are copied out of every source now, so the returned iterator does not follow later
	 * changes.
	 */
	public Iterator<ClassEntry> listClasses() {
		List<ClassEntry> classes = new LinkedList<ClassEntry>();
		for (ClassSource source : sources) {
			addAllClasses(classes, source.listClasses());
		}
		return classes.iterator();
	}
	
	public ClassFile loadClassFile(String classNameOrLocation) throws IOException, InvalidByteCodeException {
		ClassFile result = null;
		for (ClassSource source : sources) {
			result = source.loadClassFile(classNameOrLocation);
			if (result != null) {
				break;
			}
		}
		return result;
	}

	public void populateTree(DefaultTreeModel model, boolean absolute) {
		for (ClassSource source : sources)
			source.populateTree(model, absolute);
	}
	
	public void addListener(ClassSourceListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(ClassSourceListener listener) {
		listeners.remove(listener);
	}
	
	protected void fireChanged(boolean removed) {
		SourceChangeEvent evt = new SourceChangeEvent(this, removed);
		// Listeners are kept in a HashSet, so each is called once and in no defined order.
		for (ClassSourceListener listener : listeners)
			listener.classPathChanged(evt);
	}
	
	private void addAllClasses(List<ClassEntry> classes, Iterator<ClassEntry> iterator) {
		while (iterator.hasNext())
			classes.add(iterator.next());
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof CompositeClassSource)) {
			return false;
		}
		return sources.equals(((CompositeClassSource)obj).sources);
	}
	
}
