package com.zendeno.integrations.idea.runner;

import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.util.PathsList;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.idea.cache.TemplateCache;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;

/**
 * Changes the command line of a run configuration so that it is launched with the profiling agent.
 */
public abstract class AbstractProfilingRunner<T extends ProfilingRunData<?>> implements RunnerHook<T> {
    public static int counter;

    // Encoded literals, decoded once when the class is loaded.
    private static final String[] STRINGS = decode("", "", "", "", "", "", "");

    private static String[] decode(String... encoded) {
        int[] key = {72, 107, 11, 24, 105};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    public void configureParameters(JavaParameters javaParameters, RunnerSettings<T> runnerSettings) {
        // Remove matching VM parameters before the template is applied.
        ParametersList vmParametersList = javaParameters.getVMParametersList();
        for (String s : vmParametersList.getArray()) {
            if (!STRINGS[4].equals(s)&& !STRINGS[2].equals(s)) {
                if (!s.startsWith(STRINGS[1])) continue;
            }
            vmParametersList.replaceOrAppend(s, "");
        }

        Project project=((RunConfiguration) runnerSettings.getRunProfile()).getProject();

        String commandLine = TemplateCache.getInstance()
                .findTemplate(this, javaParameters.getJdk(), runnerSettings.getData(),project);

        if (commandLine != null) {
            int sessionId=createSessionId(runnerSettings);
            runnerSettings.getData().setSessionId(sessionId);
            commandLine=commandLine.replaceFirst(STRINGS[6], STRINGS[3]+sessionId);
            commandLine=postProcessCommand(commandLine, runnerSettings.getData());

            List<String> locationArguments = new ArrayList<String>();
            ZendeNoLocator.splitArguments(locationArguments,commandLine);
            for (int i=locationArguments.size()-1; i>=0; i--) {
                String argument = locationArguments.get(i);
                vmParametersList.prepend(argument);
            }
            if (!commandLine.contains(STRINGS[0])) {
                vmParametersList.prepend(STRINGS[5] + getAgentJarPath(runnerSettings));
                addNativePathVariable(javaParameters,runnerSettings);
            }
        }
    }

    /**
     * Creates the profiling request for the given run configuration.
     *
     * @return session request
     */
    @Override
    public AbstractProfilingRequest createRequest(Project project, RunnerSettings<T> runnerSettings) {
        boolean attachDaemons = runnerSettings.getData().WINDOW;
        String configName = runnerSettings.getRunProfile().getName();

        File[] sources = toFiles(OrderEnumerator.orderEntries(project).getSourcePathsList());

        File[] classPath = toFiles(OrderEnumerator.orderEntries(project).getPathsList());
        
        String projectHash=project.getLocationHash();
        String projectConfigName = projectHash+'#'+configName;

        String agentParams=buildAgentOptions(runnerSettings);
        int sessionId=runnerSettings.getData().getSessionId();
        setSessionId(sessionId);
        AbstractProfilingRequest profilingRequest = new RemoteProfilingRequest(attachDaemons, configName, sources, classPath, projectConfigName, agentParams,sessionId);

        return profilingRequest;
    }

    /**
     * Defines the options to pass to the JVM agent.
     *
     * @return agent options as String
     */
    protected abstract String buildAgentOptions(RunnerSettings<T> runnerSettings);

    protected abstract int createSessionId(RunnerSettings<T> runnerSettings);

    protected abstract void setSessionId(int sessionId);

    /**
     * Returns the path of the agent jar.
     */
    @NonNls
    protected String getAgentJarPath(RunnerSettings<T> runnerSetting) {
        return ZendeNoLocator.getAgentJarPath();
    }

    /**
     * Custom place for updates to command line to pass to the profiler agent.
     *
     * @param command command text to modify
     * @param data    data reference which can be used
     * @return new command text
     */
    protected String postProcessCommand(String command, T data) {
        return command;
    }

    /**
     * Prepends the native library path to the native path environment variable of the launched process,
     * keeping an existing value from the run configuration or, failing that, from the system environment.
     *
     * @param javaParameters custom JVM parameters to attach
     * @param runnerSettings product related information
     */
    private void addNativePathVariable(JavaParameters javaParameters, RunnerSettings<T> runnerSettings) {
        if (javaParameters.getEnv()==null) {
            javaParameters.setEnv(new HashMap<String, String>());
            javaParameters.setPassParentEnvs(true);
        }

        StringBuilder propertyName = new StringBuilder(ZendeNoLocator.getLibraryPathVariable());
        StringBuilder propertyValue = new StringBuilder();

        if (findEnvEntry(propertyName, propertyValue, javaParameters.getEnv())) {
            propertyValue.insert(0, File.pathSeparatorChar);
        } else if (findEnvEntry(propertyName, propertyValue, System.getenv())) {
            propertyValue.insert(0, File.pathSeparatorChar);
        }

        propertyValue.insert(0,ZendeNoLocator.getBinaryPath(uses64BitJvm(javaParameters, runnerSettings)));
        javaParameters.getEnv().put(propertyName.toString(), propertyValue.toString());
    }

    /**
     * Checks whether any VM parameter selects a 64 bit JVM.
     *
     * @param javaParameters JVM parameters to attach
     * @param runnerSettings product related information
     * @return true in case 64 bit JVM found other false.
     */
    protected boolean uses64BitJvm(JavaParameters javaParameters, RunnerSettings<T> runnerSettings) {
        for (String parameter : javaParameters.getVMParametersList().getArray()) {
            if (ZendeNoLocator.has64BitFlag(parameter)) {
                return true;
            }
        }
        return false;
    }

    private boolean findEnvEntry(StringBuilder name, StringBuilder value, Map<String, String> existingVariables) {
        for (Map.Entry<String, String> entry : existingVariables.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name.toString())) {
                name.replace(0, name.length(), entry.getKey());
                value.replace(0, value.length(), entry.getValue());
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the path list into files.
     *
     * @param paths classpath
     * @return array of file instance
     */
    private File[] toFiles(PathsList paths) {
        List<File> files = new ArrayList<File>();
        for (String path : paths.getPathList()) {
            files.add(new File(path));
        }
        return files.toArray(new File[files.size()]);
    }
}
