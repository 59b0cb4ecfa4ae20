/*
 * Holds the settings for one flight recording: a preset, an override flag, four event thresholds
 * in microseconds, two tracing flags and the periods of the object-count and thread-dump events.
 * toEncodedString packs the fields into a Base64 string through a DataOutputStream, and the String
 * constructor unpacks them in the same order, so the two must change together. When override is
 * set, createSettingsFile writes writeSettings' JFR XML (.jfc) into a temp file. writeSettings
 * picks the XML form from the JFR major version: version 8 and below use path attributes inside
 * two producer elements, versions 9 and 10 use names prefixed with "com.oracle.", and later
 * versions use the plain jdk.* names.
 */
package com.zendeno.attach.jfr;

import com.install4j.runtime.util.Base64;
import com.zendeno.agent.AgentEnvironment;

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

public class AgentListener implements Serializable {
    /**
     * PROFILE together with override false is the state that toEncodedString encodes as null.
     */
    private AgentListener.Preset baseSettings = AgentListener.Preset.PROFILE;
    private boolean override = false;
    /**
     * Thresholds are kept in microseconds; the default 10000 µs is 10 ms and is written to the XML
     * as "10000000 ns" by formatThreshold.
     */
    private long blockedThresholdMicros = 10000L;
    private long waitingThresholdMicros = 10000L;
    private long fileThresholdMicros = 10000L;
    private long socketThresholdMicros = 10000L;
    private boolean traceClassLoading = false;
    private boolean traceExceptions = false;
    /**
     * Object counting is off by default, which the XML expresses as a 999-day period; thread dumps
     * are taken once per chunk.
     */
    private AgentListener.EventSetting objectCountSetting = new AgentListener.EventSetting(AgentListener.PeriodMode.OFF);
    private AgentListener.EventSetting threadDumpSetting = new AgentListener.EventSetting(AgentListener.PeriodMode.EVERY_CHUNK);

    public AgentListener() {
    }

    /**
     * A null string keeps every default, which is the counterpart of toEncodedString returning
     * null; any IOException, for example from truncated input, is rethrown as a RuntimeException.
     */
    public AgentListener(String encoded) {
        if (encoded != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decodeForFiles(encoded)));
                // The preset is stored as its ordinal in a two-byte char, so reordering or
                // inserting Preset constants changes what existing encoded strings decode to.
                baseSettings = AgentListener.Preset.values()[in.readChar()];
                override = in.readBoolean();
                // Each threshold was clamped to an int when written and is widened back to long
                // here.
                blockedThresholdMicros = in.readInt();
                waitingThresholdMicros = in.readInt();
                fileThresholdMicros = in.readInt();
                socketThresholdMicros = in.readInt();
                traceClassLoading = in.readBoolean();
                traceExceptions = in.readBoolean();
                objectCountSetting = AgentListener.EventSetting.read(in);
                threadDumpSetting = AgentListener.EventSetting.read(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Yields null whenever override is false and the preset is PROFILE, and only those two fields
     * decide this. A fresh AgentListener therefore encodes to null, and new AgentListener(null)
     * rebuilds the same defaults.
     */
    public String toEncodedString() {
        if (!override && baseSettings == AgentListener.Preset.PROFILE)
            return null;

        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bOut);
            // The byte layout is a char preset, a boolean override, four int thresholds, two
            // booleans, then each EventSetting as a mode byte plus an int only for MILLIS. The
            // constructor reads exactly this sequence.
            out.writeChar(baseSettings.ordinal());
            out.writeBoolean(override);
            out.writeInt(clampToInt(blockedThresholdMicros));
            out.writeInt(clampToInt(waitingThresholdMicros));
            out.writeInt(clampToInt(fileThresholdMicros));
            out.writeInt(clampToInt(socketThresholdMicros));
            out.writeBoolean(traceClassLoading);
            out.writeBoolean(traceExceptions);
            objectCountSetting.write(out);
            threadDumpSetting.write(out);
            return Base64.encodeForFiles(bOut.toByteArray());
        } catch (IOException e) {
            // cannot happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Caps only the upper end, for example 3000000000 becomes 2147483647, so that oversized
     * thresholds fit the int slots of the encoding.
     */
    public static int clampToInt(long l) {
        return l > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)l;
    }

    public AgentListener.Preset getBaseSettings() {
        return baseSettings;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public void setBaseSettings(AgentListener.Preset baseSettings) {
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

    public boolean isTraceClassLoading() {
        return traceClassLoading;
    }

    public void setTraceClassLoading(boolean traceClassLoading) {
        this.traceClassLoading = traceClassLoading;
    }

    public boolean isTraceExceptions() {
        return traceExceptions;
    }

    public void setTraceExceptions(boolean traceExceptions) {
        this.traceExceptions = traceExceptions;
    }

    public AgentListener.EventSetting getObjectCountSetting() {
        return objectCountSetting;
    }

    public void setObjectCountSetting(AgentListener.EventSetting objectCountSetting) {
        this.objectCountSetting = objectCountSetting;
    }

    public AgentListener.EventSetting getThreadDumpSetting() {
        return threadDumpSetting;
    }

    public void setThreadDumpSetting(AgentListener.EventSetting threadDumpSetting) {
        this.threadDumpSetting = threadDumpSetting;
    }

    /**
     * Returns null unless override is set. Otherwise it writes the XML to a new "jpr*.jfc" temp
     * file, which goes in the default temp directory on Windows and in /tmp elsewhere, and hands
     * the file to the caller. The writer is closed in finally, so the buffered output is flushed
     * even if writeSettings throws.
     */
    public File createSettingsFile(int jfrMajorVersion, boolean mapJfrSettings) throws IOException {
        if (!isOverride())
            return null;

        File targetFile = File.createTempFile("jpr", JfrCommands.FILE_EXTENSION, AgentEnvironment.isWindows() ? null : new File("/tmp"));

        PrintWriter writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(targetFile)));
        try {
            writeSettings(writer, jfrMajorVersion, mapJfrSettings);
        } finally {
            writer.close();
        }

        return targetFile;
    }
    
    /**
     * When mapJfrSettings is false, version 8 is rewritten as 11, so the output uses the
     * name-based format. The configuration version attribute is "2.0" above 8 and "1.0" otherwise.
     */
    public void writeSettings(PrintWriter writer, int jfrMajorVersion, boolean mapJfrSettings) {
        // map JFR 8 to JFR 11
        if (!mapJfrSettings && jfrMajorVersion == 8)
            jfrMajorVersion = 11;

        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<configuration version=\"" + (jfrMajorVersion > 8 ? 2 : 1) + ".0\" name=\"ZendeNo\">");
        // Up to version 8, events must sit inside producer elements. The JVM events below go in
        // the first producer, and the second one, opened after the thread-dump event, holds the
        // file, socket and exception events.
        if (jfrMajorVersion <= 8)
            writer.println("<producer uri=\"http://www.oracle.com/hotspot/jvm/\" label=\"Oracle JDK\">");

        // Sleep, park and monitor wait all share the waiting threshold, while monitor enter uses
        // the blocked threshold.
        writeEvent(writer, jfrMajorVersion, "jdk.ThreadSleep", waitingThresholdMicros);
        writeEvent(writer, jfrMajorVersion, "jdk.ThreadPark", waitingThresholdMicros);
        writeEvent(writer, jfrMajorVersion, "jdk.JavaMonitorWait", waitingThresholdMicros);
        writeEvent(writer, jfrMajorVersion, "jdk.JavaMonitorEnter", blockedThresholdMicros);
        if (traceClassLoading) {
            // A threshold of 0 µs records every class load, define and unload; ClassDefine is
            // dropped by eventPath for version 8 and below.
            writeEvent(writer, jfrMajorVersion, "jdk.ClassLoad", 0);
            writeEvent(writer, jfrMajorVersion, "jdk.ClassDefine", 0);
            writeEvent(writer, jfrMajorVersion, "jdk.ClassUnload", 0);
        }

        writeEventWithPeriod(writer, jfrMajorVersion, "jdk.ObjectCount", objectCountSetting);
        writeEventWithPeriod(writer, jfrMajorVersion, "jdk.ThreadDump", threadDumpSetting);

        if (jfrMajorVersion <= 8) {
            writer.println("</producer>");
            writer.println("<producer uri=\"http://www.oracle.com/hotspot/jdk/\" label=\"Oracle JDK\">");
        }

        writeEvent(writer, jfrMajorVersion, "jdk.FileRead", fileThresholdMicros);
        writeEvent(writer, jfrMajorVersion, "jdk.FileWrite", fileThresholdMicros);
        writeEvent(writer, jfrMajorVersion, "jdk.SocketRead", socketThresholdMicros);
        writeEvent(writer, jfrMajorVersion, "jdk.SocketWrite", socketThresholdMicros);
        if (traceExceptions) {
            // disable the threshold by setting it to a negative value
            writeEvent(writer, jfrMajorVersion, "jdk.JavaExceptionThrow", -1);
        }

        if (jfrMajorVersion <= 8) {
            writer.println("</producer>");
        }
        writer.println("</configuration>");
    }

    /**
     * Writes nothing when eventPath returns null. Every written event is enabled with stack
     * traces, and the attribute is "path" up to version 8 and "name" after.
     */
    private void writeEvent(PrintWriter writer, int jfrMajorVersion, String eventName, long thresholdMicros) {
        String path = eventPath(jfrMajorVersion, eventName);
        if (path != null) {
            writer.println("<event " + (jfrMajorVersion <= 8 ? "path" : "name") + "=\"" + path + "\">");
            writer.println("  <setting name=\"enabled\">true</setting>");
            writer.println("  <setting name=\"stackTrace\">true</setting>");
            if (thresholdMicros >= 0) // see the "-1" handling in AgentListener.writeSettings()
                writer.println("  <setting name=\"threshold\">" + formatThreshold(thresholdMicros) + "</setting>");
            writer.println("</event>");
        }
    }

    private static String formatThreshold(long micros) {
        // Converts microseconds to a nanosecond string, for example 250 µs gives "250000 ns".
        return micros * 1000 + " ns";
    }

    /**
     * The period text comes from EventSetting.toString: "999 d" for OFF, "everyChunk" for
     * EVERY_CHUNK, or "<value> ms" for MILLIS. A null setting leaves the period setting out.
     */
    private void writeEventWithPeriod(PrintWriter writer, int jfrMajorVersion, String eventName, AgentListener.EventSetting setting) {
        String path = eventPath(jfrMajorVersion, eventName);
        if (path != null) {
            writer.println("<event " + (jfrMajorVersion <= 8 ? "path" : "name") + "=\"" + path + "\">");
            writer.println("  <setting name=\"enabled\">true</setting>");
            writer.println("  <setting name=\"stackTrace\">true</setting>");
            if (setting != null)
                writer.println("  <setting name=\"period\">" + setting.toString() + "</setting>");
            writer.println("</event>");
        }
    }

    /**
     * Up to version 8 it returns the fixed legacy paths or derives a "java/" path from any other
     * jdk.* name, and returns null for names without the "jdk." prefix.
     */
    private String eventPath(int jfrMajorVersion, String eventName) {
        if (jfrMajorVersion <= 8) {
            if (eventName.equals("jdk.ClassLoad"))
                return "vm/class/load";
            if (eventName.equals("jdk.ClassUnload"))
                return "vm/class/unload";
            if (eventName.equals("jdk.ClassDefine")) {
                // excluded for version 8 and below
                return null;
            }
            if (eventName.equals("jdk.ThreadDump"))
                return "vm/runtime/thread_dump";
            if (eventName.equals("jdk.ObjectCount"))
                return "vm/gc/detailed/object_count";
            if (eventName.startsWith("jdk.")) {
                // convert jdk.JavaMonitorEnter -> java/monitor_enter
                // convert jdk.ThreadSleep -> java/thread_sleep
                // convert jdk.FileRead -> java/file_read
                int sourceIndex = eventName.startsWith("jdk.Java") ? 8 : 4;
                StringBuilder b = new StringBuilder("java/");
                for (int i = sourceIndex; i < eventName.length(); i++) {
                    char c = eventName.charAt(i);
                    if (Character.isUpperCase(c)) {
                        // No underscore is added before the first copied character, which avoids a
                        // path like "java/_file_read".
                        if (i > sourceIndex)
                            b.append("_");
                        b.append(Character.toLowerCase(c));
                    } else {
                        b.append(c);
                    }
                }
                return b.toString();
            }
            return null;
        } else if (jfrMajorVersion < 11) {
            // com.oracle.jdk.ThreadSleep
            return "com.oracle." + eventName;
        } else {
            // jdk.ThreadSleep
            return eventName;
        }
    }

    @Override
    public String toString() {
        // Reports only the preset, the override flag and the blocked and waiting thresholds.
        return "JfrSettings{" +
                "baseSettings=" + baseSettings +
                ", override=" + override +
                ", blockedThresholdMicros=" + blockedThresholdMicros +
                ", waitingThresholdMicros=" + waitingThresholdMicros +
                '}';
    }

    /**
     * The ordinal is what the encoded form stores, and toString returns the label, for example
     * "profile".
     */
    public enum Preset {
        PROFILE("profile", "Low overhead configuration for profiling, typically around 2 % overhead."),
        DEFAULT("default", "Low overhead configuration safe for continuous use in production environments, typically less than 1 % overhead.");

        private final String label;
        private final String description;

        Preset(String label, String description) {
            this.label = label;
            this.description = description;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Holds an immutable mode and a millisecond value; the value is used only when the mode has no
     * fixed period name, which is MILLIS.
     */
    public static class EventSetting {
        private final AgentListener.PeriodMode mode;
        private final long value;

        /**
         * Only named modes are accepted. PeriodMode.MILLIS throws IllegalArgumentException here,
         * after the delegated constructor has already run, and must use the two-argument
         * constructor.
         */
        public EventSetting(AgentListener.PeriodMode mode) {
            this(mode, 0);
            if (mode.periodName == null)
                throw new IllegalArgumentException(mode.toString());
        }

        public EventSetting(AgentListener.PeriodMode mode, long value) {
            this.mode = mode;
            this.value = value;
        }

        public String toString() {
            if (mode.periodName != null)
                return mode.periodName;

            return value + " ms";
        }

        /**
         * The value is written only for MILLIS, and read applies the same test, so the two stay in
         * step.
         */
        private void write(DataOutputStream out) throws IOException {
            out.writeByte(mode.ordinal());
            if (mode.periodName == null)
                out.writeInt(clampToInt(value));
        }

        private static AgentListener.EventSetting read(DataInputStream in) throws IOException {
            // A mode byte outside the ordinals of PeriodMode makes the array lookup throw.
            AgentListener.PeriodMode mode = AgentListener.PeriodMode.values()[in.readByte()];
            long value = 0;
            if (mode.periodName == null)
                value = in.readInt();

            return new AgentListener.EventSetting(mode, value);
        }
    }

    /**
     * periodName is the literal period text placed in the XML. A null name marks MILLIS, whose
     * period comes from the EventSetting value.
     */
    public enum PeriodMode {
        /**
         * OFF does not disable the event; writeEventWithPeriod still enables it, but with a
         * 999-day period.
         */
        OFF("999 d"),
        EVERY_CHUNK("everyChunk"),
        MILLIS(null);

        private final String periodName;

        PeriodMode(String periodName) {
            this.periodName = periodName;
        }
    }
}
