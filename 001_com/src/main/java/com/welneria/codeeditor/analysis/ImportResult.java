package com.welneria.codeeditor.analysis;

/**
 * The result of adding an import for a type: the name under which the type is to be written in the
 * source, and the import that was added for it, or null if none was needed.
 */
public class ImportResult {

    private final String typeName;
    private final String addedImport;

    public ImportResult(String typeName, String addedImport) {
        this.typeName = typeName;
        this.addedImport = addedImport;
    }
}
