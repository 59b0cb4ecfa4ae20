// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.runner;

import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.model.Project;
import oracle.javatools.data.HashStructure;
import oracle.jdeveloper.library.JDK;

/**
 * How a project runs: the target, the JDK, the VM and the program arguments.
 */
public class RunConfiguration {
    private static final Map<Project, RunConfiguration> ACTIVE = new WeakHashMap<>();

    private final HashStructure data;

    public RunConfiguration(HashStructure data) {
        this.data = data;
    }

    /**
     * The active run configuration of the project.
     */
    public static synchronized RunConfiguration getInstance(Project project) {
        return ACTIVE.computeIfAbsent(project, p -> new RunConfiguration(HashStructure.newInstance()));
    }

    public void copyTo(RunConfiguration target) {
        target.data.clear();
        target.data.putAll(data);
    }

    public URL getTargetURL() {
        return (URL)data.get("targetURL");
    }

    public void setTargetURL(URL url) {
        data.put("targetURL", url);
    }

    public JDK getJDK() {
        return (JDK)data.get("jdk");
    }

    public void setJDK(JDK jdk) {
        data.put("jdk", jdk);
    }

    public String getVMName() {
        return (String)data.get("vmName");
    }

    public void setVMName(String vmName) {
        data.put("vmName", vmName);
    }

    public String getProgramArguments() {
        String arguments = (String)data.get("programArguments");
        return arguments != null ? arguments : "";
    }

    public void setProgramArguments(String arguments) {
        data.put("programArguments", arguments);
    }
}
