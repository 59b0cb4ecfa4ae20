// Stand-in for the IDE's file type registry, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();
    private final Map<String, FileType> byExtension = new ConcurrentHashMap<>();

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    public void associateExtension(FileType type, String extension) {
        byExtension.put(extension.toLowerCase(), type);
    }

    public FileType getFileTypeByFileName(String name) {
        int dot = name.lastIndexOf('.');
        FileType type = dot < 0 ? null : byExtension.get(name.substring(dot + 1).toLowerCase());
        return type != null ? type : UnknownFileType.INSTANCE;
    }

    private static final class UnknownFileType implements FileType {
        static final UnknownFileType INSTANCE = new UnknownFileType();

        public String getName() {
            return "UNKNOWN";
        }

        public String getDescription() {
            return "Unknown";
        }

        public String getDefaultExtension() {
            return "";
        }

        public javax.swing.Icon getIcon() {
            return null;
        }

        public boolean isBinary() {
            return true;
        }
    }
}
