/*
 * Pairs a classpath location with a source attachment file; entries count as equal, and hash
 * alike, by location alone.
 */
package com.welneria.b.b.classpath;

import java.io.File;

public class ClasspathEntry {
    private File location;
    private File sourceAttachment;

    public ClasspathEntry(File location, File sourceAttachment) {
        this.location = location;
        this.sourceAttachment = sourceAttachment;
    }

    public File getLocation() {
        return location;
    }

    public File getSourceAttachment() {
        return sourceAttachment;
    }

    /**
     * Only location is compared, so two entries that differ only in source attachment are equal
     * and collide in sets and maps; location must be non-null, since equals and hashCode call
     * methods on it.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        ClasspathEntry that = (ClasspathEntry) o;

        if(!location.equals(that.location)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return "ClasspathEntry{" +
                "location=" + location +
                ", sourceAttachment=" + sourceAttachment +
                '}';
    }
}
