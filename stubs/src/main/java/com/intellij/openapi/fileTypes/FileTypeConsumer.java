// Stand-in for the IDE's file type registration callback, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileTypes;

public interface FileTypeConsumer {
    void consume(FileType fileType, String extensions);
}
