/*
 * Pairs a classpath location with a source attachment file, both fixed at construction and read
 * back through getters. Equality and the hash code depend on the location alone, so two entries
 * for the same location with different attachments count as duplicates in hash sets and map keys.
 */
package com.welneria.a.b.completion;

import java.io.File;

public class ClasspathEntry
{
    private File location;
    private File sourceAttachment;

    public ClasspathEntry(File location, File sourceAttachment)
    {
        this.location = location;
        this.sourceAttachment = sourceAttachment;
    }

    public File getLocation()
    {
        return location;
    }

    public File getSourceAttachment()
    {
        return sourceAttachment;
    }

    //-------------equals, hashCode, toString
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // if obj is null or of another class return false
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        // else compare the locations only
        ClasspathEntry obj = (ClasspathEntry) o;

        if (!location.equals(obj.location)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the location only, matching equals, so equal entries always share a hash code.
        return location.hashCode();
    }

    @Override
    public String toString()
    {
        return "ClasspathEntry{" +
                "location=" + location +
                ", sourceAttachment=" + sourceAttachment +
                '}';
    }
}
