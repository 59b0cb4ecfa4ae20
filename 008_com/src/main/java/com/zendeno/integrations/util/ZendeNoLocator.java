/*
 * Gathers platform and installation lookups. It detects the OS and CPU from system properties and
 * maps them to platform directory names and library-path variables. It reads and writes a
 * properties file found by walking up from the location of this class. It searches the file system
 * for the executable using a captured process environment, and it reads and writes text files,
 * reporting failures through a ZendeNoErrorHandler. The only mutable shared state is
 * environmentCache, which is filled lazily on the first getEnvironment call and reused after that.
 */
package com.zendeno.integrations.util;

import com.zendeno.integrations.protocol.ZendeNoErrorHandler;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ZendeNoLocator {
    /**
     * Both values are lowercased once at class load, so every is* check compares against lowercase
     * prefixes or names.
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    private static final String OS_ARCH = System.getProperty("os.arch").toLowerCase();
    public static final String PROPERTIES_FILE_NAME = "zendeno.properties";
    public static final String IDENTIFIER_KEY = "zendenoIdentifier";
    public static final String EXECUTABLE_KEY = "zendenoExecutable";
    public static final String TIMESTAMP_KEY = "timestamp";
    /**
     * Maps variable names, uppercased by loadEnvironment, to their values; it is null until
     * getEnvironment is first called.
     */
    private static Map<String, String> environmentCache;

    private static final String FILE_URL_PREFIX = "file:";
    private static final String JAR_URL_PREFIX = "jar:" + FILE_URL_PREFIX;
    private static final String CODE_SOURCE_PREFIX = "code-source:";

    /**
     * Each call reloads the properties file from disk; nothing is cached between calls.
     */
    public static String getProperty(String key) {
        return readProperty(PROPERTIES_FILE_NAME, key);
    }

    /**
     * Each call reads the whole file, changes one key and writes the whole file back.
     */
    public static void setProperty(String key, String value) {
        writeProperty(PROPERTIES_FILE_NAME, key, value);
    }

    public static String getIdentifier() {
        return getProperty(IDENTIFIER_KEY);
    }

    public static void setIdentifier(String identifier) {
        setProperty(IDENTIFIER_KEY, identifier);
    }

    public static String getExecutablePath() {
        return getProperty(EXECUTABLE_KEY);
    }

    public static void setExecutablePath(String executablePath) {
        setProperty(EXECUTABLE_KEY, executablePath);
    }

    /**
     * Resolved against getZendeNoHome, which is "." when no executable path is stored.
     */
    public static String getAgentJarPath() {
        return new File(getZendeNoHome(), "agent.jar").getAbsolutePath();
    }

    public static String getDefaultBinaryPath() {
        return new File(getZendeNoHome(), getPlatformDirectory(false)).getAbsolutePath();
    }

    public static String getBinaryPath(boolean _64bitJvm) {
        return new File(getZendeNoHome(), getPlatformDirectory(_64bitJvm)).getAbsolutePath();
    }

    /**
     * A plain substring test on the argument string; jvmArgs must not be null.
     */
    public static boolean has64BitFlag(String jvmArgs) {
        return jvmArgs.contains("-Djprofiler.64bit=true");
    }

    /**
     * The first matching branch wins. Solaris on sparc is tested before Solaris on x86, and
     * PA-RISC HP-UX before the catch-all HP-UX branch, so other HP-UX CPUs get the ia64 names.
     * macOS and Linux ARM ignore the flag. For example, Linux on amd64 with true gives
     * "linux-x64". When no branch matches, the result is "unknown".
     */
    public static String getPlatformDirectory(boolean _64bitJvm) {
        if (isWindows()) {
            return _64bitJvm ? "windows-x64" : "windows";
        }
        if (isMac()) {
            return "macos";
        }
        if (isLinux() && isX86()) {
            return _64bitJvm ? "linux-x64" : "linux-x86";
        }
        if (isLinux() && isPowerPc()) {
            return _64bitJvm ? "linux-ppc64" : "linux-ppc";
        }
        if (isSolaris() && OS_ARCH.startsWith("sparc")) {
            return  _64bitJvm ? "solaris-sparcv9" : "solaris-sparc";
        }
        if (isLinux() && isArm()) {
            return "linux-arm";
        }
        if (isSolaris() && isX86()) {
            return _64bitJvm ? "solaris-x64" : "solaris-x86";
        }
        if (isAix()) {
            return _64bitJvm ? "aix-ppc64" : "aix-ppc";
        }
        if (isHpUx() && OS_ARCH.startsWith("pa_risc")) {
            return _64bitJvm ? "hpux-parisc64" : "hpux-parisc";
        }
        if (isHpUx()) {
            return _64bitJvm ? "hpux-ia64w" : "hpux-ia64n";
        }
        if (isFreeBsd()) {
            return _64bitJvm ? "freebsd-x64" : "freebsd-x86";
        }
        return "unknown";
    }

    private static boolean isX86() {
        // "amd64" is counted as x86, so the 32/64-bit choice for such hosts comes from the
        // caller's flag, not from the architecture string.
        return OS_ARCH.startsWith("x86") || OS_ARCH.startsWith("i386") || OS_ARCH.startsWith("amd64");
    }

    private static boolean isPowerPc() {
        return OS_ARCH.startsWith("ppc");
    }

    private static boolean isArm() {
        return OS_ARCH.startsWith("arm");
    }

    /**
     * The result is the parent of the executable, and on macOS its grandparent. For example,
     * /a/zendeno7/bin/macos/zendeno.sh gives /a/zendeno7/bin. The path must have enough parent
     * directories, or getParentFile returns null and getPath fails.
     */
    public static String getInstallDirectory(String executablePath) {
        File file = new File(executablePath).getParentFile();
        if (isMac()) {
            file = file.getParentFile();
        }
        return file.getPath();
    }

    /**
     * Checks only that javaHome, its bin directory and bin/java (java.exe on Windows) exist.
     */
    public static boolean isValidJavaHome(String javaHome) {
        if (javaHome == null) {
            return false;
        }

        File jre = new File(javaHome);
        if (!(jre.exists())) {
            return false;
        }

        File bin = new File(jre, "bin");
        if (!bin.exists()) {
            return false;
        }

        String java = isWindows() ? "java.exe" : "java";
        File javaExecutable = new File(bin, java);
        return javaExecutable.exists();
    }

    /**
     * Any platform other than Windows, macOS and HP-UX gets LD_LIBRARY_PATH.
     */
    public static String getLibraryPathVariable() {
        if (isWindows()) {
            return "PATH";
        }
        if (isMac()) {
            return "DYLD_LIBRARY_PATH";
        }
        if (isHpUx()) {
            return "SHLIB_PATH";
        }
        return "LD_LIBRARY_PATH";
    }

    /**
     * Turns the class's resource URL into a file. For example, a class loaded from
     * "jar:file:/x/a.jar!/com/..." gives /x/a.jar. A "file:" or "code-source:" URL loses its
     * prefix and the trailing resource path, leaving the class-path root directory. Any other
     * scheme is kept unchanged.
     */
    public static File getClassLocation(Class<? extends ZendeNoLocator> clazz) {
        String resource = '/' + clazz.getName().replace('.', '/') + ".class";
        String randomFileName = clazz.getResource(resource).toString();
        if (randomFileName.startsWith(JAR_URL_PREFIX)) {
            randomFileName = randomFileName.substring(JAR_URL_PREFIX.length(), randomFileName.lastIndexOf('!'));
        }
        else if (randomFileName.startsWith(FILE_URL_PREFIX)) {
            randomFileName = randomFileName.substring(FILE_URL_PREFIX.length(), randomFileName.length() - resource.length());
        }
        else if (randomFileName.startsWith(CODE_SOURCE_PREFIX)) {
            randomFileName = randomFileName.substring(CODE_SOURCE_PREFIX.length(), randomFileName.length() - resource.length());
        }
        // Only "%20" is decoded, to a space; other percent escapes stay in the path.
        int spaceIndex = randomFileName.indexOf("%20");
        while (spaceIndex >= 0) {
            randomFileName = randomFileName.substring(0, spaceIndex) + ' ' + randomFileName.substring(spaceIndex + 3);
            spaceIndex = randomFileName.indexOf("%20");
        }
        return new File(randomFileName);
    }

    public static boolean isCurrentExecutable(String path) {
        // Compares against the bare executable name, so a full path such as /opt/x/zendeno returns
        // false.
        if (path.equals(getExecutableName())) {
            return true;
        }
        return false;
    }

    /**
     * For each search path, the current directory and then each ancestor is checked for
     * zendeno7/bin[/macos]/<executable>. analyzedDirectories stops the walk when it reaches an
     * ancestor already checked from an earlier path. If nothing is found, the absolute current
     * directory is returned, not an executable.
     */
    public static File findExecutable() {
        Set<File> analyzedDirectories = new HashSet<File>();
        String executable = "zendeno7" + File.separatorChar +
                                    "bin";
        if (isMac()) {
            executable += File.separatorChar + "macos";
        }
        executable += File.separatorChar + getExecutableName();

        for (String searchPath : getSearchPaths()) {
            // Skips missing entries, such as PROGRAMFILES when it is not set.
            if (searchPath == null) {
                continue;
            }
            File fileDir = new File(searchPath).getAbsoluteFile();
            while (fileDir != null && !analyzedDirectories.contains(fileDir)) {
                File zendenoExecutable = new File(fileDir, executable);
                if (zendenoExecutable.exists()) {
                    return zendenoExecutable;
                }

                analyzedDirectories.add(fileDir);
                fileDir = fileDir.getParentFile();
            }
        }

        return new File(".").getAbsoluteFile();
    }

    public static Map<String, String> getEnvironment() {
        // The first call starts a child process to capture the environment; later calls return the
        // same map.
        if (environmentCache == null) {
            loadEnvironment();
        }
        return environmentCache;
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("win");
    }

    /**
     * Used by loadEnvironment to run command.com instead of cmd.
     */
    public static boolean isWindows9x() {
        return OS_NAME.startsWith("windows 9") || OS_NAME.startsWith("windows me");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isSolaris() {
        return OS_NAME.startsWith("sunos");
    }

    public static boolean isHpUx() {
        return OS_NAME.startsWith("hp-ux");
    }

    public static boolean isAix() {
        // Exact match, unlike the prefix tests of the other OS checks.
        return OS_NAME.toLowerCase().equals("aix");
    }

    public static boolean isFreeBsd() {
        return OS_NAME.toLowerCase().equals("freebsd");
    }

    public static String getExecutableName() {
        String executableName = "zendeno";
        if (isWindows()) {
            executableName = "zendeno.exe";
        }
        else if (isMac()) {
            executableName = "zendeno.sh";
        }
        return executableName;
    }

    public static File chooseExecutable(String initialPath, Component parent) {
        final String executableName = getExecutableName();

        JFileChooser chooser = new JFileChooser(initialPath);
        chooser.setDialogTitle("Choose ZendeNo executable");
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can navigate; of the files, only those with
                // the exact executable name are shown.
                return f.isDirectory() || f.getName().equals(executableName);
            }

            @Override
            public String getDescription() {
                return "ZendeNo executables (" + executableName + ")";
            }
        });

        int result = chooser.showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        // Returns null when the dialog is cancelled or closed.
        return null;
    }

    /**
     * Appends arguments to the given list. Spaces and quotes come back as separate tokens, and a
     * quote toggles quoted mode. Spaces are kept only inside quotes, and a closing quote ends a
     * nonempty argument. For example, a "b c" d gives [a, b c, d]. An opening quote does not flush
     * the builder, so x"y" gives xy. Empty quotes add nothing.
     */
    public static void splitArguments(List<String> arguments, String commandLine) {
        StringTokenizer tokenizer = new StringTokenizer(commandLine, " \"", true);
        boolean inQuotes = false;
        StringBuilder builder = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equals("\"")) {
                if (inQuotes && builder.length() > 0) {
                    arguments.add(builder.toString());
                    builder.setLength(0);
                }
                inQuotes = !inQuotes;
            }
            else if (token.equals(" ")) {
                if (inQuotes) {
                    builder.append(" ");
                }
                else if (builder.length() > 0) {
                    arguments.add(builder.toString());
                    builder.setLength(0);
                }
            }
            else {
                builder.append(token);
            }
        }

        if (builder.length() > 0) {
            arguments.add(builder.toString());
        }
    }

    private static String readProperty(String propertiesFileName, String key) {
        File propertiesFile = findPropertiesFile(propertiesFileName);
        Properties properties = loadProperties(propertiesFile);
        // When no file is found, loadProperties gets null, its failure is swallowed, and the
        // lookup returns null.
        return properties.getProperty(key);
    }

    private static void writeProperty(String propertiesFileName, String key, String value) {
        File propertiesFile = findPropertiesFile(propertiesFileName);
        if (propertiesFile == null) {
            // With no existing file anywhere up the tree, a new one is created in the base
            // directory.
            propertiesFile = new File(getBaseDirectory(), propertiesFileName);
        }
        Properties properties = loadProperties(propertiesFile);
        properties.setProperty(key, value);
        storeProperties(properties, propertiesFile);
    }

    private static File findPropertiesFile(String propertiesFileName) {
        // Walks from the base directory up to the root, so the nearest file wins.
        File dir = getBaseDirectory();
        while (dir != null) {
            File propertiesFile = new File(dir, propertiesFileName);
            if (propertiesFile.exists()) {
                return propertiesFile;
            }
            dir = dir.getParentFile();
        }
        return null;
    }

    private static Properties loadProperties(File propertiesFile) {
        Properties properties = new Properties();
        try {
            // Any failure, including a missing file or a null argument, leaves the Properties
            // empty.
            properties.load(new FileInputStream(propertiesFile));
        }
        catch (Exception ignore) {
        }
        return properties;
    }

    private static void storeProperties(Properties properties, File propertiesFile) {
        try {
            // Write failures are swallowed, so setProperty gives no sign that nothing was saved.
            properties.store(new FileOutputStream(propertiesFile), null);
        }
        catch (Exception ignore) {
        }
    }

    private static File getBaseDirectory() {
        File classLocation = getClassLocation(ZendeNoLocator.class);
        // For a jar the location is the jar file, so its directory is used; for a class directory
        // it is the directory itself.
        return classLocation.isDirectory() ? classLocation : classLocation.getParentFile();
    }

    private static File getZendeNoHome() {
        String executablePath = getExecutablePath();
        if (executablePath != null) {
            return new File(getInstallDirectory(executablePath));
        }
        return new File(".");
    }

    private static List<String> getSearchPaths() {
        List<String> result = new ArrayList<String>();
        // Keys are uppercase because loadEnvironment uppercases names, so lookups below use
        // "PROGRAMFILES" and "PATH".
        Map<String, String> envVariables = getEnvironment();

        if (isWindows()) {
            // The platform's usual install root comes first, followed by each PATH entry in order.
            result.add(envVariables.get("PROGRAMFILES"));
        }
        else if (isMac()) {
            result.add("/Applications");
        }
        else {
            result.add("/opt");
        }

        String currentPath = envVariables.get("PATH");
        if (currentPath != null) {
            result.addAll(Arrays.asList(currentPath.split(File.pathSeparator)));
        }

        return result;
    }

    private static synchronized void loadEnvironment() {
        // The map is assigned before anything can fail, so getEnvironment never returns null after
        // this runs; on failure it stays empty or holds only the lines parsed so far.
        environmentCache = new HashMap<String, String>();
        try {
            String[] cmd;
            if (isWindows9x()) {
                cmd = new String[] {"command.com", "/c", "set"};
            }
            else if (isWindows()) {
                cmd = new String[] {"cmd", "/c", "set"};
            }
            else {
                cmd = new String[] {"/usr/bin/env"};
            }
            Process process = Runtime.getRuntime().exec(cmd);
            if (process != null) {
                InputStream is = process.getInputStream();
                ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
                // All of stdout is drained before waitFor, so the child cannot stall on a full
                // output pipe.
                int b = is.read();
                while (b >= 0) {
                    stdOut.write(b);
                    b = is.read();
                }
                if (process.waitFor() >= 0) {
                    BufferedReader streamReader = new BufferedReader(new StringReader(stdOut.toString()));
                    String line = streamReader.readLine();
                    while (line != null) {
                        int idx = line.indexOf('=');
                        // idx > 0 skips lines with no '=' or with a leading '='. Only the first
                        // '=' splits, so values may contain '='.
                        if (idx > 0) {
                            environmentCache.put(line.substring(0, idx).toUpperCase(), line.substring(idx + 1));
                        }
                        line = streamReader.readLine();
                    }
                }
            }
        }
        catch (Throwable ignore) {
        }
    }

    /**
     * Returns the file's lines, or null after reporting through errorHandler when opening or
     * reading throws an IOException (a missing file included). The stream is closed in every case.
     */
    public static LinkedList<String> readLines(File file, ZendeNoErrorHandler errorHandler) {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            LinkedList<String> lines = new LinkedList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            String line;
            while ((line = reader.readLine()) != null) {
                while (line.endsWith("\r") || line.endsWith("\n")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.add(line);
            }
            return lines;
        }
        catch (IOException e) {
            errorHandler.showError("An error occurred while reading\n" + file.toString(), null);
            return null;
        }
        finally {
            if (fin != null) {
                try {
                    fin.close();
                }
                catch (IOException ignore) {
                }
            }
        }
    }

    public static boolean writeLines(List<String> lines, File file, ZendeNoErrorHandler errorHandler) {
        FileOutputStream fout = null;
        // The loop body runs at most once: it either opens the stream or reports the error and
        // returns false.
        for (boolean isFree = false; !isFree;) {
            try {
                fout = new FileOutputStream(file);
                isFree = true;
            }
            catch (IOException e) {
                reportWriteError(file, errorHandler);
                return false;
            }
        }
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout));
            PrintWriter printWriter = new PrintWriter(writer);
            for (String toWrite : lines) {
                // println uses the platform line separator; PrintWriter swallows its own write
                // errors, so only the flush below can throw here.
                printWriter.println(toWrite);
            }
            // Flushing the BufferedWriter pushes the data into fout before the finally block
            // closes it.
            writer.flush();
            return true;
        }
        catch (IOException e) {
            reportWriteError(file, errorHandler);
            return false;
        }
        finally {
            try {
                fout.close();
            }
            catch (IOException ignore) {
            }
        }
    }

    private static void reportWriteError(File file, ZendeNoErrorHandler errorHandler) {
        errorHandler.showError("An error occurred while writing\n" + file.toString(), null);
    }

    /**
     * Overwrites dest in 1 KB chunks; exceptions propagate to the caller after the streams are
     * closed.
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            fin = new FileInputStream(src);
            fout = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = fin.read(buffer)) != -1) {
                fout.write(buffer, 0, n);
            }
        }
        finally {
            if (fin != null) {
                fin.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }
}
