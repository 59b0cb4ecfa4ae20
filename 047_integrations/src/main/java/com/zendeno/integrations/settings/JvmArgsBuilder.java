package com.zendeno.integrations.settings;

import com.zendeno.integrations.netbeans.ZendeNoModule;
import com.zendeno.integrations.netbeans.profiling.ExecutableLocator;
import com.zendeno.integrations.protocol.Connector;

/**
 * Builds the agent options for a JVM: the <code>arguments</code> helper beside the profiler
 * executable names them for the JVM's home, with the port in place of <code>${PARAM}</code>.
 */
public class JvmArgsBuilder {

    /**
     * Returns null when the helper gives no options; the helper's error has been shown then.
     */
    public static String buildAgentPath(String javaHome, int port) {
        Connector connector = new Connector((message, e) -> ZendeNoModule.error(message));
        connector.setZendenoExecutable(ExecutableLocator.getInstance().getExecutable());
        String template = connector.queryProfilingParameters(javaHome, false, false);
        if (template == null) {
            return null;
        }
        return template.replaceFirst("\\$\\{PARAM\\}", "port=" + port);
    }
}
