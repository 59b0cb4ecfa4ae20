/*
 * Holds three path lists (class, source and library) that loadPaths refills from a JDOM element,
 * plus a set of paths recorded as known. loadPaths clears each list and then hands it to
 * SessionConfigBase.readPathList, each list with its own element name and entry name. The getters
 * therefore return the same live lists that a later load refills. The known-entry set is separate,
 * and loadPaths does not reset it.
 */
package com.zendeno.settings;

import com.zendeno.session.SessionConfigBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
 * The default class path, source path and library path.
 */
public class ClassPathSettings {

    private static final String DEFAULT_CLASS_PATH = "defaultClassPath";
    private static final String CLASS_PATH_ENTRY = "classPathEntry";

    private static final String DEFAULT_SOURCE_PATH = "defaultSourcePath";
    private static final String SOURCE_PATH_ENTRY = "sourcePathEntry";

    private static final String DEFAULT_LIBRARY_PATH = "defaultLibraryPath";
    private static final String LIBRARY_PATH_ENTRY = "libraryPathEntry";

    private List classPath = new ArrayList();
    private List sourcePath = new ArrayList();
    private List libraryPath = new ArrayList();
    /**
     * Filled only through addKnownEntry; being a HashSet, adding the same path twice leaves one
     * entry and returns false the second time.
     */
    private Set knownEntries = new HashSet();

    public List getClassPath() {
        return classPath;
    }

    public List getSourcePath() {
        return sourcePath;
    }

    public List getLibraryPath() {
        return libraryPath;
    }

    public void loadPaths(Element element) {
        classPath.clear();
        sourcePath.clear();
        libraryPath.clear();

        SessionConfigBase.readPathList(classPath, DEFAULT_CLASS_PATH, CLASS_PATH_ENTRY, element);
        SessionConfigBase.readPathList(sourcePath, DEFAULT_SOURCE_PATH, SOURCE_PATH_ENTRY, element);
        SessionConfigBase.readPathList(libraryPath, DEFAULT_LIBRARY_PATH, LIBRARY_PATH_ENTRY, element);
    }

    /**
     * Add a known entry.
     *
     * @param path the entry
     * @return true if the entry had not been added before
     */
    public boolean addKnownEntry(String path) {
        return knownEntries.add(path);
    }
}
