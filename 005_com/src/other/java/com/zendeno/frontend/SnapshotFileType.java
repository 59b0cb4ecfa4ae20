/*
 * Lists the snapshot file formats the application can open, each with its extensions, a localized
 * description and a file chooser filter built from them. Static members combine all types into one
 * filter and into a name list. addFileFilters adds the combined filter, then one filter per type,
 * and preselects the combined one.
 */
package com.zendeno.frontend;

import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.agent.util.AnsiSupport;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Contains the different types of snapshot files that ZendeNo can read
 */
public enum SnapshotFileType {
    ZENDENO(".jps", FrontendMessages.getMessage("snapshot.filter.type.zendeno")),
    HPROF(new String[]{".hprof", ".bin"}, FrontendMessages.getMessage("snapshot.filter.type.hprof")),
    /**
     * ".hprof.gz" is accepted for this type only when AnsiSupport.isSupported() returns false.
     */
    HPZ(AnsiSupport.isSupported() ? new String[]{".hpz"} : new String[] {".hpz", ".hprof.gz"}, FrontendMessages.getMessage("snapshot.filter.type.hpz")),
    PHD(".phd", FrontendMessages.getMessage("snapshot.filter.type.phd")),
    JFR(".jfr", FrontendMessages.getMessage("snapshot.filter.type.jfr"));

    /**
     * An enum's static fields are initialized after its constants, so values() is complete here.
     * The combined filter covers every extension, including secondary ones such as ".bin".
     */
    public static final MultiFileFilter allSnapshotsFilter = new MultiFileFilter(
            Arrays.stream(SnapshotFileType.values()).flatMap(type -> Arrays.stream(type.extensions)).toArray(String[]::new), FrontendMessages.getMessage("file.type.supported.snapshots")
    );

    /**
     * Joins only the first extension of each type, giving ".jps, .hprof, .hpz, .phd, .jfr".
     */
    public static final String allTypeNames = Arrays.stream(values()).map(SnapshotFileType::getPrimaryExtension)
            .collect(Collectors.joining(", "));

    private final String[] extensions;

    private final String description;

    private final MultiFileFilter fileFilter;

    public static void addFileFilters(FileChooser chooser) {
        chooser.addFileFilter(allSnapshotsFilter);
        for (var t : SnapshotFileType.values()) {
            chooser.addFileFilter(t.getFileFilter());
        }
        chooser.selectedFileFilter(allSnapshotsFilter);
    }

    /**
     * Matches case-insensitively against primary extensions only. For example, "DUMP.HPROF"
     * returns true, while "dump.bin" and "dump.hprof.gz" return false.
     */
    public static boolean matchesFileName(String name) {
        name = name.toLowerCase();
        for (var t : SnapshotFileType.values()) {
            if (name.endsWith(t.getPrimaryExtension())) {
                return true;
            }
        }
        return false;
    }

    SnapshotFileType(String extension, String description) {
        this(new String[]{extension}, description);
    }

    SnapshotFileType(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
        // Each type keeps its own filter, built once here and returned by getFileFilter.
        this.fileFilter = new MultiFileFilter(extensions, description);
    }

    public String getPrimaryExtension() {
        // The first array element is the primary extension, used in allTypeNames and in
        // matchesFileName.
        return extensions[0];
    }

    public String getDescription() {
        return description;
    }

    public MultiFileFilter getFileFilter() {
        return fileFilter;
    }
}
