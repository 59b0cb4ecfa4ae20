/*
 * Pairs a classpath location with a source attachment; equality and hash code rest on the location
 * alone, so sets and maps keep one entry per location.
 */
package com.welneria.editor.completion;

import java.io.File;

public class ClasspathEntry {
	private File location;
	private File sourceAttachment;

	public ClasspathEntry(File location,File sourceAttachment) { this.location=location; this.sourceAttachment=sourceAttachment; }

	public File getLocation() { return location; }
	public File getSourceAttachment() { return sourceAttachment; }

	@Override
	public boolean equals(Object o) {
		if (this==o) return true;
		if (o==null || getClass()!=o.getClass()) return false;
		ClasspathEntry that=(ClasspathEntry)o;
		// Source attachment is not compared; location must be non-null or this throws.
		if (!location.equals(that.location)) return false;
		return true;
	}

	@Override
	public int hashCode() { return location.hashCode(); }

	@Override
	public String toString() {
		return "ClasspathEntry{"+"location="+location+", sourceAttachment="+sourceAttachment+'}';
	}
}
