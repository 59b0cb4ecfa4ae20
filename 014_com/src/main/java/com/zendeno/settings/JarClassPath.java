/*
 * Extends a delegate's class-path entries with the absolute paths of jar files found directly
 * inside one directory. The directory is scanned once, in the constructor, so jars added later are
 * not picked up, while the delegate is asked again on every getClassPathEntries call.
 */
package com.zendeno.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JarClassPath implements ClassPathProvider
{
    private final ClassPathProvider delegate;
    private final List<String> jarPaths = new ArrayList<String>();

    public JarClassPath(ClassPathProvider delegate, File extraJarDir)
    {
        this.delegate = delegate;
        collectJarPaths(jarPaths, extraJarDir);
    }

    /**
     * Subdirectories are not searched, and only regular files whose lowercased name ends in "jar"
     * count; a null list is replaced only when the directory can be listed.
     */
    public static List<String> collectJarPaths(List<String> jarPaths, File extraJarDir)
    {
        if (extraJarDir.isDirectory())
        {
            File[] files = extraJarDir.listFiles();
            if (files != null)
            {
                if (jarPaths == null)
                {
                    jarPaths = new ArrayList<String>();
                }
                for (File child : files)
                {
                    if (child.isFile() && child.getName().toLowerCase().endsWith("jar"))
                    {
                        jarPaths.add(child.getAbsolutePath());
                    }
                }
            }
        }
        return jarPaths;
    }

    @Override
    public List<String> getClassPathEntries()
    {
        // With no jars found, the delegate's own list is returned rather than a copy.
        if (jarPaths.isEmpty())
            return delegate.getClassPathEntries();

        List<String> res = new ArrayList<String>(delegate.getClassPathEntries());
        res.addAll(jarPaths);
        return res;
    }
}
