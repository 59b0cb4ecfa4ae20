// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.runner;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * Starts the JVM for a Java run: the JDK's java, the VM name, the VM options, the run class path,
 * the start classes and the program arguments.
 */
public class JStarter {
    private final JRunProcess runProcess;
    private final String[] startClasses;

    public JStarter(JRunProcess runProcess, String[] startClasses) {
        this.runProcess = runProcess;
        this.startClasses = startClasses;
    }

    /**
     * Adds the VM options of the run to the list; false if it added none.
     */
    protected boolean addJavaVmOption(List optionList) {
        return false;
    }

    public List<String> getCommandLine() {
        List<String> command = new ArrayList<>();
        JDK jdk = runProcess.getJdkDefinition();
        command.add(new File(jdk.getSDKBinDir().getPath(), "java").getPath());
        RunConfiguration configuration = runProcess.getRunConfiguration();
        if (configuration != null && configuration.getVMName() != null) {
            command.add("-" + configuration.getVMName());
        }
        List<String> vmOptions = new ArrayList<>();
        addJavaVmOption(vmOptions);
        command.addAll(vmOptions);
        StringBuilder classPath = new StringBuilder();
        for (URL entry : PathsConfiguration.getInstance(runProcess.getProject()).getRunClassPath().getEntries()) {
            if (classPath.length() > 0) {
                classPath.append(File.pathSeparator);
            }
            classPath.append(entry.getPath());
        }
        command.add("-classpath");
        command.add(classPath.toString());
        for (String startClass : startClasses) {
            command.add(startClass);
        }
        if (configuration != null && configuration.getProgramArguments().length() > 0) {
            for (String argument : configuration.getProgramArguments().trim().split("\\s+")) {
                command.add(argument);
            }
        }
        return command;
    }

    public Process start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(getCommandLine());
        String[] environment = runProcess.getStartEnvironmentParams();
        if (environment != null) {
            Map<String, String> env = builder.environment();
            env.clear();
            for (String entry : environment) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    env.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
        return builder.inheritIO().start();
    }
}
