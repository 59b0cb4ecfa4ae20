package com.zendeno.buildtools;

import java.io.File;

/**
 * Base class for all ant tasks.
 * <p/>
 */
public abstract class BaseTask
{
    
    /**
     * Installation root. Executables and the agent library are resolved under its bin directory.
     */
    private final File baseDir;

    protected BaseTask(File baseDir)
    {
        this.baseDir = baseDir;
    }

    public File getBaseDir()
    {
        return baseDir;
    }

}
