/*
 * Describes one JVM mode of a vendor and turns a command template into a concrete command line.
 * read loads the interface name, JVM options, excluded platforms and profiler options. It marks
 * the mode excluded when the vendor's host platform is named in the exclusion string. Building a
 * command first resolves platform brackets in the template, then splits it into arguments and
 * substitutes the parameter and library placeholders. The parameter value is either port and
 * option text produced through an OptionAppender, or the placeholder itself so it can be filled in
 * later.
 */
package com.zendeno.jvm;

import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.backend.XmlConfigNode;
import com.zendeno.platform.HostPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

public class ModeConfig extends XmlConfigNode
{
    private static final String PARAM_PLACEHOLDER       = "${PARAM}";

    private static final String LIBRARY_PLACEHOLDER     = "${LIBRARY}";

    /**
     * Matches [os:text]. Group 1 is the OS name, without a colon or bracket; group 2 is the text
     * up to the closing bracket and may be empty.
     */
    private static final Pattern BRACKET_PATTERN        = Pattern.compile("\\[([^:\\]]+):([^\\]]*)\\]");

    private static final String JVM_OPTIONS_KEY         = "jvmOptions";
    private static final String EXCLUDE_PLATFORMS_KEY  = "excludePlatforms";
    private static final String PROFILER_OPTIONS_KEY   = "profilerOptions";
    private static final String INTERFACE_KEY          = "interface";

    private VendorConfig vendor;
    private String interfaceName    = "";
    private String jvmOptions       = "";
    private String excludePlatforms = "";
    private String profilerOptions  = "";

    private boolean excluded      = false;

    ModeConfig(VendorConfig vendor)
    {
        this.vendor = vendor;
    }
    public String getInterfaceName()
    {
        return this.interfaceName;
    }

    public VendorConfig getVendor()
    {
        return this.vendor;
    }

    public String getJvmOptions()
    {
        return this.jvmOptions;
    }

    public String getProfilerOptions()
    {
        return this.profilerOptions;
    }

    @Override
    public void read(Element element)
    {
        super.read(element);
        interfaceName = readString(element, INTERFACE_KEY, interfaceName);
        jvmOptions = readString(element, JVM_OPTIONS_KEY, jvmOptions);
        excludePlatforms = readString(element, EXCLUDE_PLATFORMS_KEY, excludePlatforms);
        profilerOptions = readString(element, PROFILER_OPTIONS_KEY, profilerOptions);

        // Exclusion is a substring test against the host platform: for example, excludePlatforms
        // set to windows,linux excludes the mode on either. The flag is only ever set here, never
        // cleared.
        HostPlatform p = vendor.getOwner();
        if (p.isSolaris() && excludePlatforms.contains("solaris"))
            excluded = true;
        if (p.isWindows() && excludePlatforms.contains("windows"))
            excluded = true;
        if (p.isMacOs() && excludePlatforms.contains("macos"))
            excluded = true;
        if (p.isHpux() && excludePlatforms.contains("hpux"))
            excluded = true;
        if (p.isAix() && excludePlatforms.contains("aix"))
            excluded = true;
        if(p.isLinux() && excludePlatforms.contains("linux"))
            excluded = true;
        if(p.isFreeBsd() && excludePlatforms.contains("freebsd"))
            excluded = true;
    }

    @Override
    public void write(Element element)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isExcluded()
    {
        return excluded;
    }

    /**
     * Example: port 8849 with ExtraOptions a=1 and profiler options p gives port=8849,a=1,p, which
     * replaces ${PARAM} in each argument. Brackets are resolved for the vendor's own host
     * platform, not for a caller-supplied one.
     */
    public String buildCommandWithPort(int port, String command, OptionAppender identifiedOption, String library)
    {
        StringBuilder b = new StringBuilder();
        b.append(buildPortOptions(port, identifiedOption));
        if (profilerOptions.length() > 0)
        {
            b.append(",");
            b.append(profilerOptions);
        }
        return expandTemplate(resolveBrackets(command, vendor.getOwner()), b.toString(), library);
    }

    /**
     * The value starts with the placeholder itself, so an argument x${PARAM} becomes x${PARAM},p
     * when the profiler options are p. The placeholder therefore survives for later substitution;
     * with no profiler options, only library substitution and quoting change the argument.
     */
    public String buildCommand(String command, HostPlatform platform, String library)
    {
        StringBuilder b = new StringBuilder(PARAM_PLACEHOLDER);
        if (profilerOptions.length() > 0)
        {
            b.append(",");
            b.append(profilerOptions);
        }
        return expandTemplate(resolveBrackets(command, platform), b.toString(), library);
    }

    private String expandTemplate(String template, String sessionId, String library)
    {
        List<String> args = new ArrayList<String>();
        ArgumentSplitter.splitArguments(args, template);
        StringBuilder b = new StringBuilder();
        for(String arg : args)
        {
            String expandedArg = ArgumentSplitter.replace(arg, PARAM_PLACEHOLDER, sessionId);
            expandedArg = ArgumentSplitter.replace(expandedArg, LIBRARY_PLACEHOLDER, library);
            // Arguments that contain a space after substitution are wrapped in double quotes, and
            // all arguments are joined with single spaces.
            if (expandedArg.indexOf(' ') > -1)
                expandedArg = "\"" + expandedArg + "\"";
            if (b.length() > 0)
                b.append(' ');
            b.append(expandedArg);
        }
        return b.toString();
    }

    private String resolveBrackets(String options, HostPlatform platform)
    {
        // For one vendor id on one platform, a specific shared-classes option is removed from the
        // template before bracket handling.
        if (vendor.getId().equals("IBM"))
        {
            if (platform.isSolaris())
            {
                options = options.replaceAll("-Xshareclasses:none", "");
            }
        }

        StringBuffer b = new StringBuffer();
        Matcher m = BRACKET_PATTERN.matcher(options);
        // Each bracket group is kept, trimmed and without brackets, only when its OS name equals
        // the platform's base OS; otherwise it is removed. Example: [linux: -Xa ] -Xb gives -Xa
        // -Xb where getBaseOs returns linux, and " -Xb" elsewhere.
        while (m.find())
        {
            if (m.group(1).equals(platform.getBaseOs()))
                m.appendReplacement(b, m.group(2).trim());
            else
                m.appendReplacement(b, "");
        }
        // appendTail copies the text after the last match. Without it, the rest of the template
        // would be lost.
        m.appendTail(b);
        return b.toString();
    }

    private String buildPortOptions(int port, OptionAppender identifiedOption)
    {
        StringBuffer b = new StringBuffer();
        // Port 0 means no port option, so the result is empty unless an appender adds text.
        if (port != 0)
        {
            b.append("port=");
            b.append(port);
        }
        if (identifiedOption != null)
            identifiedOption.appendTo(b);
        return b.toString();
    }

    @Override
    protected String getRootName()
    {
        return "";
    }

    /**
     * Adds the option value plus optional id and config entries. The comma before the value is
     * added only when the buffer already holds text: after port=8849, value v with id w1 yields
     * port=8849,v,id=w1.
     */
    public static class IdentifiedOptions implements OptionAppender
    {
        private String workerId;
        private String configPath;
        private String optionValue;

        public IdentifiedOptions(String workerId, String configPath, String optionValue)
        {
            this.workerId = workerId;
            this.configPath = configPath;
            this.optionValue = optionValue;
        }

        @Override
        public void appendTo(StringBuffer b)
        {
            if (b.length() > 0)
                b.append(",");
            b.append(optionValue);
            if (workerId != null)
            {
                b.append(",id=");
                b.append(workerId);
            }
            if (configPath != null)
            {
                b.append(",config=");
                b.append(configPath);
            }
        }
    }

    /**
     * Adds a comma and the extra text without checking the buffer. An empty string adds nothing.
     */
    public static class ExtraOptions implements OptionAppender
    {
        private String extra;

        public ExtraOptions(String extra)
        {
            this.extra = extra;
        }

        @Override
        public void appendTo(StringBuffer b)
        {
            if (extra.length() > 0)
            {
                b.append(',');
                b.append(extra);
            }
        }
    }

    /**
     * Lets callers append their own comma-separated entries to the port option text built by
     * buildPortOptions.
     */
    public static interface OptionAppender
    {
        public void appendTo(StringBuffer b);
    }

}
