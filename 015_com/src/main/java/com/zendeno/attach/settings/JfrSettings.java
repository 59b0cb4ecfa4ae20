/*
 * Holds the settings for a JFR recording: a base preset, an override flag, event thresholds in
 * microseconds, two event switches and two period settings. encode and the String constructor turn
 * them into and back from a compact Base64 text, and both sides must keep the same field order.
 * writeConfiguration renders the settings as a .jfc XML configuration whose layout and event names
 * depend on the target Java version. writeToTempFile writes that XML to a temporary file, but only
 * when override is set.
 */
package com.zendeno.attach.settings;

import com.install4j.runtime.util.Base64;
import com.zendeno.platform.PlatformDetector;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class JfrSettings implements Serializable {
    /**
     * Named base configurations; toString yields the name, such as profile. encode stores the
     * position in the enum, so reordering the constants changes the meaning of stored text.
     */
    public enum Preset {
        PROFILE("profile", "Low overhead configuration for profiling, typically around 2 % overhead."),
        DEFAULT("default", "Low overhead configuration safe for continuous use in production environments, typically less than 1 % overhead.");

        private final String name;
        private final String description;

        Preset(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * OFF and EVERY_CHUNK carry fixed period text, while MILLIS has none and prints its Setting's
     * millisecond value instead. encode stores the ordinal, so the order of the constants matters.
     */
    public enum Period {
        OFF("999 d"),
        EVERY_CHUNK("everyChunk"),
        MILLIS(null);

        private final String label;

        Period(String label) {
            this.label = label;
        }
    }

    public static class Setting {
        private final Period period;
        private final long millis;

        /**
         * Meant only for periods with fixed text; MILLIS is rejected because there would be no
         * value to print. The check comes after this(...) because a delegating call has to come
         * first.
         */
        public Setting(Period period) {
            this(period, 0L);
            if (period.label == null) {
                throw new IllegalArgumentException(period.toString());
            }
        }

        public Setting(Period period, long millis) {
            this.period = period;
            this.millis = millis;
        }

        @Override
        public String toString() {
            // For example, Setting(MILLIS, 500) prints 500 ms, while Setting(EVERY_CHUNK) prints
            // everyChunk.
            if (period.label != null) return period.label;
            return millis + " ms";
        }

        /**
         * Writes one byte for the period ordinal, followed by a four-byte millisecond value only
         * for MILLIS. read must consume exactly the same bytes.
         */
        private void write(DataOutputStream data) throws IOException {
            data.writeByte(period.ordinal());
            if (period.label == null) {
                data.writeInt(clampToInt(millis));
            }
        }

        private static Setting read(DataInputStream data) throws IOException {
            // The byte is used as an index into Period.values(), matching the ordinal that write
            // stored.
            Period period = Period.values()[data.readByte()];
            long millis = 0;
            if (period.label == null) {
                millis = data.readInt();
            }
            return new Setting(period, millis);
        }
    }

    private Preset baseSettings = Preset.PROFILE;
    private boolean override = false;
    /**
     * Each threshold defaults to 10000 microseconds, which formatThreshold writes as 10000000 ns.
     */
    private long blockedThresholdMicros = 10000;
    private long waitingThresholdMicros = 10000;
    private long fileThresholdMicros = 10000;
    private long socketThresholdMicros = 10000;
    private boolean classEvents = false;
    private boolean exceptionEvents = false;
    private Setting objectCountSetting = new Setting(Period.OFF);
    private Setting threadDumpSetting = new Setting(Period.EVERY_CHUNK);

    public JfrSettings() {
    }

    /**
     * Reads the fields in exactly the order encode writes them; null leaves every field at its
     * default. I/O errors while reading, such as running out of bytes, are rethrown unchecked.
     */
    public JfrSettings(String encoded) {
        if (encoded != null) {
            try {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(Base64.decodeForFiles(encoded)));
                // The preset ordinal is stored as a two-byte char, matching writeChar in encode.
                baseSettings = Preset.values()[data.readChar()];
                override = data.readBoolean();
                blockedThresholdMicros = data.readInt();
                waitingThresholdMicros = data.readInt();
                fileThresholdMicros = data.readInt();
                socketThresholdMicros = data.readInt();
                classEvents = data.readBoolean();
                exceptionEvents = data.readBoolean();
                objectCountSetting = Setting.read(data);
                threadDumpSetting = Setting.read(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public String encode() {
        // With no override and the PROFILE preset the result is null, and the String constructor
        // turns null back into the defaults.
        if (!override && baseSettings == Preset.PROFILE) {
            return null;
        }
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bOut);
            data.writeChar(baseSettings.ordinal());
            data.writeBoolean(override);
            // Thresholds are longs but stored as ints, so any value above Integer.MAX_VALUE is
            // saved as Integer.MAX_VALUE.
            data.writeInt(clampToInt(blockedThresholdMicros));
            data.writeInt(clampToInt(waitingThresholdMicros));
            data.writeInt(clampToInt(fileThresholdMicros));
            data.writeInt(clampToInt(socketThresholdMicros));
            data.writeBoolean(classEvents);
            data.writeBoolean(exceptionEvents);
            objectCountSetting.write(data);
            threadDumpSetting.write(data);
            return Base64.encodeForFiles(bOut.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Caps only at the top: 3000000000 becomes 2147483647, while anything up to Integer.MAX_VALUE
     * is cast unchanged.
     */
    public static int clampToInt(long i) {
        return i > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)i;
    }

    public Preset getBaseSettings() {
        return baseSettings;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public void setBaseSettings(Preset baseSettings) {
        this.baseSettings = baseSettings;
    }

    public long getBlockedThresholdMicros() {
        return blockedThresholdMicros;
    }

    public void setBlockedThresholdMicros(long blockedThresholdMicros) {
        this.blockedThresholdMicros = blockedThresholdMicros;
    }

    public long getWaitingThresholdMicros() {
        return waitingThresholdMicros;
    }

    public void setWaitingThresholdMicros(long waitingThresholdMicros) {
        this.waitingThresholdMicros = waitingThresholdMicros;
    }

    public long getFileThresholdMicros() {
        return fileThresholdMicros;
    }

    public void setFileThresholdMicros(long fileThresholdMicros) {
        this.fileThresholdMicros = fileThresholdMicros;
    }

    public long getSocketThresholdMicros() {
        return socketThresholdMicros;
    }

    public void setSocketThresholdMicros(long socketThresholdMicros) {
        this.socketThresholdMicros = socketThresholdMicros;
    }

    public boolean isClassEvents() {
        return classEvents;
    }

    public void setClassEvents(boolean classEvents) {
        this.classEvents = classEvents;
    }

    public boolean isExceptionEvents() {
        return exceptionEvents;
    }

    public void setExceptionEvents(boolean exceptionEvents) {
        this.exceptionEvents = exceptionEvents;
    }

    public Setting getObjectCountSetting() {
        return objectCountSetting;
    }

    public void setObjectCountSetting(Setting objectCountSetting) {
        this.objectCountSetting = objectCountSetting;
    }

    public Setting getThreadDumpSetting() {
        return threadDumpSetting;
    }

    public void setThreadDumpSetting(Setting threadDumpSetting) {
        this.threadDumpSetting = threadDumpSetting;
    }

    /**
     * Returns null when override is off, so a file exists only for custom settings. On Windows a
     * null directory means the system temp directory, and elsewhere /tmp is used. The writer is
     * closed in finally even if writing fails.
     */
    public File writeToTempFile(int javaVersion) throws IOException {
        if (!isOverride()) return null;
        File file = File.createTempFile("jpr", ".jfc", PlatformDetector.isWindows() ? null : new File("/tmp"));
        PrintWriter out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            writeConfiguration(out, javaVersion);
        } finally {
            out.close();
        }
        return file;
    }

    public void writeConfiguration(PrintWriter out, int javaVersion) {
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Java 9 and later get version 2.0, name attributes and a flat list of events. Java 8 and
        // earlier get 1.0, with events grouped into two producer elements: the VM events first,
        // then the JDK events written after them.
        out.println("<configuration version=\"" + (javaVersion > 8 ? "2.0" : "1.0") + "\" name=\"ZendeNo\">");
        if (javaVersion <= 8) {
            out.println("<producer uri=\"http://www.oracle.com/hotspot/jvm/\" label=\"Oracle JDK\">");
        }

        // The waiting threshold covers sleeping, parking and monitor waits, while the blocked
        // threshold covers monitor entry.
        writeEvent(out, javaVersion, "jdk.ThreadSleep", waitingThresholdMicros);
        writeEvent(out, javaVersion, "jdk.ThreadPark", waitingThresholdMicros);
        writeEvent(out, javaVersion, "jdk.JavaMonitorWait", waitingThresholdMicros);
        writeEvent(out, javaVersion, "jdk.JavaMonitorEnter", blockedThresholdMicros);
        if (classEvents) {
            // A zero threshold is written as 0 ns.
            writeEvent(out, javaVersion, "jdk.ClassLoad", 0);
            writeEvent(out, javaVersion, "jdk.ClassDefine", 0);
            writeEvent(out, javaVersion, "jdk.ClassUnload", 0);
        }
        writeEventWithPeriod(out, javaVersion, "jdk.ObjectCount", objectCountSetting);
        writeEventWithPeriod(out, javaVersion, "jdk.ThreadDump", threadDumpSetting);

        if (javaVersion <= 8) {
            out.println("</producer>");
            out.println("<producer uri=\"http://www.oracle.com/hotspot/jdk/\" label=\"Oracle JDK\">");
        }

        writeEvent(out, javaVersion, "jdk.FileRead", fileThresholdMicros);
        writeEvent(out, javaVersion, "jdk.FileWrite", fileThresholdMicros);
        writeEvent(out, javaVersion, "jdk.SocketRead", socketThresholdMicros);
        writeEvent(out, javaVersion, "jdk.SocketWrite", socketThresholdMicros);
        if (exceptionEvents) {
            // A negative threshold leaves out the threshold setting entirely.
            writeEvent(out, javaVersion, "jdk.JavaExceptionThrow", -1);
        }

        if (javaVersion <= 8) {
            out.println("</producer>");
        }
        out.println("</configuration>");
    }

    /**
     * Skips the event entirely when toEventPath has no name for it on this Java version.
     */
    private void writeEvent(PrintWriter out, int javaVersion, String eventName, long thresholdMicros) {
        String eventPath = toEventPath(javaVersion, eventName);
        if (eventPath != null) {
            out.println("<event " + (javaVersion <= 8 ? "path" : "name") + "=\"" + eventPath + "\">");
            out.println("  <setting name=\"enabled\">true</setting>");
            out.println("  <setting name=\"stackTrace\">true</setting>");
            if (thresholdMicros >= 0) {
                out.println("  <setting name=\"threshold\">" + formatThreshold(thresholdMicros) + "</setting>");
            }
            out.println("</event>");
        }
    }

    private static String formatThreshold(long thresholdMicros) {
        // Converts microseconds to nanoseconds; for example, 10000 becomes 10000000 ns.
        return (thresholdMicros * 1000) + " ns";
    }

    private void writeEventWithPeriod(PrintWriter out, int javaVersion, String eventName, Setting periodSetting) {
        String eventPath = toEventPath(javaVersion, eventName);
        if (eventPath != null) {
            out.println("<event " + (javaVersion <= 8 ? "path" : "name") + "=\"" + eventPath + "\">");
            out.println("  <setting name=\"enabled\">true</setting>");
            out.println("  <setting name=\"stackTrace\">true</setting>");
            // A null Setting leaves out the period element but keeps the event enabled.
            if (periodSetting != null) {
                out.println("  <setting name=\"period\">" + periodSetting.toString() + "</setting>");
            }
            out.println("</event>");
        }
    }

    /**
     * For Java 8 and earlier it returns a slash path. A few events have fixed paths, ClassDefine
     * has none and is skipped, and other jdk. names drop jdk. or jdk.Java and turn each capital
     * into an underscore plus a lower-case letter. So jdk.ThreadSleep becomes java/thread_sleep
     * and jdk.JavaMonitorEnter becomes java/monitor_enter. Java 9 and 10 get a com.oracle. prefix,
     * and 11 onward use the name as given.
     */
    private String toEventPath(int javaVersion, String eventName) {
        if (javaVersion <= 8) {
            if (eventName.equals("jdk.ClassLoad")) {
                return "vm/class/load";
            } else if (eventName.equals("jdk.ClassUnload")) {
                return "vm/class/unload";
            } else if (eventName.equals("jdk.ClassDefine")) {
                return null;
            } else if (eventName.equals("jdk.ThreadDump")) {
                return "vm/runtime/thread_dump";
            } else if (eventName.equals("jdk.ObjectCount")) {
                return "vm/gc/detailed/object_count";
            } else if (eventName.startsWith("jdk.")) {
                int start = eventName.startsWith("jdk.Java") ? "jdk.Java".length() : "jdk.".length();
                StringBuilder path = new StringBuilder("java/");
                for (int i = start; i < eventName.length(); i++) {
                    char ch = eventName.charAt(i);
                    if (Character.isUpperCase(ch)) {
                        // No underscore goes before the first letter, so a path never starts with
                        // java/_.
                        if (i > start) {
                            path.append("_");
                        }
                        path.append(Character.toLowerCase(ch));
                    } else {
                        path.append(ch);
                    }
                }
                return path.toString();
            } else {
                return null;
            }
        } else {
            if (javaVersion < 11) {
                return "com.oracle." + eventName;
            } else {
                return eventName;
            }
        }
    }

    @Override
    public String toString() {
        // Lists only the preset, the override flag and the two thread thresholds.
        return "JfrSettings{" +
               "baseSettings=" + baseSettings +
               ", override=" + override +
               ", blockedThresholdMicros=" + blockedThresholdMicros +
               ", waitingThresholdMicros=" + waitingThresholdMicros +
               '}';
    }
}
