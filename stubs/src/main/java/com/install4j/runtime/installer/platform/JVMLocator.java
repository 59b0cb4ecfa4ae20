// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.JVMLocator (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JVMLocator {

    private static final Pattern VERSION_PATTERN = Pattern.compile("version \"([^\"]+)\"");

    private JVMLocator() {
    }

    /**
     * Describes the Java installation in the directory, or returns null if there is none. The
     * version comes from the installation's "release" file, or else from running "java -version".
     */
    public static JVMLocation getJVMLocation(File javaHome) {
        if (javaHome == null) {
            return null;
        }
        File bin = new File(javaHome, "bin");
        File java = new File(bin, "java.exe").isFile() ? new File(bin, "java.exe") : new File(bin, "java");
        if (!java.isFile()) {
            return null;
        }
        boolean jdk = new File(bin, "javac").isFile() || new File(bin, "javac.exe").isFile();
        String version = readReleaseVersion(new File(javaHome, "release"));
        if (version == null) {
            version = runVersion(java);
        }
        if (version == null) {
            return null;
        }
        return new JVMLocation(javaHome, version, jdk);
    }

    private static String readReleaseVersion(File release) {
        if (!release.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(release.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        String version = properties.getProperty("JAVA_VERSION");
        return version == null ? null : version.replace("\"", "").trim();
    }

    private static String runVersion(File java) {
        try {
            Process process = new ProcessBuilder(java.getPath(), "-version").redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            Matcher matcher = VERSION_PATTERN.matcher(output);
            return matcher.find() ? matcher.group(1) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static class JVMLocation {
        private final File javaHome;
        private final String version;
        private final boolean jdk;

        JVMLocation(File javaHome, String version, boolean jdk) {
            this.javaHome = javaHome;
            this.version = version;
            this.jdk = jdk;
        }

        public String getVersion() {
            return version;
        }

        public boolean isJDK() {
            return jdk;
        }

        @Override
        public String toString() {
            return javaHome + " (" + version + (jdk ? ", JDK)" : ")");
        }
    }
}
