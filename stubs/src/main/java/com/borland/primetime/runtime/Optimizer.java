// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.runtime;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyPageFactory;

import java.io.File;
import java.util.Map;

/**
 * A tool that the IDE's run command can start a program with instead of the plain JVM launch.
 */
public interface Optimizer {

    PropertyPageFactory getPageFactory(Project project, Map map);

    boolean isValid(Browser browser, Project project, Map map);

    Process run(File javaHome, String mainClass, String classPath, String vmOptions, String progParams,
                String[] extraEnv, File workingDir, boolean debugMode, Map map, OptimizerCallBack callback)
            throws Exception;

    void notifyProcessStopped(Process process);

    String getCommandLine();
}
