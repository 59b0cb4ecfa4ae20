// Stand-in for the IDE's registry of file documents, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileEditor;

public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    /** The host writes unsaved documents to disk; the stand-in keeps no documents. */
    public void saveAllDocuments() {
    }
}
