// Stand-in for the IDE's file type factory, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileTypes;

public abstract class FileTypeFactory {
    public abstract void createFileTypes(FileTypeConsumer consumer);
}
