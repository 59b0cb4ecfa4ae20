// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.runner;

import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;

import oracle.ide.Context;
import oracle.ide.help.HelpInfo;
import oracle.ide.model.Project;
import oracle.ide.runner.RunProcess;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.library.JDK;

/**
 * Runs a Java class of a project. Without a context the project's run configuration names the
 * target; with one, the node selected in it.
 */
public class JRunProcess extends RunProcess {
    protected boolean considerDefaultRunTarget;
    protected RunConfiguration runConfiguration;
    protected JStarter starter;
    private final Project project;

    public JRunProcess(Context context) {
        super(context);
        project = RunProcess.getProject(context);
        considerDefaultRunTarget = context == null;
        runConfiguration = project != null ? RunConfiguration.getInstance(project) : null;
    }

    public Project getProject() {
        return project;
    }

    public String getProcessLabelPrefix() {
        return "";
    }

    public Icon getIcon() {
        return null;
    }

    public HelpInfo getHelpInfo() {
        return null;
    }

    public JDK getJdkDefinition() {
        RunConfiguration configuration = getRunConfiguration();
        return configuration != null ? configuration.getJDK() : null;
    }

    public RunConfiguration getRunConfiguration() {
        return runConfiguration;
    }

    /**
     * The environment of the started JVM as NAME=value entries, or null to inherit the IDE's.
     */
    public String[] getStartEnvironmentParams() {
        return null;
    }

    public JStarter getStarter() {
        return starter;
    }

    protected void determineTargetAndStarter(Class starterFactory) {
        URL target;
        if (considerDefaultRunTarget && runConfiguration != null) {
            target = runConfiguration.getTargetURL();
        } else {
            target = RunProcess.getContextNodeForRun(context).getURL();
        }
        String className = JavaManager.getJavaManager(project).getFile(target).getPrimaryClass().getQualifiedName();
        starter = new JStarter(this, new String[] {className});
    }

    /**
     * Picks the starter and starts the JVM; null if it could not be started.
     */
    public Process start() {
        determineTargetAndStarter(JStarterFactory.class);
        try {
            return starter.start();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
