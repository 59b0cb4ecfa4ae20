// Stand-in for the installer runtime's com.install4j.runtime.filechooser.FileAccessMode (not the real product): only the members this project calls.
package com.install4j.runtime.filechooser;

/**
 * Whether a file chooser picks files to open or a file to save to.
 */
public enum FileAccessMode {
    OPEN,
    SAVE
}
