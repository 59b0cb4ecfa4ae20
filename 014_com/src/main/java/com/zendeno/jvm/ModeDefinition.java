/*
 * Describes one mode of a vendor: an interface name, JVM option text, a list of platforms to
 * exclude and profiler options, all read from XML. readSettings also sets the mode as excluded
 * when the vendor's Platform matches a word in that list. buildArguments and buildVendorArguments
 * turn an option template into one command-line string in two steps. First, resolveOptionPatterns
 * keeps or drops the bracketed parts that apply to one platform. Then substitutePlaceholders
 * splits the text into tokens and fills in ${PARAM} and ${LIBRARY}. The owning VendorDefinition
 * creates each mode and supplies the platform through getRegistry.
 */
package com.zendeno.jvm;

import com.welneria.framework.util.StringUtils;
import com.zendeno.platform.Platform;
import com.zendeno.settings.IdentifiedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

public class ModeDefinition extends IdentifiedItem {
    private static final String PARAM_PLACEHOLDER = "${PARAM}";
    private static final String LIBRARY_PLACEHOLDER = "${LIBRARY}";
    /**
     * Matches "[name:value]", where name contains no colon or closing bracket. Group 1 is compared
     * with the platform base name, and group 2 is the text kept on a match, as in "[linux:-Xfoo]".
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("\\[([^:\\]]+):([^\\]]*)\\]");
    private static final String JVM_OPTIONS_TAG = "jvmOptions";
    private static final String EXCLUDE_PLATFORMS_TAG = "excludePlatforms";
    private static final String PROFILER_OPTIONS_TAG = "profilerOptions";
    private static final String INTERFACE_TAG = "interface";
    private VendorDefinition vendor;
    private String interfaceName;
    private String jvmOptions;
    private String excludePlatforms;
    private String profilerOptions;
    private boolean excluded;

    /**
     * pVendor must not be null, because readSettings and both builders call methods on it.
     */
    ModeDefinition(VendorDefinition pVendor) {
        interfaceName = "";
        jvmOptions = "";
        excludePlatforms = "";
        profilerOptions = "";
        excluded = false;
        vendor = pVendor;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public VendorDefinition getVendor() {
        return vendor;
    }

    public String getJvmOptions() {
        return jvmOptions;
    }

    public String getProfilerOptions() {
        return profilerOptions;
    }

    @Override
    public void readSettings(Element pElement) {
        super.readSettings(pElement);
        interfaceName = readString(pElement, INTERFACE_TAG, interfaceName);
        jvmOptions = readString(pElement, JVM_OPTIONS_TAG, jvmOptions);
        excludePlatforms = readString(pElement, EXCLUDE_PLATFORMS_TAG, excludePlatforms);
        profilerOptions = readString(pElement, PROFILER_OPTIONS_TAG, profilerOptions);
        Platform registry = vendor.getRegistry();
        // The checks are substring tests, so "linux,aix" excludes the mode on both platforms. The
        // code only ever sets excluded to true here, so calling readSettings again never clears an
        // earlier exclusion.
        if (registry.isSolaris() && excludePlatforms.contains("solaris")) excluded = true;
        if (registry.isWindows() && excludePlatforms.contains("windows")) excluded = true;
        if (registry.isMacOs() && excludePlatforms.contains("macos")) excluded = true;
        if (registry.isHpux() && excludePlatforms.contains("hpux")) excluded = true;
        if (registry.isAix() && excludePlatforms.contains("aix")) excluded = true;
        if (registry.isLinux() && excludePlatforms.contains("linux")) excluded = true;
        if (registry.isFreeBsd() && excludePlatforms.contains("freebsd")) excluded = true;
    }

    @Override
    public void writeSettings(Element pElement) {
        throw new UnsupportedOperationException();
    }

    public boolean isExcluded() {
        return excluded;
    }

    /**
     * Builds the parameter text from the port and the appender, adds the profiler options after a
     * comma, and puts the result wherever ${PARAM} appears in the template, resolved for the
     * vendor's own platform. For example, port 8849 with no appender and profilerOptions "x" gives
     * the parameter text "port=8849,x".
     */
    public String buildArguments(int pPort, String pSubstitution, ParameterAppender pParameterAppender, String pLibrary) {
        StringBuilder b = new StringBuilder();
        b.append(buildPortOptions(pPort, pParameterAppender));
        if (profilerOptions.length() > 0) {
            b.append(",");
            b.append(profilerOptions);
        }
        return substitutePlaceholders(resolveOptionPatterns(pSubstitution, vendor.getRegistry()), b.toString(), pLibrary);
    }

    /**
     * Unlike buildArguments, this method uses the literal ${PARAM} as the start of the parameter
     * text. Each ${PARAM} in the template therefore becomes "${PARAM},x" (with profilerOptions
     * "x"), so the placeholder survives for later filling. The caller supplies the platform.
     */
    public String buildVendorArguments(String pSubstitution, Platform pPlatform, String pLibrary) {
        StringBuilder b = new StringBuilder();
        b.append(PARAM_PLACEHOLDER);
        if (profilerOptions.length() > 0) {
            b.append(",");
            b.append(profilerOptions);
        }
        return substitutePlaceholders(resolveOptionPatterns(pSubstitution, pPlatform), b.toString(), pLibrary);
    }

    /**
     * Splits the arguments into tokens with StringUtils.addTokens, replaces both placeholders in
     * each token, and joins the tokens with single spaces. An empty token list gives an empty
     * string.
     */
    private String substitutePlaceholders(String pArguments, String pProfilerOptions, String pLibrary) {
        List<String> arguments = new ArrayList<String>();
        StringUtils.addTokens(arguments, pArguments);
        StringBuilder b = new StringBuilder();
        for (String argument : arguments) {
            argument = StringUtils.replaceAll(argument, PARAM_PLACEHOLDER, pProfilerOptions);
            argument = StringUtils.replaceAll(argument, LIBRARY_PLACEHOLDER, pLibrary);
            // Quoting happens after substitution, so a library path that contains spaces stays one
            // quoted argument.
            if (argument.indexOf(' ') > -1) {
                argument = '"' + argument + '"';
            }
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(argument);
        }
        return b.toString();
    }

    private String resolveOptionPatterns(String pOptions, Platform pRegistry) {
        // Only for the vendor key IBM on Solaris: every occurrence of -Xshareclasses:none is
        // removed before the bracket patterns are resolved.
        if (vendor.getKey().equals("IBM") && pRegistry.isSolaris()) {
            pOptions = pOptions.replaceAll("-Xshareclasses:none", "");
        }
        StringBuffer b = new StringBuffer();
        Matcher matcher = PARAM_PATTERN.matcher(pOptions);
        // Each bracketed group is replaced by its trimmed value when its name equals the platform
        // base name, and is removed otherwise. For example, with base name "linux", "-a [linux:
        // -b] [aix:-c]" becomes "-a -b ".
        while (matcher.find()) {
            if (matcher.group(1).equals(pRegistry.getBaseName())) {
                matcher.appendReplacement(b, matcher.group(2).trim());
            } else {
                matcher.appendReplacement(b, "");
            }
        }
        // appendTail copies the text after the last match; without it, everything after the final
        // bracket would be lost.
        matcher.appendTail(b);
        return b.toString();
    }

    private String buildPortOptions(int pPort, ParameterAppender pParameterAppender) {
        StringBuffer b = new StringBuffer();
        // A port of 0 adds no port entry at all.
        if (pPort != 0) {
            b.append("port=");
            b.append(pPort);
        }
        // A null appender is allowed and adds nothing.
        if (pParameterAppender != null) {
            pParameterAppender.appendTo(b);
        }
        return b.toString();
    }

    @Override
    protected String defaultName() {
        return "";
    }

    /**
     * Callback through which callers add further comma-separated parameters after the port part.
     */
    public static interface ParameterAppender {
        void appendTo(StringBuffer pBuffer);
    }

    public static class RawParameter implements ParameterAppender {
        private String value;

        public RawParameter(String pValue) {
            value = pValue;
        }

        @Override
        public void appendTo(StringBuffer pBuffer) {
            // Adds nothing for an empty value. Otherwise it always writes a comma first, even into
            // an empty buffer, so with no port the text is ",value".
            if (value.length() > 0) {
                pBuffer.append(',');
                pBuffer.append(value);
            }
        }
    }

    public static class NamedParameter implements ParameterAppender {
        private String id;
        private String config;
        private String type;

        public NamedParameter(String pId, String pConfig, String pType) {
            id = pId;
            config = pConfig;
            type = pType;
        }

        @Override
        public void appendTo(StringBuffer pBuffer) {
            // Adds a comma only when something comes before, then the type, then the id and config
            // when they are not null. For example, port 8849, type "t", id "5" and config null
            // give "port=8849,t,id=5".
            if (pBuffer.length() > 0) {
                pBuffer.append(",");
            }
            pBuffer.append(type);
            if (id != null) {
                pBuffer.append(",id=");
                pBuffer.append(id);
            }
            if (config != null) {
                pBuffer.append(",config=");
                pBuffer.append(config);
            }
        }
    }
}
