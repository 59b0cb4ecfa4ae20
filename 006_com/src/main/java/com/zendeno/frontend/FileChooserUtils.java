/*
 * Lists the supported snapshot file kinds; each constant has an extension, a description and its
 * own ExtensionFileFilter. A static block builds a combined filter and a comma-separated extension
 * list from all constants. addFileFilters installs these filters into a JFileChooser, and
 * isSupportedFile checks names by suffix.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ExtensionFileFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public enum FileChooserUtils 
{
    ZENDENO(".jps", "ZendeNo snapshots"), 
    HPROF(".hprof", "HPROF snapshots"), 
    HPZ(".hpz", "hpz heap dumps"), 
    GZIPPED_HPROF(".hprof.gz", "GZipped HPROF snapshots"),
    PHD(".phd", "IBM PHD snapshots");
    
    public static FileFilter allFilter;
    public static String supportedExtensions;
    
    static
    {
        // The static block runs after every constant has been built, so values() and each
        // extension are ready. supportedExtensions comes out as ".jps, .hprof, .hpz, .hprof.gz,
        // .phd".
        FileChooserUtils[] kinds = FileChooserUtils.values();
        String[] extensions = new String[kinds.length];
        for (int i=0;i<kinds.length;i++)
        {
            extensions[i] = kinds[i].extension;
        }
        allFilter = new ExtensionFileFilter(extensions, "All supported snapshot formats");
        
        StringBuilder sb = new StringBuilder();
        for (FileChooserUtils kind : FileChooserUtils.values()) 
        {
            if (sb.length() > 0) 
                sb.append(", ");
            sb.append(kind.getExtension());
        }
        supportedExtensions = sb.toString();
    }
    
    public static void addFileFilters(JFileChooser fileChooser)
    {
        // Resetting first keeps repeated calls on the same chooser from adding duplicate filters.
        fileChooser.resetChoosableFileFilters();
        fileChooser.addChoosableFileFilter(allFilter);
        for (FileChooserUtils fileFilter : FileChooserUtils.values()) 
        {
            fileChooser.addChoosableFileFilter(fileFilter.getFileFilter());
        }
        // The combined filter is preselected, so all supported kinds show at first.
        fileChooser.setFileFilter(allFilter);
    }
    
    public static boolean isSupportedFile(String fileName)
    {
        // The name is lower-cased and the extensions are lower case, so "Dump.HPROF.GZ" matches
        // ".hprof.gz".
        String name = fileName.toLowerCase();
        for (FileChooserUtils kind : FileChooserUtils.values())
        {
            if (name.endsWith(kind.getExtension()))
            {
                return true;
            }
        }
        return false;
    }
    
    private String extension;
    private String description;
    private FileFilter fileFilter;
    
    FileChooserUtils(String extension, String description)
    {
        this.extension = extension;
        this.description = description;
        // Each constant builds its own filter once, and getFileFilter returns that same instance
        // every time.
        this.fileFilter = new ExtensionFileFilter(extension, description);
    }
        
    public String getExtension()
    {
        return extension;
    }

    public String getDescription()
    {
        return description;
    }
    
    public FileFilter getFileFilter()
    {
        return fileFilter;
    }
}
