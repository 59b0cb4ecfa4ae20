package com.zendeno.integrations.agent;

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
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

/**
 * Locates the ZendeNo installation and its settings, and provides
 * file, environment and operating system utility methods.
 */
public class InstallationLocator {
    /**
     * The name of the properties file that is searched for.
     */
    public static final String PROPERTIES_FILE = "zendeno.properties";
    /**
     * The name of the key for the ZendeNo executable in the properties file.
     */
    public static final String EXECUTABLE_KEY = "zendenoExecutable";
    /**
     * The timestamp key.
     */
    public static final String TIMESTAMP_KEY = "timestamp";

    private static final String FILE_PREFIX = "file:";
    private static final String JAR_PREFIX = "jar:file:";
    private static final String CODE_SOURCE_PREFIX = "code-source:";
    /**
     * Lower-cased once when the class loads, so all OS checks compare against lower-case prefixes.
     * For example, "Windows 10" becomes "windows 10", which matches "win".
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    /**
     * The preferences node that holds the installation settings.
     */
    public static final String INSTALLATION_NODE = "/com/zendeno/installation";
    /**
     * When this key is true, the executable path from the preferences replaces the stored path.
     * The key is reset to false after it has been read.
     */
    public static final String FORCE_UPDATE_KEY = "forceUpdate";
    /**
     * Executable path.
     */
    public static final String EXECUTABLE_PREF_KEY = "executable";
    private static Map<String, String> environmentCache;

    /**
     * Volatile so a supplier set on one thread is seen by getExecutablePath on another.
     */
    private static volatile Supplier<String> executableSupplier;

    /**
     * An optional supplier that returns the path to the ZendeNo executable. When this is non-null, the properties
     * file is no longer consulted.
     */
    public static void setExecutableSupplier(Supplier<String> supplier) {
        executableSupplier = supplier;
    }

    public static String getProperty(String key) {
        return getPropertyFromFile(PROPERTIES_FILE, key);
    }

    public static void setProperty(String key, String value) {
        setPropertyInFile(PROPERTIES_FILE, key, value);
    }

    /**
     * Returns the path to the ZendeNo launcher to be used.
     * May be null if no launcher can be found.
     */
    public static String getExecutablePath() {
        // Read the volatile field once so the null check and the call use the same supplier, even
        // if another thread replaces it in between.
        Supplier<String> supplier = executableSupplier;
        if (supplier != null) {
            return supplier.get();
        }

        String path = getProperty(EXECUTABLE_KEY);
        String overridePath = resolveExecutable(path);
        // The file is written back only when the preferences changed the result, so a plain lookup
        // leaves the properties file untouched.
        if (!Objects.equals(path, overridePath)) {
            setExecutablePath(overridePath);
        }
        return overridePath;
    }

    /**
     * Preferences win only when forceUpdate is set or no path is stored; otherwise the stored path
     * is kept. An empty preference value counts as no override.
     */
    private static String resolveExecutable(String path) {
        Preferences preferences = Preferences.userRoot().node(INSTALLATION_NODE);
        boolean forceUpdate = preferences.getBoolean(FORCE_UPDATE_KEY, false);
        // The flag is cleared as soon as it is read, even when the executable preference is empty,
        // so it affects a single call only.
        if (forceUpdate) {
            preferences.putBoolean(FORCE_UPDATE_KEY, false);
        }
        String overridePath = preferences.get(EXECUTABLE_PREF_KEY, "");
        if (!overridePath.isEmpty()) {
            if (forceUpdate || path == null || path.isEmpty()) {
                return overridePath;
            }
        }
        return path;
    }

    /**
     * Sets the path to use for the ZendeNo launcher.
     */
    public static void setExecutablePath(String path) {
        setProperty(EXECUTABLE_KEY, path);
    }

    /**
     * Returns true if this a Linux Alpine system.
     */
    public static boolean isAlpineLinux() {
        return isLinux() && new File("/etc/alpine-release").isFile();
    }

    /**
     * Returns the installation directory for a given executable path.
     */
    public static String getInstallDirectory(String executablePath) {
        File installDir;
        if (isMac()) {
            // On macOS the executable is the bundle, so "/Applications/ZendeNo.app" maps to
            // ".../ZendeNo.app/Contents/Resources/app/bin".
            if (executablePath.endsWith(".app")) {
                installDir = new File(executablePath, "Contents/Resources/app/bin");
            } else {
                installDir = new File(executablePath).getParentFile();
                // The name match is case-sensitive. A launcher at "/x/macos/zendeno" gives "/x".
                if (installDir != null && installDir.getName().equals("macos")) {
                    installDir = installDir.getParentFile();
                }
            }
        } else {
            installDir = new File(executablePath).getParentFile();
        }
        // A bare file name has no parent, so the current directory "." is returned.
        if (installDir == null) {
            return ".";
        }
        return installDir.getPath();
    }

    /**
     * Returns true if the given path represents a Java installation.
     */
    public static boolean isJavaHome(String path) {
        // All three must exist. Whether the file can actually be run is not checked.
        if (path == null) return false;
        File javahome = new File(path);
        if (!javahome.exists()) return false;
        File binDir = new File(javahome, "bin");
        if (!binDir.exists()) return false;
        String javaExecutableName = isWindows() ? "java.exe" : "java";
        File java = new File(binDir, javaExecutableName);
        if (!java.exists()) return false;
        return true;
    }

    /**
     * Returns the location for a given class.
     */
    public static File getClassLocation(Class<? extends InstallationLocator> clazz) {
        // The leading slash makes the lookup absolute. For example, a.b.C becomes "/a/b/C.class".
        String resourceName = "/" + clazz.getName().replace('.', '/') + ".class";
        URL resource = clazz.getResource(resourceName);
        if (resource == null) throw new IllegalStateException("Resource " + resourceName + " not found");
        String location = resource.toString();
        // For a jar URL, keep the text between the prefix and the last '!'. For example,
        // "jar:file:/opt/a.jar!/com/x/Y.class" gives "/opt/a.jar". For file: and code-source:,
        // strip the resource name to leave the class root directory.
        if (location.startsWith(JAR_PREFIX)) location = location.substring(JAR_PREFIX.length(), location.lastIndexOf('!'));
        else if (location.startsWith(FILE_PREFIX)) location = location.substring(FILE_PREFIX.length(), location.length() - resourceName.length());
        else if (location.startsWith(CODE_SOURCE_PREFIX)) location = location.substring(CODE_SOURCE_PREFIX.length(), location.length() - resourceName.length());
        // Only "%20" is decoded, so "a%20b" becomes "a b"; other escapes stay as they are.
        int index = location.indexOf("%20");
        while (index >= 0) {
            location = location.substring(0, index) + ' ' + location.substring(index + 3);
            index = location.indexOf("%20");
        }
        return new File(location);
    }

    /**
     * Returns true if the given name matches the executable file name.
     */
    public static boolean matchesExecutableName(String name) {
        return name.equals(getExecutableName());
    }

    /**
     * Returns a file pointing to the ZendeNo launcher.
     * If no launcher can be found, returns the current directory.
     */
    public static File findExecutableFile() {
        // Shared across all candidates, so a parent chain already walked from an earlier candidate
        // stops the climb at the first directory seen before.
        Set<File> visitedFiles = new HashSet<File>();
        // Relative directory of the launcher below a candidate directory
        String executableDir = isMac() ? "" : "zendeno14" + File.separatorChar + "bin" + File.separatorChar;
        // On Linux, a candidate "/opt" checks "/opt/zendeno14/bin/zendeno", then
        // "/zendeno14/bin/zendeno". On macOS, "<dir>/ZendeNo.app" is checked.
        String executableName = executableDir + getExecutableName();
        for (String s: getCandidatePaths()) {
            // The entry is null when PROGRAMFILES is not in the environment map.
            if (s == null) continue;
            File dir = new File(s).getAbsoluteFile();
            while (dir != null && !visitedFiles.contains(dir)) {
                File executable = new File(dir, executableName);
                if (executable.exists()) return executable;
                visitedFiles.add(dir);
                dir = dir.getParentFile();
            }
        }
        // When nothing is found, a directory is returned rather than null.
        return new File(".").getAbsoluteFile();
    }

    /**
     * Returns the environment, with keys converted to upper case.
     */
    public static Map<String, String> getEnvironment() {
        // Loaded once on first use. A failed load caches an empty map and is not retried.
        if (environmentCache == null) loadEnvironment();
        return environmentCache;
    }

    /**
     * Returns true if the current OS is Windows.
     */
    public static boolean isWindows() {
        return OS_NAME.startsWith("win");
    }

    /**
     * Returns true if the current OS is Windows 95/98/ME.
     */
    public static boolean isWindows9x() {
        // These systems also satisfy isWindows.
        return OS_NAME.startsWith("windows 9") ||
               OS_NAME.startsWith("windows me");
    }

    /**
     * Returns true if the current OS is MAC.
     */
    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    /**
     * Returns true if the current OS is Linux.
     */
    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /**
     * Returns the name of the ZendeNo executable.
     */
    public static String getExecutableName() {
        String executableName = "zendeno";
        if (isWindows()) {
            executableName += ".exe";
        } else if (isMac()) {
            // The macOS name replaces the base name rather than extending it.
            executableName = "ZendeNo.app";
        }
        return executableName;
    }

    /**
     * Splits a command line at spaces, keeping text in double quotes together.
     */
    public static void parseCommandLine(List<String> parts, String commandLine) {
        // Delimiters are returned as tokens so spaces and quotes can be handled one by one. For
        // example, a "b c" d gives [a, b c, d].
        StringTokenizer tokenizer = new StringTokenizer(commandLine, " \"", true);
        boolean quotes = false;
        StringBuilder buffer = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            switch (token) {
                case " ":
                    if (quotes) {
                        buffer.append(" ");
                    } else {
                        if (buffer.length() > 0) {
                            parts.add(buffer.toString());
                            buffer.setLength(0);
                        }
                    }
                    continue;
                case "\"":
                    // A closing quote ends the part even without a following space. An opening
                    // quote does not flush, so x"y z" gives [xy z].
                    if (quotes && buffer.length() > 0) {
                        parts.add(buffer.toString());
                        buffer.setLength(0);
                    }
                    quotes = !quotes;
                    continue;
                default:
                    buffer.append(token);
                    break;
            }
        }
        // This adds the last part, including the text of an unclosed quote.
        if (buffer.length() > 0) {
            parts.add(buffer.toString());
        }
    }

    private static String getPropertyFromFile(String file, String key) {
        return loadProperties(findInstallFile(file)).getProperty(key);
    }

    private static void setPropertyInFile(String file, String key, String value) {
        // The nearest existing file above the class directory is updated. A new file next to the
        // class is created only when none exists.
        File propertiesFile = findInstallFile(file);
        if (propertiesFile == null) {
            // Create the file in the same location as the class
            propertiesFile = new File(getClassDirectory(), file);
        }
        // The file is loaded first so other keys are kept. store() rewrites the whole file with a
        // date header, so comments in the file are lost.
        Properties properties = loadProperties(propertiesFile);
        properties.setProperty(key, value);
        storeProperties(properties, propertiesFile);
    }

    private static File findInstallFile(String file) {
        File classDir = getClassDirectory();
        // The search climbs up to the filesystem root, and the first match wins.
        while (classDir != null) {
            File installFile = new File(classDir, file);
            if (installFile.exists()) return installFile;
            classDir = classDir.getParentFile();
        }
        return null;
    }

    private static Properties loadProperties(File file) {
        Properties props = new Properties();
        // A missing (null) or unreadable file gives empty properties, so the lookup returns null.
        try {
            props.load(new FileInputStream(file));
        } catch (Exception ignored) {
        }
        return props;
    }

    private static void storeProperties(Properties props, File file) {
        try {
            // A failed write is ignored and the value is not saved.
            props.store(new FileOutputStream(file), null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the directory where the class files for this class are located.
     */
    public static File getClassDirectory() {
        File classLocation = getClassLocation(InstallationLocator.class);
        // For a class directory the location itself is returned; for a jar, the directory holding
        // the jar.
        if (classLocation.isDirectory()) return classLocation;
        return classLocation.getParentFile();
    }

    /**
     * Returns the installation directory.
     * If the installation directory cannot be located, this method returns the current directory.
     */
    public static File getInstallationDirectory() {
        String executablePath = getExecutablePath();
        if (executablePath != null) {
            return new File(getInstallDirectory(executablePath));
        }
        return new File(".").getAbsoluteFile();
    }

    private static List<String> getCandidatePaths() {
        List<String> paths = new ArrayList<String>();
        Map<String, String> environment = getEnvironment();
        if (isWindows()) {
            paths.add(environment.get("PROGRAMFILES"));
        } else if (isMac()) {
            paths.add("/Applications");
        } else {
            paths.add("/opt");
        }

        String path = environment.get("PATH");
        if (path != null) {
            paths.addAll(Arrays.asList(path.split(File.pathSeparator)));
        }
        return paths;
    }

    private static synchronized void loadEnvironment() {
        environmentCache = new HashMap<String, String>();
        try {
            String[] command;
            // 9x names also start with "win", so this case must be tested before isWindows.
            if (isWindows9x()) {
                // On Windows 9x use command.com
                command = new String[]{"command.com", "/c", "set"};
            } else if (isWindows()) {
                command = new String[]{"cmd", "/c", "set"};
            } else {
                command = new String[]{"/usr/bin/env"};
            }
            Process process = Runtime.getRuntime().exec(command);
            if (process != null) {
                InputStream inputStream = process.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The whole output is read before waitFor so the child cannot stall on a full
                // pipe.
                int b = inputStream.read();
                while (b >= 0) {
                    bos.write(b);
                    b = inputStream.read();
                }
                int result = process.waitFor();
                if (result >= 0) {
                    BufferedReader reader = new BufferedReader(new StringReader(bos.toString()));
                    String line = reader.readLine();
                    while (line != null) {
                        // The split is at the first '=', so "A=b=c" maps A to "b=c". Lines with no
                        // '=' or a leading '=' are skipped.
                        int index = line.indexOf('=');
                        if (index > 0) {
                            // Upper-cased keys let lookups like get("PATH") work whatever the
                            // case. A later key that differs only in case overwrites an earlier
                            // one.
                            environmentCache.put(line.substring(0, index).toUpperCase(), line.substring(index + 1));
                        }
                        line = reader.readLine();
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Reads a file line-by-line and returns the lines in a list.
     */
    public static LinkedList<String> readLines(File file, ErrorHandler handler) {
        try {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                LinkedList<String> lines = new LinkedList<String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line = reader.readLine();
                while (line != null) {
                    while (line.endsWith("\r") || line.endsWith("\n")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    lines.add(line);
                    line = reader.readLine();
                }
                return lines;
            }
        } catch (IOException e) {
            // On failure the handler is told and null, not an empty list, is returned.
            handler.report("An error occurred while reading\n" + file, null);
        }
        return null;
    }

    /**
     * Takes a list of lines and writes it line-by-line to a file.
     */
    public static boolean writeLines(List<String> lines, File file, ErrorHandler handler) {
        // Open a new output stream
        FileOutputStream outputStream = null;
        boolean fileOpen = false;
        while (!fileOpen) {
            try {
                outputStream = new FileOutputStream(file);
                fileOpen = true;
            } catch (IOException e) {
                reportFileError(file, handler);
                return false;
            }
        }
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            PrintWriter printWriter = new PrintWriter(bufferedWriter);
            // PrintWriter does not throw; write errors surface as IOException from the flush
            // below.
            for (String line : lines) {
                printWriter.println(line);
            }
            bufferedWriter.flush();
        } catch (IOException e) {
            reportFileError(file, handler);
            return false;
        } finally {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    private static void reportFileError(File file, ErrorHandler handler) {
        handler.report("An error occurred while writing\n" + file.toString(), null);
    }

    /**
     * Copies a given file to a different location.
     */
    public static void copyFile(File source, File target) throws IOException {
        try (
            FileInputStream input = new FileInputStream(source);
            FileOutputStream output = new FileOutputStream(target)
        ) {
            // The last read may be partial, so only the returned count is written. The target is
            // created or truncated.
            byte[] buffer = new byte[1024];
            int read = input.read(buffer);
            while (read != -1) {
                output.write(buffer, 0, read);
                read = input.read(buffer);
            }
        }
    }

    /**
     * Returns true if a ZendeNo executable was found.
     */
    public static boolean hasExecutable() {
        String executablePath = getExecutablePath();
        // Only existence is checked; null means nothing is configured.
        return executablePath != null && new File(executablePath).exists();
    }
}
