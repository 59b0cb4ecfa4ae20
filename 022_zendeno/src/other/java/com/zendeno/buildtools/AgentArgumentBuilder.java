/*
 * Turns ProfileOptions into a single JVM argument of the form -agentpath:<library>=<options>. The
 * options are validated first, so conflicting combinations fail before any text is built;
 * buildOptionString produces the comma-joined part.
 */
package com.zendeno.buildtools;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AgentArgumentBuilder {
    public static String buildAgentArgument (ProfileOptions options) throws InvalidConfigException {
        options.validate();
        StringBuilder result = new StringBuilder();
        result.append("-agentpath:");
        // The agent library is resolved under ZENDENO_HOME/bin, using a path that depends on the
        // platform.
        result.append(new File(options.getZendeNoHome(), "bin/" +
                AgentEnvironment.getRelativeLibraryPath()));
        // The '=' and the option string are left off when nothing is set; for example, port 0 with
        // all flags off yields only the library path.
        String optionString = buildOptionString(options);
        if (!optionString.isEmpty()) {
            result.append('=');
            result.append(optionString);
        }
        return result.toString();
    }

    private static String buildOptionString(ProfileOptions options) {
        List<String> optionList = new ArrayList<String>();
        int port = options.getPort();
        if (port > 0) optionList.add("port=" + port);
        if (options.isOffline()) optionList.add("offline");
        if (options.isNowait()) optionList.add("nowait");
        // The session id is emitted only together with offline or nowait, and validate has already
        // rejected id 0 in those cases. For example, port 8849, nowait and id 3 give
        // port=8849,nowait,id=3.
        if (options.isOffline() || options.isNowait()) optionList.add("id=" + options.getSessionId());
        File configFile = options.getConfigFile();
        if (configFile != null && configFile.getPath().length() > 0) optionList.add("config=" + configFile.getPath());
        List<String> debugOptions = options.getDebugOptions();
        if (debugOptions != null) optionList.addAll(debugOptions);
        StringBuilder result = new StringBuilder();
        for (String e : optionList) {
            if (result.length() > 0) result.append(',');
            result.append(e);
        }
        return result.toString();
    }
}
