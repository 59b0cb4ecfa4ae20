package com.welneria.codeeditor.completion2;

import java.io.File;

/**
 * A library on the class path of the edited script: its class file archive and, if known, the
 * archive with its sources.
 */
public class LibraryEntry {

    private final File library;
    private final File sourceFile;

    /**
     * @param sourceFile may be null
     */
    public LibraryEntry(File library, File sourceFile) {
        this.library = library;
        this.sourceFile = sourceFile;
    }

    public File getLibrary() {
        return library;
    }

    public File getSourceFile() {
        return sourceFile;
    }
}
