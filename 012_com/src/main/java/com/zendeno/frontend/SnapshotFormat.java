/*
 * Fixed set of two snapshot file formats, each with an extension, a description and its own file
 * filter, built on the retrotranslator Enum_ base so that values and valueOf behave like an enum.
 * Class initialization builds allFilter from every format's extension and registers the constants
 * with Enum_. setupChooser then uses both kinds of filter to configure a Swing file chooser.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ExtensionFileFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Enumeration class to differentiate between different snapshot file formats.
 *
 */
public final
class SnapshotFormat extends net.sf.retrotranslator.runtime.java.lang.Enum_<SnapshotFormat>
{
    /**
     * The constants are created first during class initialization; the constructor uses only its
     * arguments, so it does not depend on the static fields declared later.
     */
    public static final SnapshotFormat ZENDENO = new SnapshotFormat(
            "ZENDENO", 0, "jps", "ZendeNo snapshots");
    public static final SnapshotFormat HPROF = new SnapshotFormat("HPROF", 1,
            "hprof", "HPROF binary snapshots");

    /**
     * Filter that accepts all supported snapshot formats.
     */
    public static FileFilter allFilter;

    /**
     * Must be declared before the static block that follows, which calls values(); if it were set
     * later, values() would clone a null array and throw.
     */
    private static final SnapshotFormat[] VALUES = {ZENDENO, HPROF};

    static {
        // Collects one extension per format, jps and hprof, so the combined filter is built from
        // both.
        SnapshotFormat[] values = values();
        String[] extensions = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            extensions[i] = values[i].getExtension();
        }
        allFilter = new ExtensionFileFilter(extensions,
            "All supported snapshot formats");
    }

    public static final SnapshotFormat[] values()
    {
        // Returns a copy so that callers cannot change the shared array.
        return (SnapshotFormat[]) VALUES.clone();
    }

    public static SnapshotFormat valueOf(String name)
    {
        // The Class object is resolved lazily and cached, since the component type of a
        // SnapshotFormat array is the SnapshotFormat class itself. The lookup by name relies on
        // the registration done in the second static block.
        Class clazz = snapshotFormatClass;
        if (clazz == null) {
            clazz = snapshotFormatClass = new SnapshotFormat[0].getClass().getComponentType();
        }
        return (SnapshotFormat) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(clazz, name);
    }

    /**
     * Setup the file chooser to support all supported snapshot formats and make it
     * the active filter.
     *
     * @param chooser the file chooser
     */
    public static void setupChooser(JFileChooser chooser)
    {
        // Removes existing filters first so repeated calls do not add duplicates, then adds the
        // combined filter followed by one filter per format in declaration order.
        chooser.resetChoosableFileFilters();
        chooser.addChoosableFileFilter(allFilter);
        SnapshotFormat[] values = values();
        for (int i = 0; i < values.length; i++) {
            chooser.addChoosableFileFilter(values[i].getFileFilter());
        }
        chooser.setFileFilter(allFilter);
    }

    private String extension;
    private String dottedExtension;
    private String description;
    private FileFilter fileFilter;
     /**
      * Cached Class object shared by valueOf and the static block below, filled on first use.
      */
     static Class snapshotFormatClass;

     static {
         // Runs after VALUES is set because it calls values(); registering the constants with
         // Enum_ is what valueOf depends on.
         Class clazz = snapshotFormatClass;
         if (clazz == null) {
             clazz = snapshotFormatClass = new SnapshotFormat[0].getClass().getComponentType();
         }
         net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(clazz, values());
     }

    private SnapshotFormat(String name, int ordinal, String extension,
            String description)
    {
        super(name, ordinal);
        this.extension = extension;
        this.description = description;
        // Precomputed once, so jps becomes .jps.
        this.dottedExtension = new StringBuffer().append(".").append(extension).toString();
        this.fileFilter = new ExtensionFileFilter(extension, description);
    }

    /**
     *
     * @return String
     */
    public String getExtension()
    {
        return extension;
    }

    /**
     *
     * @return String
     */
    public String getDottedExtension()
    {
        return dottedExtension;
    }

    /**
     *
     * @return String
     */
    public String getDescription()
    {
        return description;
    }

    /**
     *
     * @return FileFilter
     */
    public FileFilter getFileFilter()
    {
        return fileFilter;
    }
}
