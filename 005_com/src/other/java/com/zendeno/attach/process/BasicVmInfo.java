/*
 * Describes a Windows process for which no perf data is read, filling in what can be learned from
 * its loaded modules and from the profiled-JVM registry. Bitness comes from NativeAttach and the
 * Java home from the path of jvm.dll. The remaining state comes from a registry entry when one
 * exists, or from whether jprofilerti.dll is loaded when none does. Property, user and JMX queries
 * have no source here and return null.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.ProfiledJvmRegistry;

import java.io.File;
import java.io.IOException;

class BasicVmInfo extends VmInfo {

    private final boolean is64Bit;

    private final boolean loaded;
    private final boolean offline;
    private final boolean guiConnected;
    private final String protocol;
    private final int port;

    public BasicVmInfo(int pid, String configDir, boolean checkProcess) throws IOException, AttachException {
        super(pid);
        is64Bit = NativeAttach.is64BitProcess(pid);
        String jvmDllPath = NativeAttach.findModulePath(pid, "jvm.dll");
        if (jvmDllPath != null) {
            // Walks three levels up from the DLL, so C:\jre\bin\server\jvm.dll yields C:\jre; any
            // missing level leaves javaHome unset.
            File serverDir = new File(jvmDllPath).getParentFile();
            if (serverDir != null) {
                File binDir = serverDir.getParentFile();
                if (binDir != null) {
                    File jreDir = binDir.getParentFile();
                    if (jreDir != null) {
                        this.javaHome = jreDir.getCanonicalPath();
                    }
                }
            }
        }
        // With checkProcess set, a process without jvm.dll is rejected; without it, such a process
        // is still described.
        if (checkProcess && jvmDllPath == null) {
            System.out.println("did not find jvm.dll");
            throw new AttachException("process " + pid + " did not load jvm.dll");
        }
        ProfiledJvm profiledJvm = null;
        // Any failure while looking up the registry is ignored and handled as if no entry existed.
        try {
            profiledJvm = ProfiledJvmRegistry.findProfiledJvm(pid, configDir);
        } catch (Exception e) {
        }
        if (profiledJvm != null) {
            displayName = profiledJvm.getLogFile();
            loaded = profiledJvm.isAutoStart();
            offline = profiledJvm.isSecure();
            guiConnected = profiledJvm.isDebug();
            protocol = profiledJvm.getHost();
            port = profiledJvm.getBufferSize();
        } else {
            displayName = "<process information unavailable>";
            boolean zendenoLoaded = false;
            try {
                zendenoLoaded = NativeAttach.findModulePath(pid, "jprofilerti.dll") != null;
            } catch (IOException e) {
                // A failed module lookup is only rethrown when checkProcess is set; otherwise the
                // process counts as not loaded.
                if (checkProcess) {
                    throw e;
                }
            }
            loaded = zendenoLoaded;
            offline = false;
            guiConnected = false;
            protocol = null;
            port = 0;
        }
    }

    /**
     * Always false for a process described this way.
     */
    @Override
    public boolean isCompatible() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public boolean isGuiConnected() {
        return guiConnected;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getJmxAddress() {
        return null;
    }

    @Override
    public void dumpProperties() {
    }

    @Override
    public boolean isLocalVm() {
        return false;
    }

    @Override
    public String getProperty(String name) {
        return null;
    }

    @Override
    public boolean isVm64Bit() {
        return is64Bit;
    }

    @Override
    public String getUser() {
        return null;
    }
}
