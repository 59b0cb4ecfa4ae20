/*
 * File chooser filter that accepts directories and files ending in .jar or .zip.
 */
package com.zendeno.frontend.settings;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class DirectoryAndArchiveFilter extends FileFilter {
    ClassPathChooser parent;

    DirectoryAndArchiveFilter(ClassPathChooser parent) {
        this.parent = parent;
    }

    @Override
    public boolean accept(File f) {
        // Lowercasing makes the suffix test case-insensitive, so Lib.JAR is accepted too.
        String lowerCaseName = f.getAbsolutePath().toLowerCase();
        return f.isDirectory() || lowerCaseName.endsWith(".jar") || lowerCaseName.endsWith(".zip");
    }

    @Override
    public String getDescription() {
        return "Directories, jar and zip files";
    }
}
