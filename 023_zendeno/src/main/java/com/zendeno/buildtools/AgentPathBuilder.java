/*
 * Produces a JVM -agentpath argument: the native library path under the bin directory of the
 * settings' base dir, followed by "=" and comma-separated agent options when there are any. The
 * settings are validated first, so an invalid offline/nowait combination throws before any string
 * is built.
 */
package com.zendeno.buildtools;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that builds the agentpath given a number of agent settings.
 * <p/>
 */
public class AgentPathBuilder
{
    
    public static String build(AgentSettings agentSettings) throws InvalidConfigException
    {
        agentSettings.validate();

        StringBuilder sb = new StringBuilder();
        sb.append("-agentpath:");
        sb.append(new File(agentSettings.getBaseDir(), "bin/" + AgentEnvironment.getRelativeLibraryPath()));
        String options = buildOptions(agentSettings);
        if (!options.isEmpty()) {
            sb.append('=');
            sb.append(options);
        }
        return sb.toString();
    }

    /**
     * For port 8849, offline and session id 3, the result is "port=8849,offline,id=3". A port of
     * zero or less adds nothing, and so does a null or empty config file path. Extra options are
     * appended last, unchanged.
     */
    private static String buildOptions(AgentSettings agentSettings)
    {
        List<String> options = new ArrayList<String>();
        int port = agentSettings.getPort();
        if (port > 0) options.add("port=" + port);
        if (agentSettings.isOffline()) options.add("offline");
        if (agentSettings.isNowait()) options.add("nowait");
        if (agentSettings.isOffline() || agentSettings.isNowait())
            options.add("id=" + agentSettings.getSessionId());
        File configFile = agentSettings.getConfigFile();
        if (configFile != null && configFile.getPath().length() > 0) options.add("config=" + configFile.getPath());
        List<String> extraOptions = agentSettings.getExtraOptions();
        if (extraOptions != null) options.addAll(extraOptions);

        StringBuilder sb = new StringBuilder();
        for (String s : options) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

}
