/*
 * Describes a local JVM from the counters in its hsperfdata file. The constructor derives the temp
 * dir and user from the file's location and reads the counters through PerfDataReader into a map.
 * It then rejects VMs whose capability string does not start with '1' and derives the Java home
 * and a display name. Every later query reads that one map, so the values reflect the moment of
 * construction.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.elevated.AgentTempDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HsperfVmInfo extends VmInfo {
    /**
     * Each name yields a quoted and an unquoted pattern, tried in that order, so a display name
     * set in either form is picked up.
     */
    private static final Collection<Pattern> DISPLAY_NAME_PATTERNS =
            compilePatterns("zendeno.displayName", "visualvm.display.name");
    private static final Pattern MODULE_NAME_PATTERN = Pattern.compile("-Dexe4j.moduleName=(.*)");
    private final Map<String, Object> perfData;
    private final String user;
    private final boolean compatible;

    public static class UnsupportedVmException extends Exception {

    }

    public HsperfVmInfo(File fileName, int pid, boolean elevated) throws PerfDataException, UnsupportedVmException {
        super(pid);
        compatible = AgentTempDirs.shouldCheckMountNamespace(pid, elevated);
        // Expects a layout of <tempDir>/hsperfdata_<user>/<pid>; for example,
        // /tmp/hsperfdata_app/1234 gives user "app" and tempDir /tmp.
        File tempDir = fileName.getParentFile().getParentFile();
        user = fileName.getParentFile().getName().substring("hsperfdata_".length());
        perfData = PerfDataReader.readPerfData(tempDir, user, pid);
        // Runs before any property is read, so an unsupported VM fails construction before a
        // display name is resolved.
        checkCapabilities();
        javaHome = getProperty("java.property.java.home");
        displayName = resolveExecutable().trim();
    }

    /**
     * Falls back from a name found in vmArgs, to the launch command, to the Java home, and finally
     * to a fixed placeholder; empty values are skipped the same way as missing ones.
     */
    private String resolveExecutable() {
        String nameWithOptions = findJavaHome();
        if (isNonEmpty(nameWithOptions)) {
            return nameWithOptions;
        }
        String javaCommand = getProperty("sun.rt.javaCommand");
        if (isNonEmpty(javaCommand)) {
            return javaCommand;
        }
        String javaHome = getProperty("java.property.java.home");
        if (isNonEmpty(javaHome)) {
            return javaHome;
        }
        return "<unknown>";
    }

    private boolean isNonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private void checkCapabilities() throws UnsupportedVmException {
        Object capsObj = perfData.get("sun.rt.jvmCapabilities");
        if (!(capsObj instanceof String)) {
            throw new UnsupportedVmException();
        }
        String caps = (String) capsObj;
        // An empty string, or one whose first character is not '1', is rejected, as is a missing
        // or non-string counter.
        if (caps.isEmpty() || caps.charAt(0) != '1') {
            throw new UnsupportedVmException();
        }
    }

    @Override
    public boolean isCompatible() {
        return compatible;
    }

    @Override
    public boolean isLoaded() {
        // A missing counter becomes the string "null" and therefore false; only a value reading
        // "true", in any letter case, gives true.
        return getBooleanProperty("zendeno.loaded");
    }

    @Override
    public boolean isOffline() {
        return getBooleanProperty("zendeno.offline");
    }

    @Override
    public boolean isGuiConnected() {
        return getBooleanProperty("zendeno.guiConnected");
    }

    @Override
    public String getProtocol() {
        Object value = perfData.get("zendeno.protocol");
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    @Override
    public int getPort() {
        try {
            Object value = perfData.get("zendeno.port");
            // Returns -1 both when the counter is absent and when it is not a decimal integer.
            if (value == null) {
                return -1;
            }
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void dumpProperties() {
        for (Map.Entry<String, Object> entry : perfData.entrySet()) {
            System.err.println(entry.getKey() + '=' + entry.getValue());
        }
    }

    @Override
    public String getProperty(String name) {
        Object value = perfData.get(name);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    @Override
    public boolean isVm64Bit() {
        String vmName = getProperty("java.property.java.vm.name");
        // JRockit encodes the architecture in its version string, so only "x86_64" there means
        // 64-bit.
        if (vmName != null && vmName.contains("JRockit")) {
            String vmVersion = getProperty("java.property.java.vm.version");
            if (vmVersion != null && vmVersion.contains("x86_64")) {
                return true;
            }
            return false;
        }
        // For SAP VMs, a missing info string is taken as 64-bit, as is one naming amd64 or x86_64.
        if (vmName != null && vmName.startsWith("SAP")) {
            String vmInfo = getProperty("java.property.java.vm.info");
            if (vmInfo == null || vmInfo.contains("amd64") || vmInfo.contains("x86_64")) {
                return true;
            }
            return false;
        }
        // Other VMs count as 64-bit when their name contains "64"; a missing name gives false.
        return contains64(vmName);
    }

    @Override
    public boolean isLocalVm() {
        return true;
    }

    private static boolean contains64(String s) {
        if (s == null) {
            return false;
        }
        return s.contains("64");
    }

    @Override
    public String getJmxAddress() {
        String value = getProperty("sun.management.JMXConnectorServer.address");
        return value;
    }

    private boolean getBooleanProperty(String propertyName) {
        return Boolean.parseBoolean(String.valueOf(perfData.get(propertyName)));
    }

    @Override
    public String getUser() {
        return user;
    }

    private String findJavaHome() {
        String vmArgs = getProperty("java.rt.vmArgs");
        if (vmArgs != null) {
            // The first pattern to match wins; for example, -Dzendeno.displayName='My Server'
            // yields My Server.
            for (Pattern pattern : DISPLAY_NAME_PATTERNS) {
                Matcher matcher = pattern.matcher(vmArgs);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }

            Matcher matcher = MODULE_NAME_PATTERN.matcher(vmArgs);
            if (matcher.find()) {
                String fullName = matcher.group(1);
                // Tries the whole captured text first, then cuts it at each space from the right
                // until an existing file is found. For "C:\My App\run.exe -x", the second try,
                // "C:\My App\run.exe", is returned if it exists, and "C:\My" is tried last.
                int spaceIndex = fullName.length();
                String fileName;
                do {
                    fileName = fullName.substring(0, spaceIndex);
                    if (new File(fileName).exists()) {
                        return fileName;
                    }
                    spaceIndex = fullName.lastIndexOf(' ', spaceIndex - 1);
                } while (spaceIndex > -1);
            }
        }
        return null;
    }

    private static Collection<Pattern> compilePatterns(String... patternStrings) {
        List<Pattern> list = new ArrayList<Pattern>();
        for (String patternString : patternStrings) {
            list.add(Pattern.compile("-D" + patternString + "=[\"']([^\"']*)[\"']"));
            // The unquoted form needs a space after the value, so it matches only when another
            // argument follows.
            list.add(Pattern.compile("-D" + patternString + "=([^ ]*) "));
        }
        return Collections.unmodifiableCollection(list);
    }
}
