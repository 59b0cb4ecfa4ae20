/*
 * Prepares the JVM launch of a profiled run and builds the matching profiling request.
 * prepareParameters removes certain VM options and asks TemplateCache for an agent argument
 * template. It fills in the port and any subclass arguments, then puts the result ahead of the
 * existing VM options, adding an agent jar option and a native library path when the template
 * lacks a marker. createProfilingRequest packages project paths, a checksum, the agent options and
 * the port held in the config data, so it should follow prepareParameters. Subclasses supply
 * options, the port and port handling.
 */
package com.zendeno.integrations.idea.runner;

import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.util.PathsList;
import com.zendeno.integrations.common.ConfigUtil;
import com.zendeno.integrations.idea.cache.TemplateCache;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;

public abstract class AbstractZendeNoRunner<T extends ProfilingConfig<?>> implements ProfileRunner<T> {
    public static int invocationCount;

    /**
     * Lookup table indexed by position in prepareParameters; each entry is built once when the
     * class initializes.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-encoded with a five-value rotating key
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position mod 5, so applying the method
        // twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void prepareParameters(JavaParameters parameters, RunnerSettings<T> config) {

        ParametersList vmParameters = parameters.getVMParametersList();
        // Matching options are blanked with replaceOrAppend: exact matches on entries 6 and 3, or
        // a prefix match on entry 0.
        for (String param : vmParameters.getArray()) {
            if (STRINGS[6].equals(param) || STRINGS[3].equals(param)
                    || param.startsWith(STRINGS[0])) {
                vmParameters.replaceOrAppend(param, "");
            }
        }

        Project project = ((RunConfiguration)config.getRunProfile()).getProject();
        // A null template adds no agent arguments, but the options removed above stay removed.
        String agentFolder = TemplateCache.getInstance().getTemplate(this, parameters.getJdk(), config.getData(), project);
        if (agentFolder != null) {
            int port = getPort(config);
            // Stored in the config data so createProfilingRequest reports the same port.
            config.getData().setPort(port);

            // replaceFirst treats the placeholder as a regular expression and replaces only its
            // first match.
            String params = agentFolder.replaceFirst(STRINGS[5], STRINGS[2] + port);
            params = substituteArguments(params, config.getData());

            List<String> agentStart = new ArrayList<>();
            ConfigUtil.splitupArguments(agentStart, params);
            // Prepending in reverse keeps the template's order: for [a, b, c], prepending c, then
            // b, then a leaves a b c ahead of the existing options.
            for (int i = agentStart.size() - 1; i >= 0; i--) {
                vmParameters.prepend(agentStart.get(i));
            }

            if (!params.contains(STRINGS[1])) {
                // Goes in front of the template arguments just added.
                vmParameters.prepend(STRINGS[4] + getAgentJarPath(config));
                setupNativeLibraryPath(parameters, config);
            }
        }
    }

    @Override
    public AbstractProfilingRequest createProfilingRequest(Project project, RunnerSettings<T> config) {
        boolean localProfiling = config.getData().WINDOW;
        String configurationName = config.getRunProfile().getName();
        File[] sources = toFileArray(OrderEnumerator.orderEntries(project).getSourcePathsList());
        File[] classes = toFileArray(OrderEnumerator.orderEntries(project).getPathsList());
        // Combines the project location hash and configuration name, separated by '#'.
        String checksum = project.getLocationHash() + '#' + configurationName;

        String options = getAgentOptions(config);
        int port = config.getData().getPort();
        // Subclass hook, called with the stored port before the request is built.
        applyPort(port);
        RemoteProfilingRequest request = new RemoteProfilingRequest(localProfiling, configurationName, sources,
                classes, checksum, options, port);
        return request;
    }

    protected abstract String getAgentOptions(RunnerSettings<T> config);

    protected abstract int getPort(RunnerSettings<T> config);

    protected abstract void applyPort(int port);

    @NonNls protected String getAgentJarPath(RunnerSettings<T> config) {
        return ConfigUtil.getAgentJar();
    }

    protected String substituteArguments(String parameters, T config) {
        return parameters;
    }

    private void setupNativeLibraryPath(JavaParameters parameters, RunnerSettings<T> config) {
        // A new map also passes the parent environment, so the added variable joins the inherited
        // variables rather than replacing them.
        if (parameters.getEnv() == null) {
            parameters.setEnv(new HashMap<String, String>());
            parameters.setPassParentEnvs(true);
        }
        StringBuilder key = new StringBuilder(ConfigUtil.getNativePathVariableName());
        StringBuilder value = new StringBuilder();
        // The run environment is checked first, then the system environment. A found value keeps
        // its content behind the new library path: "/x" becomes "<lib>" + separator + "/x".
        // Otherwise the value is the library path alone.
        if (findEnvEntry(key, value, parameters.getEnv()) || findEnvEntry(key, value, System.getenv())) {
            value.insert(0, File.pathSeparatorChar);
        }
        value.insert(0, ConfigUtil.getLibraryPath(is64BitJvm(parameters, config)));
        parameters.getEnv().put(key.toString(), value.toString());
    }

    protected boolean is64BitJvm(JavaParameters parameters, RunnerSettings<T> config) {
        // Returns true at the first VM option that ConfigUtil.is64Bit accepts.
        for (String p : parameters.getVMParametersList().getArray()) {
            if (ConfigUtil.is64Bit(p)) {
                return true;
            }
        }
        return false;
    }

    private boolean findEnvEntry(StringBuilder key, StringBuilder value, Map<String, String> env) {
        for (Map.Entry<String, String> entry : env.entrySet()) {
            // The match ignores case, and the first match in iteration order wins. The key is
            // rewritten to that entry's spelling, so the later put overwrites the entry instead of
            // adding a second, differently cased variable.
            if (entry.getKey().equalsIgnoreCase(key.toString())) {
                key.replace(0, key.length(), entry.getKey());
                value.replace(0, value.length(), entry.getValue());
                return true;
            }
        }
        return false;    
    }

    private File[] toFileArray(PathsList pathsList) {
        List<File> result = new ArrayList<File>();
        // Each path string becomes a File, kept in list order.
        for (String url : pathsList.getPathList()) {
            result.add(new File(url));
        }
        return result.toArray(new File[result.size()]);
    }
}
