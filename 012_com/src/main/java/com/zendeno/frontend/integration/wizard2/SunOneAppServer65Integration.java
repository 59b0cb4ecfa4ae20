/*
 * Start-script integration for a Windows server whose Java settings are read from
 * HKEY_LOCAL_MACHINE under a key built from the given server version. readRegistry fills the
 * JavaArgs, LibPath and ClassPath fields that getNativeLibraryPath and getStartCommand use, so it
 * must succeed before either is called. The start command runs the engine class with those values
 * plus whatever JAVA_OPTS holds when the script runs.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

public class SunOneAppServer65Integration extends ServerStartScriptIntegration {
    private static final String REGISTRY_BASE_KEY = "Software\\iPlanet\\Application Server\\";
    private static final String REGISTRY_JAVA_KEY = "\\Java";

    private String serverVersion;

    private String javaArgs;
    private String libPath;
    private String classPath;

    public SunOneAppServer65Integration(String serverVersion, String fileName) {
        super(fileName);
        this.serverVersion = serverVersion;
    }

    public boolean readRegistry() {
        // For serverVersion "6.5" this is Software\iPlanet\Application Server\6.5\Java.
        String javaKeyName = REGISTRY_BASE_KEY + serverVersion + REGISTRY_JAVA_KEY;
        javaArgs = (String) WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, javaKeyName, "JavaArgs");
        libPath = (String) WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, javaKeyName, "LibPath");
        classPath = (String) WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, javaKeyName, "ClassPath");
        // All three values are required; if any one is missing, a message is shown and false is
        // returned.
        if (javaArgs == null || libPath == null || classPath == null) {
            FrontendUtil.showMessage(context, "No installation of " + getName4() + " could be\n" +
                    "found in the registry.", 0);
            return false;
        }
        return true;
    }

    protected String getStartScriptBaseName() {
        return "start_ias_zendeno";
    }

    protected String getServerExecutable() {
        return "kjs.exe";
    }

    protected String getNativeLibraryPath() {
        // The registry LibPath is appended after the superclass path, joined with the OS path
        // separator.
        return super.getNativeLibraryPath() + os.getPathSeparator() + libPath;
    }

    protected String getStartCommand() {
        StringBuffer command = new StringBuffer();
        command.append("java ");
        // %JAVA_OPTS% is written literally and expanded by the script's shell at run time. The
        // result has the form "java %JAVA_OPTS% <JavaArgs> -classpath <ClassPath>
        // com.kivasoft.engine.Engine".
        command.append('%').append("JAVA_OPTS").append('%').append(' ');
        command.append(javaArgs);
        command.append(" -classpath ").append(classPath);
        command.append(" com.kivasoft.engine.Engine");
        return command.toString();
    }
}
