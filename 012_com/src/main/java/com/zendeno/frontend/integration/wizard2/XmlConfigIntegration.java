/*
 * Describes a server.xml layout in which the JVM settings sit under a JAVA element, with PROFILER,
 * JVMOPTIONS and PROPERTY children. The element names, the new-element insert position and the
 * server command scripts are taken from this layout. Native library path support is switched off
 * and JVM options are not written inline.
 */
package com.zendeno.frontend.integration.wizard2;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jdom.Element;

public class XmlConfigIntegration extends Host {
    private static final String JAVA_ELEMENT = "JAVA";
    private static final String PROFILER_ELEMENT = "PROFILER";
    private static final String JVM_OPTIONS_ELEMENT = "JVMOPTIONS";
    private static final String NATIVE_LIBRARY_PATH_ELEMENT = "nativelibrarypath";

    public XmlConfigIntegration(String type, String offlineConfigId, String oldType) {
        super(type, offlineConfigId, oldType);
    }

    public String[] getConfigFileNames() {
        return new String[] {"server.xml"};
    }

    public String getConfigFileName() {
        return "server.xml";
    }

    protected Element getJavaElement() {
	// JDOM's getChild returns null when the root has no such child, so callers must handle a
	// missing JAVA element.
	return rootElement.getChild(getJavaElementName());
    }

    protected boolean isNativeLibraryPathSupported() {
        return false;
    }

    protected String getProfilerElementName() {
        return PROFILER_ELEMENT;
    }

    protected String getJvmOptionsElementName() {
        return JVM_OPTIONS_ELEMENT;
    }

    protected String getNativeLibraryPathElementName() {
        return NATIVE_LIBRARY_PATH_ELEMENT;
    }

    protected boolean isJvmOptionsInline() {
        return false;
    }

    protected String getJavaElementName() {
        return JAVA_ELEMENT;
    }
    
    protected String getServerCommand(String command) {
        // The install directory is two levels above the config file; for example config
        // /srv/app/config/server.xml and command "start" on Windows give "/srv/app/startsvr.bat"
        // in quotes, and on other systems the script has no suffix.
        File installDir = configFile.getParentFile().getParentFile();
        File scriptFile = new File(installDir, command + "svr" + (os.isWindows() ? ".bat" : ""));

        try {
            return "\"" + scriptFile.getCanonicalPath() + "\"";
        } catch (IOException ex) {
            // If the canonical path cannot be resolved, null is returned instead of a command.
            return null;
        }
    }

    /**
     * Gives the index in front of the first PROFILER child, or else the index after the last
     * PROPERTY or JVMOPTIONS child. Children [PROPERTY, JVMOPTIONS, X] give 2, [PROPERTY,
     * PROFILER] give 1, and an empty list or one without these names gives 0.
     */
    protected int findInsertIndex(List children) {
        // insert before the profiler element, otherwise after the last property or JVM options element
        int insertIndex = 0;
        int i = 0;

        for (Element element : (List<Element>) children) {
            String name = element.getName();

            if (name.equals(getProfilerElementName())) {
                return i;
            }

            if (name.equals("PROPERTY") || name.equals(JVM_OPTIONS_ELEMENT)) {
                insertIndex = i + 1;
            }

            ++i;
        }

        return insertIndex;
    }
}
