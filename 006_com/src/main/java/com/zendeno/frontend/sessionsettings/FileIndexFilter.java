/*
 * File filter that accepts only names ending in ".idx", compared case-sensitively, so "INDEX.IDX"
 * is rejected.
 */
package com.zendeno.frontend.sessionsettings;

import java.io.File;
import java.io.FileFilter;

class FileIndexFilter implements FileFilter
{
    final WebStartPanel owner;

    FileIndexFilter(WebStartPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean accept(File file)
    {
        return file.getName().endsWith(".idx");
    }
}
