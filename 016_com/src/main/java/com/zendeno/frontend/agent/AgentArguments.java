/*
 * Builds the JVM command-line fragment that loads the native agent: an -agentpath option whose
 * library and parameter parts come from a template, with a class-sharing switch in front on OpenJ9
 * JVMs. buildAgentArgs drives the flow. buildOptions joins the port with whatever an OptionWriter
 * appends, and expandTemplate puts that string and the library path into the template.
 * OptionWriter implementations append to the same buffer after the port, so each decides its own
 * separators. JvmType and JvmInfo carry the JVM kind that selects the prefix.
 */
package com.zendeno.frontend.agent;

import com.welneria.framework.util.Describable;
import com.welneria.framework.util.StringUtils;
import com.zendeno.platform.Environment;

import java.util.ArrayList;
import java.util.List;

public class AgentArguments
{
    private static final String PARAM_PLACEHOLDER = "${PARAM}";
    private static final String LIBRARY_PLACEHOLDER = "${LIBRARY}";
    /**
     * Expands to -agentpath:<library>=<params>. For library /opt/a.so and params port=8849 the
     * result is -agentpath:/opt/a.so=port=8849.
     */
    private static final String AGENT_PATH_TEMPLATE = "-agentpath:" + LIBRARY_PLACEHOLDER + "=" + PARAM_PLACEHOLDER;

    /**
     * jvmInfo and its JvmType must be non-null, since isOpenJ9 is called on them. Both OPENJ9 and
     * OLD_OPENJ9 get the -Xshareclasses:none prefix, including its trailing space.
     */
    public static String buildAgentArgs(int port, OptionWriter startupOption, String agentLibraryName, JvmInfo jvmInfo)
    {
        StringBuilder buf = new StringBuilder();
        // class data sharing is switched off for OpenJ9 JVMs
        if (jvmInfo.getJvmType().isOpenJ9())
        {
            buf.append("-Xshareclasses:none ");
        }
        buf.append(expandTemplate(AGENT_PATH_TEMPLATE, buildOptions(port, startupOption), agentLibraryName));
        return buf.toString();
    }

    private static String expandTemplate(String template, String params, String agentLibraryName)
    {
        List<String> tokens = new ArrayList<String>();
        StringUtils.tokenize(tokens, template);
        StringBuilder result = new StringBuilder();
        // Each template token gets both placeholders substituted, is wrapped in double quotes if
        // the result holds a space, and is joined to the previous token by one space. A library
        // under "/my dir/" therefore yields one quoted argument holding the whole -agentpath
        // option.
        for (String token : tokens)
        {
            String s = StringUtils.replace(token, PARAM_PLACEHOLDER, params);
            s = StringUtils.replace(s, LIBRARY_PLACEHOLDER, agentLibraryName);
            if (s.indexOf(' ') > -1)
            {
                s = '"' + s + '"';
            }
            if (result.length() > 0)
            {
                result.append(' ');
            }
            result.append(s);
        }
        return result.toString();
    }

    private static String buildOptions(int port, OptionWriter startupOption)
    {
        StringBuilder buf = new StringBuilder();
        // A port of 0 adds no port entry and leaves the buffer empty for the option writer. With
        // port 8849 and LoopbackOption("nowait", true) the result is port=8849,loopback,nowait.
        if (port != 0)
        {
            buf.append("port=");
            buf.append(port);
        }
        if (startupOption != null)
        {
            startupOption.appendTo(buf);
        }
        return buf.toString();
    }

    public interface OptionWriter
    {
        void appendTo(StringBuilder buf);
    }

    /**
     * Appends a loopback flag and a raw option string, each with a leading comma. options must be
     * non-null because its length is read, and an empty string adds nothing.
     */
    public static class LoopbackOption implements OptionWriter
    {
        private String options;
        private boolean loopback;

        public LoopbackOption(String options, boolean loopback)
        {
            this.options = options;
            this.loopback = loopback;
        }

        @Override
		public void appendTo(StringBuilder buf)
        {
            if (loopback)
            {
                buf.append(",loopback");
            }
            if (options.length() > 0)
            {
                buf.append(',');
                buf.append(options);
            }
        }
    }

    public static class AgentPathOption implements OptionWriter
    {
        private String agentId;
        private String configFile;
        private String agentPath;

        public AgentPathOption(String agentId, String configFile, String agentPath)
        {
            this.agentId = agentId;
            this.configFile = configFile;
            this.agentPath = agentPath;
        }

        @Override
		public void appendTo(StringBuilder buf)
        {
            // A comma is written only when something precedes it, so with port 0 the output starts
            // directly with agentPath, e.g. lib,id=3,config=c.xml. A null agentId or configFile
            // omits that entry.
            if (buf.length() > 0)
            {
                buf.append(",");
            }
            buf.append(agentPath);
            if (agentId != null)
            {
                buf.append(",id=");
                buf.append(agentId);
            }
            if (configFile != null)
            {
                buf.append(",config=");
                buf.append(configFile);
            }
        }
    }

    /**
     * toString returns the display name, so lists of these constants show the message text. Only
     * OLD_OPENJ9 reports runtimeConfigurable as false.
     */
    public enum JvmType implements Describable
    {
        HOTSPOT(AgentMessages.text("jvm.type.hot.spot"), true, AgentMessages.text("jvm.type.hot.spot.description", "Most OpenJDK JVMs and the Oracle JVMs are Hotspot JVMs")),
        OPENJ9(AgentMessages.text("jvm.type.openj9"), true, AgentMessages.text("jvm.type.openj9.description", "This includes 8u281+, 11.0.11+ and Java 17+")),
        OLD_OPENJ9(AgentMessages.text("jvm.type.old.openj9"), false, AgentMessages.text("jvm.type.old.openj9.description", "For older OpenJ9 or IBM JVMs, ZendeNo cannot apply new profiling settings at runtime.<p>The connection options on the the \"Startup mode\" step of the wizard will be limited.</p>"));

        private final String displayName;
        private final boolean runtimeConfigurable;
        private final String description;

        JvmType(String displayName, boolean runtimeConfigurable, String description)
        {
            this.displayName = displayName;
            this.runtimeConfigurable = runtimeConfigurable;
            this.description = description;
        }

        public boolean isRuntimeConfigurable()
        {
            return runtimeConfigurable;
        }

        public boolean isOpenJ9()
        {
            return this == OLD_OPENJ9 || this == OPENJ9;
        }

        @Override
        public String getDescription()
        {
            return description;
        }

        @Override
        public String toString()
        {
            return displayName;
        }
    }

    public static class JvmInfo
    {
        private final JvmType jvmType;

        public JvmInfo(JvmType jvmType)
        {
            this.jvmType = jvmType;
        }

        public JvmType getJvmType()
        {
            return jvmType;
        }
    }

    /**
     * The resolved path is the kind of value buildAgentArgs takes as agentLibraryName, filling the
     * library part of the -agentpath option.
     */
    public static String getAgentLibraryName(Environment environment)
    {
        return environment.getPath("jprofilerti");
    }
}
