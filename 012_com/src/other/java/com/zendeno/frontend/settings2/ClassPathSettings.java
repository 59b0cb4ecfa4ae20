/*
 * Holds three lists of path strings, for class, source and library paths, plus a set of entries
 * seen so far. loadPaths replaces the three lists from a settings element using
 * ConfigNode.readStringList, each with its own wrapper and entry tag, while registerEntry tracks
 * entries independently of the lists.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.model.ConfigNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class ClassPathSettings {

    private static final String DEFAULT_CLASS_PATH_TAG = "defaultClassPath";
    private static final String CLASS_PATH_ENTRY_TAG = "classPathEntry";
    private static final String DEFAULT_SOURCE_PATH_TAG = "defaultSourcePath";
    private static final String SOURCE_PATH_ENTRY_TAG = "sourcePathEntry";
    private static final String DEFAULT_LIBRARY_PATH_TAG = "defaultLibraryPath";
    private static final String LIBRARY_PATH_ENTRY_TAG = "libraryPathEntry";

    private List<String> classPaths;
    private List<String> sourcePaths;
    private List<String> libraryPaths;
    private Set<String> seenEntries;

    public ClassPathSettings() {
        classPaths = new ArrayList<String>();
        sourcePaths = new ArrayList<String>();
        libraryPaths = new ArrayList<String>();
        seenEntries = new HashSet<String>();
    }

    public List<String> getClassPaths() {
        return classPaths;
    }

    public List<String> getSourcePaths() {
        return sourcePaths;
    }

    public List<String> getLibraryPaths() {
        return libraryPaths;
    }

    /**
     * The lists are cleared first, so a reload replaces rather than appends; the seenEntries set
     * is not cleared here and keeps what registerEntry collected.
     */
    public void loadPaths(Element rootElm) {
        classPaths.clear();
        sourcePaths.clear();
        libraryPaths.clear();
        ConfigNode.readStringList(classPaths, DEFAULT_CLASS_PATH_TAG, CLASS_PATH_ENTRY_TAG, rootElm);
        ConfigNode.readStringList(sourcePaths, DEFAULT_SOURCE_PATH_TAG, SOURCE_PATH_ENTRY_TAG, rootElm);
        ConfigNode.readStringList(libraryPaths, DEFAULT_LIBRARY_PATH_TAG, LIBRARY_PATH_ENTRY_TAG, rootElm);
        
    }

    /**
     * Registers an entry. Duplicate entries are suppressed.
     * @param entry the entry
     * @return true if the entry was added, false if it was already registered
     */
    public boolean registerEntry(String entry) {
        // Set.add compares exact strings, so "lib" and "lib/" count as different entries;
        // registering "lib" twice returns true, then false.
        return seenEntries.add(entry);
    }

}
