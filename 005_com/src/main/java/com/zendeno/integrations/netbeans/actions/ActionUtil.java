/*
 * Reads properties files from a project's nbproject directory and shows the dialog used when a
 * free-form project has no debug target yet. A null result means the file is missing or
 * unreadable, and callers use that to choose how to profile.
 */
package com.zendeno.integrations.netbeans.actions;

import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.netbeans.api.project.Project;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;

/**
 * Utilities for reading project properties.
 */
public class ActionUtil {
    public static Properties readPrivateProperties(Project project) {
        return readProperties(project, "nbproject/private/private.properties");
    }

    public static Properties readProjectProperties(Project project) {
        return readProperties(project, "nbproject/project.properties");
    }

    /**
     * The file name is relative to the project directory. A null result means there was no such
     * file or reading it threw an IOException, and callers tell these apart only by null.
     */
    public static Properties readProperties(Project project, String fileName) {
        Properties properties = new Properties();
        FileObject propertySet = project.getProjectDirectory().getFileObject(fileName);
        if (propertySet == null) return null;
        try {
            InputStream inputStream = propertySet.getInputStream();
            properties.load(inputStream);
            inputStream.close();
            return properties;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shown by ProfileProjectAction when a project has no project.properties, no nbactions.xml and
     * no ide-targets.xml.
     */
    public static void debugErrorMessage() {
        ZendeNoModule.message("For free-form projects, you need to execute the debug action\n" +
                "once before profiling is possible. When executing the debug action\n" +
                "for the first time, a debug target will be generated in a separate\n" +
                "build file.", NotifyDescriptor.INFORMATION_MESSAGE);
    }
}
