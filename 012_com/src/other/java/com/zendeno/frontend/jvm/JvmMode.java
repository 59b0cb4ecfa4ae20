/*
 * Describes one execution mode of a virtual machine vendor and turns it into command line text.
 * readXml loads the mode's attributes and marks the mode excluded when the owning vendor's
 * platform appears in excludePlatforms, and JvmVersion skips excluded modes. buildJvmArguments and
 * buildProfilerArguments fill a ${PARAM} placeholder with agent options. Both then pass the result
 * through resolveConditionals, which keeps or drops bracketed [key:body] sections. The ArgAppender
 * implementations let callers add extra agent options right after the port.
 */
package com.zendeno.frontend.jvm;

import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.platform.Platform;
import com.zendeno.model.ConfigNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.oro.text.regex.Perl5Compiler;
import org.jdom.Element;

/**
 * An execution mode for a virtual machine
 */
public class JvmMode extends ConfigNode
{

    private static final String PARAM_PLACEHOLDER = "${PARAM}";
    /**
     * Matches [key:body] where the key has no colon or closing bracket and the body has no closing
     * bracket, for example [linux:-Dx=1].
     */
    private static final Pattern conditionalPattern = Pattern.compile("\\[([^:\\]]+):([^\\]]*)\\]");
    /**
     * Matches the whole whitespace-free token around ${PARAM} and captures the text before and
     * after it, so the token can be quoted as one unit.
     */
    private static final Pattern paramPattern = Pattern.compile("(\\S*)\\$\\{PARAM\\}(\\S*)");

    private static final String JVM_OPTIONS_ATTR = "jvmOptions";
    private static final String EXCLUDE_PLATFORMS_ATTR = "excludePlatforms";
    private static final String PROFILER_OPTIONS_ATTR = "profilerOptions";
    private static final String INTERFACE_ATTR = "interface";

    /**
     * Owning vendor. Its platform drives both the exclusion check in readXml and the conditional
     * key in buildJvmArguments, so it must be non-null before readXml runs.
     */
    private JvmVendor vendor;

    private String interfaceType = "";
    private String jvmOptions = "";
    private String excludePlatforms = "";
    private String profilerOptions = "";
    private boolean excluded = false;

    JvmMode(JvmVendor vendor)
    {
        this.vendor = vendor;
    }

    public String getInterfaceType()
    {
        return interfaceType;
    }

    public JvmVendor getVendor()
    {
        return vendor;
    }

    public String getJvmOptions()
    {
        return jvmOptions;
    }

    public String getProfilerOptions()
    {
        return profilerOptions;
    }

    public void readXml(Element modeElement)
    {
        super.readXml(modeElement);

        interfaceType = readString(modeElement, INTERFACE_ATTR, interfaceType);
        jvmOptions = readString(modeElement, JVM_OPTIONS_ATTR, jvmOptions);
        excludePlatforms = readString(modeElement, EXCLUDE_PLATFORMS_ATTR, excludePlatforms);
        profilerOptions = readString(modeElement, PROFILER_OPTIONS_ATTR, profilerOptions);

        Platform platform = vendor.getPlatform();
        // Each check is a plain substring test, so an excludePlatforms value such as
        // "windows,linux" excludes the mode on both platforms. The flag is only ever set here and
        // never cleared.
        if (platform.isSolaris() && excludePlatforms.indexOf("solaris") > -1)
            excluded = true;
        if (platform.isWindows() && excludePlatforms.indexOf("windows") > -1)
            excluded = true;
        if (platform.isMacOs() && excludePlatforms.indexOf("macos") > -1)
            excluded = true;
        if (platform.isHpUx() && excludePlatforms.indexOf("hpux") > -1)
            excluded = true;
        if (platform.isAix() && excludePlatforms.indexOf("aix") > -1)
            excluded = true;
        if (platform.isLinux() && excludePlatforms.indexOf("linux") > -1)
            excluded = true;
    }

    public void save(Element element)
    {
        throw new UnsupportedOperationException();
    }

    public String toString()
    {
        {
            return getLabel();
        }
    }

    public boolean isExcluded()
    {
        return excluded;
    }

    /**
     * Assembles the VM command line parameter: the ${PARAM} placeholder in the format is replaced with the agent
     * options, then the platform specific sections are resolved.
     * 
     * @param port
     *            The port the profiler will listen to
     * @param format
     *            the template containing the ${PARAM} placeholder
     */
    public String buildJvmArguments(int port, String format, ArgAppender serverArgs)
    {
        StringBuffer buf = new StringBuffer();
        // Agent options start with the port, then any ArgAppender text, then the profiler options.
        // For example, port 8849 with ServerArgs("a", null) and profilerOptions "x=1" gives
        // "port=8849,nowait,id=a,x=1".
        buf.append(buildPortOption(port, serverArgs));
        if (profilerOptions.length() > 0)
        {
            buf.append(",");
            buf.append(profilerOptions);
        }

        String optionsStr = buf.toString();

        String ret;
        // Only a space at index 1 or later triggers the quoting branch.
        if (optionsStr.indexOf(' ') > 0)
        {
            // the agent params contain a space, so put them in quotes
            Matcher m = paramPattern.matcher(format);
            // quotemeta backslash-escapes the options, and Matcher.replaceAll reads those escapes
            // as literal characters, so a $ in the options is not taken as a group reference. For
            // example, "-agentlib:p=${PARAM}" with options "port=1,a b" becomes that whole token
            // with the options inserted, wrapped in double quotes.
            ret = m.replaceAll("\"$1" + Perl5Compiler.quotemeta(optionsStr) + "$2\"");
        }
        else
        {
            ret = StringUtils.replaceAll(format, PARAM_PLACEHOLDER, optionsStr);
        }

        // Sections keyed by the platform base name survive, and every other [key:body] section is
        // removed.
        return resolveConditionals(ret, vendor.getPlatform().getBaseName());
    }

    /**
     * Unlike buildJvmArguments, this keeps the placeholder: ${PARAM} in args is replaced by
     * ${PARAM} followed by the profiler options. For example, "-p ${PARAM}" with options "a=1"
     * becomes "-p ${PARAM},a=1". Conditionals are then resolved against paramSuffix rather than
     * the platform name.
     */
    public String buildProfilerArguments(String args, String paramSuffix)
    {
        StringBuffer buf = new StringBuffer(PARAM_PLACEHOLDER);
        if (profilerOptions.length() > 0)
        {
            buf.append(",");
            buf.append(profilerOptions);
        }

        String ret = StringUtils.replaceAll(args, PARAM_PLACEHOLDER, buf.toString());

        return resolveConditionals(ret, paramSuffix);
    }

    // keeps the body of [key:body] sections whose key equals the param key, drops the other sections
    private String resolveConditionals(String template, String paramKey)
    {
        StringBuffer resultBuf = new StringBuffer();

        Matcher m = conditionalPattern.matcher(template);
        // appendReplacement copies the text before each match and then either the trimmed body or
        // nothing, and appendTail adds whatever follows the last section. With key linux,
        // "a[linux: b ][windows:c]d" gives "abd".
        while (m.find())
        {
            String condition = m.group(1);
            if (condition.equals(paramKey))
                m.appendReplacement(resultBuf, m.group(2).trim());
            else
                m.appendReplacement(resultBuf, "");
        }
        m.appendTail(resultBuf);

        return resultBuf.toString();
    }

    private String buildPortOption(int port, ArgAppender serverArgs)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("port=");
        buf.append(port);
        // A null appender adds nothing after the port.
        if (serverArgs != null)
            serverArgs.appendTo(buf);

        return buf.toString();
    }

    protected String getNodeName()
    {
        return "";
    }

    /**
     * Callback that appends extra comma-separated agent options directly after the port option in
     * buildJvmArguments.
     */
    public interface ArgAppender
    {
        public void appendTo(StringBuffer buffer);
    }

    public static class OptionsSuffix implements ArgAppender
    {
        private String argument;

        public OptionsSuffix(String argument)
        {
            this.argument = argument;
        }

        public void appendTo(StringBuffer buffer)
        {
            // An empty argument adds nothing, so no stray comma appears.
            if (argument.length() > 0)
            {
                buffer.append(',');
                buffer.append(argument);
            }
        }
    }

    public static class ServerArgs implements ArgAppender
    {
        private String id;
        private String config;

        public ServerArgs(String id, String config)
        {
            this.id = id;
            this.config = config;
        }

        /**
         * The nowait flag and the id are always written, and config only when it is non-null. For
         * example, ServerArgs("s1", "c.xml") appends ",nowait,id=s1,config=c.xml".
         */
        public void appendTo(StringBuffer buffer)
        {
            buffer.append(",nowait");
            buffer.append(",id=").append(id);
            if (config != null)
                buffer.append(",config=").append(config);
        }

    }

}
