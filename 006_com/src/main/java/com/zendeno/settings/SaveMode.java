/*
 * Lists the ways a heap dump analysis can be saved, pairing each one with a CommConfig mode, a
 * persistence key and a display description. toString returns the description, getKey returns the
 * key, and getAllValues exposes all constants through the Labeled interface.
 */
package com.zendeno.settings;

import com.welneria.framework.platform.Labeled;
import com.zendeno.core.comm.CommConfig;

/**
 * Contains the different modes for saving the heap dump analysis.
 */
public enum SaveMode implements Labeled
{
    NONE(CommConfig.NONE, "none", "Do not save analysis"),
    DIRECTORY(CommConfig.DIRECTORY, "directory", "Directory (fastest)"),
    TAR(CommConfig.TAR, "tar", "TAR archive"),
    TGZ(CommConfig.TGZ, "tgz", "Compressed TAR archive (least disk space)");

    private CommConfig coreMode;
    private String description;
    private String key;

    private SaveMode(CommConfig coreMode, String key, String description)
    {
        this.coreMode = coreMode;
        this.description = description;
        this.key = key;
    }

    public CommConfig getCoreMode()
    {
        return coreMode;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    /**
     * Returns values(), a new array on every call, so callers may modify it without affecting the
     * enum.
     */
    public SaveMode[] getAllModes()
    {
        return values();
    }

    @Override
    public String toString()
    {
        return description;
    }
    
    @Override
    public Enum[] getAllValues()
    {
        return getAllModes();
    }
}
