/*
 * Holds a classpath location paired with its source attachment file; both are set at construction
 * and can only be read afterwards through the getters.
 */
package com.welneria.editor.completion;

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

    @Override
    public String toString()
    {
        // String concatenation prints a null file as "null", so an entry without a source
        // attachment still formats without failing.
        return "ClasspathEntry{" +
                "location=" + location +
                ", sourceAttachment=" + sourceAttachment +
                '}';
    }
}
