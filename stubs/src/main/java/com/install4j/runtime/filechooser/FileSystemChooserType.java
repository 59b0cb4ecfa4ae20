// Stand-in for the installer runtime's com.install4j.runtime.filechooser.FileSystemChooserType (not the real product): only the members this project calls.
package com.install4j.runtime.filechooser;

/**
 * Whether files or directories are chosen.
 */
public enum FileSystemChooserType {
    FILES,
    DIRECTORIES
}
