/*
 * Holds the options for a JFR recording, turns them into a compact Base64 string and back, and
 * renders them as a .jfc XML configuration. The encoded form is a fixed-order binary record
 * written by toEncodedString and read by the String constructor, so both must change together.
 * writeConfiguration chooses an XML dialect from the JDK version and emits one event block per
 * enabled event through writeEvent or writeEventWithPeriod. Each of those maps the event name with
 * eventPath and skips events that have no path for that version.
 */
package com.zendeno.attach.jfr;

import com.install4j.runtime.util.Base64;
import com.zendeno.agent.a.EncodingUtil;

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

/**
 * Settings for the JFR file or live recording.
 */
public class JfrSettings implements Serializable {
    /**
     * This preset together with overrideSettings=false is the state that toEncodedString encodes
     * as null, and the String constructor reads null back as these same defaults.
     */
    private Preset preset = Preset.PROFILE;
    private boolean overrideSettings = false;
    /**
     * Thresholds are held in microseconds but encoded as ints via toIntClamped, and
     * formatThreshold multiplies them by 1000 to emit nanoseconds in the XML.
     */
    private long blockedThresholdMicros = 10000L;
    private long waitingThresholdMicros = 10000L;
    private long fileThresholdMicros = 10000L;
    private long socketThresholdMicros = 10000L;
    private boolean classLoadEvents = false;
    private boolean exceptionEvents = false;
    /**
     * By default object counts get the OFF period and thread dumps the every-chunk period; both
     * events are still written with enabled=true, so only the period differs.
     */
    private PeriodSetting objectCountPeriod = new PeriodSetting(Period.OFF);
    private PeriodSetting threadDumpPeriod = new PeriodSetting(Period.EVERY_CHUNK);

    public JfrSettings() {
    }

    /**
     * Null leaves every field at its default, matching the null that toEncodedString returns for
     * the default state. Fields are read in exactly the order toEncodedString writes them. A
     * truncated string surfaces as a RuntimeException wrapping the EOF IOException, and an
     * out-of-range ordinal as an ArrayIndexOutOfBoundsException.
     */
    public JfrSettings(String encodedString) {
        if (encodedString != null) {
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Base64.decodeForFiles(encodedString)));
                // Enum constants are stored by ordinal, so reordering or inserting Preset or
                // Period constants changes how existing encoded strings decode.
                preset = Preset.values()[stream.readChar()];
                overrideSettings = stream.readBoolean();
                // readInt widens back to long; values above Integer.MAX_VALUE were clamped when
                // written, so they come back as Integer.MAX_VALUE.
                blockedThresholdMicros = stream.readInt();
                waitingThresholdMicros = stream.readInt();
                fileThresholdMicros = stream.readInt();
                socketThresholdMicros = stream.readInt();
                classLoadEvents = stream.readBoolean();
                exceptionEvents = stream.readBoolean();
                objectCountPeriod = PeriodSetting.read(stream);
                threadDumpPeriod = PeriodSetting.read(stream);
            }
            catch (IOException err) {
                throw new RuntimeException(err);
            }
        }
    }

    /**
     * Encodes the settings into a string.
     * @return the encoded settings
     */
    public String toEncodedString() {
        // The default state yields null and needs no transport. Any other preset, or any override,
        // encodes every field, even when only the preset differs.
        if (!overrideSettings && preset == Preset.PROFILE) {
            return null;
        }

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            // Layout: preset ordinal as a 2-byte char, override flag, four clamped thresholds as
            // 4-byte ints, two event flags, then the two period settings.
            dos.writeChar(preset.ordinal());
            dos.writeBoolean(overrideSettings);
            dos.writeInt(toIntClamped(blockedThresholdMicros));
            dos.writeInt(toIntClamped(waitingThresholdMicros));
            dos.writeInt(toIntClamped(fileThresholdMicros));
            dos.writeInt(toIntClamped(socketThresholdMicros));
            dos.writeBoolean(classLoadEvents);
            dos.writeBoolean(exceptionEvents);
            objectCountPeriod.write(dos);
            threadDumpPeriod.write(dos);
            return Base64.encodeForFiles(stream.toByteArray());
        }
        catch (IOException err) {
            throw new RuntimeException(err);    // Cannot happen
        }
    }

    /**
     * Caps values above Integer.MAX_VALUE, e.g. 3000000000 becomes 2147483647; values within int
     * range pass through the cast unchanged.
     */
    public static int toIntClamped(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)value;
    }

    public Preset getPreset() {
        return preset;
    }

    public boolean isOverrideSettings() {
        return overrideSettings;
    }

    public void setOverrideSettings(boolean overrideSettings) {
        this.overrideSettings = overrideSettings;
    }

    public void setPreset(Preset preset) {
        this.preset = preset;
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

    public boolean isClassLoadEvents() {
        return classLoadEvents;
    }

    public void setClassLoadEvents(boolean classLoadEvents) {
        this.classLoadEvents = classLoadEvents;
    }

    public boolean isExceptionEvents() {
        return exceptionEvents;
    }

    public void setExceptionEvents(boolean exceptionEvents) {
        this.exceptionEvents = exceptionEvents;
    }

    public PeriodSetting getObjectCountPeriod() {
        return objectCountPeriod;
    }

    public void setObjectCountPeriod(PeriodSetting objectCountPeriod) {
        this.objectCountPeriod = objectCountPeriod;
    }

    public PeriodSetting getThreadDumpPeriod() {
        return threadDumpPeriod;
    }

    public void setThreadDumpPeriod(PeriodSetting threadDumpPeriod) {
        this.threadDumpPeriod = threadDumpPeriod;
    }

    /**
     * Writes a temporary file with settings.
     * @return the file, or <code>null</code> if {@link #isOverrideSettings()} is <code>false</code>
     * @throws IOException in case of I/O errors
     */
    public File writeTempFile(int jdkVersion, boolean allowEnabledSetting) throws IOException {
        // Without an override the recording uses the preset alone, so no file is produced and the
        // caller gets null.
        if (!isOverrideSettings()) return null;
        // On Windows a null directory selects the default temporary directory; elsewhere the file
        // is placed in /tmp. The file is not deleted here.
        File settingFile = File.createTempFile("jpr", JfrTool.JFC_EXTENSION, EncodingUtil.isWindows() ? null : new File("/tmp"));
        PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(settingFile)));
        // The finally block closes the writer even if writeConfiguration throws; on success,
        // closing flushes the buffered output to the file.
        try {
            writeConfiguration(pw, jdkVersion, allowEnabledSetting);
        }
        finally {
            pw.close();
        }
        return settingFile;
    }

    public void writeConfiguration(PrintWriter pw, int jdkVersion, boolean allowEnabledSetting) {
        // When the enabled setting is not allowed, JDK 8 is rendered as if it were 11: version 2.0
        // format, no producer elements and unprefixed jdk. event names.
        if (!allowEnabledSetting && jdkVersion == 8) {
            jdkVersion = 11;
        }

        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.println("<configuration version=\"" + (jdkVersion > 8 ? "2.0" : "1.0") + "\" name=\"ZendeNo\">");
        // The JDK 8 format nests events under producer elements: JVM events under the first, then
        // the JDK ones (file, socket, exceptions) under the second.
        if (jdkVersion <= 8) {
            pw.println("<producer uri=\"http://www.oracle.com/hotspot/jvm/\" label=\"Oracle JDK\">");
        }
        writeEvent(pw, jdkVersion,"jdk.ThreadSleep", waitingThresholdMicros);
        writeEvent(pw, jdkVersion,"jdk.ThreadPark", waitingThresholdMicros);
        writeEvent(pw, jdkVersion,"jdk.JavaMonitorWait", waitingThresholdMicros);
        writeEvent(pw, jdkVersion,"jdk.JavaMonitorEnter", blockedThresholdMicros);
        if (classLoadEvents) {
            // A zero threshold emits "0 ns", so every class event is recorded; on JDK 8,
            // ClassDefine has no path and is omitted.
            writeEvent(pw, jdkVersion,"jdk.ClassLoad", 0);
            writeEvent(pw, jdkVersion,"jdk.ClassDefine", 0);
            writeEvent(pw, jdkVersion,"jdk.ClassUnload", 0);
        }
        writeEventWithPeriod(pw, jdkVersion, "jdk.ObjectCount", objectCountPeriod);
        writeEventWithPeriod(pw, jdkVersion, "jdk.ThreadDump", threadDumpPeriod);
        if (jdkVersion <= 8) {
            pw.println("</producer>");
            pw.println("<producer uri=\"http://www.oracle.com/hotspot/jdk/\" label=\"Oracle JDK\">");
        }
        writeEvent(pw, jdkVersion,"jdk.FileRead", fileThresholdMicros);
        writeEvent(pw, jdkVersion,"jdk.FileWrite", fileThresholdMicros);
        writeEvent(pw, jdkVersion,"jdk.SocketRead", socketThresholdMicros);
        writeEvent(pw, jdkVersion,"jdk.SocketWrite", socketThresholdMicros);
        if (exceptionEvents) {
            // A threshold of -1 writes no threshold setting at all, so exception events carry only
            // the enabled and stackTrace settings.
            writeEvent(pw, jdkVersion,"jdk.JavaExceptionThrow", -1);
        }
        if (jdkVersion <= 8) {
            pw.println("</producer>");
        }
        pw.println("</configuration>");
    }

    /**
     * Emits an event block with enabled and stackTrace set to true, plus a threshold when it is
     * zero or positive. An event whose path is null for this JDK version produces no output. JDK 8
     * identifies events with a path attribute, later versions with name.
     */
    private void writeEvent(PrintWriter pw, int jdkVersion, String camelCaseEventName, long threshold) {
        String eventPath = eventPath(jdkVersion, camelCaseEventName);
        if (eventPath != null) {
            pw.println("<event " + (jdkVersion <= 8 ? "path" : "name") + "=\"" + eventPath + "\">");
            pw.println("  <setting name=\"enabled\">true</setting>");
            pw.println("  <setting name=\"stackTrace\">true</setting>");
            if (threshold >= 0) {
                pw.println("  <setting name=\"threshold\">" + formatThreshold(threshold) + "</setting>");
            }
            pw.println("</event>");
        }
    }

    private static String formatThreshold(long micros) {
        // E.g. the default 10000 microseconds becomes "10000000 ns".
        return micros * 1000 + " ns";
    }

    /**
     * Same block as writeEvent, but with a period setting taken from PeriodSetting.toString, such
     * as "everyChunk" or "250 ms"; a null setting omits the period line.
     */
    private void writeEventWithPeriod(PrintWriter pw, int jdkVersion, String camelCaseEventName, PeriodSetting periodSetting) {
        String eventPath = eventPath(jdkVersion, camelCaseEventName);
        if (eventPath != null) {
            pw.println("<event " + (jdkVersion <= 8 ? "path" : "name") + "=\"" + eventPath + "\">");
            pw.println("  <setting name=\"enabled\">true</setting>");
            pw.println("  <setting name=\"stackTrace\">true</setting>");
            if (periodSetting != null) {
                pw.println("  <setting name=\"period\">" + periodSetting.toString() + "</setting>");
            }
            pw.println("</event>");
        }
    }

    /**
     * Maps a jdk.-prefixed event name to the identifier for the target JDK. JDK 11 and later use
     * it as is, and 9 and 10 prefix it with com.oracle. JDK 8 uses a slash path from the special
     * cases below or from the generic conversion.
     */
    private String eventPath(int jdkVersion, String camelCaseEventName) {
        if (jdkVersion <= 8) {
            if (camelCaseEventName.equals("jdk.ClassLoad")) {
                return "vm/class/load";
            }
            if (camelCaseEventName.equals("jdk.ClassUnload")) {
                return "vm/class/unload";
            }
            if (camelCaseEventName.equals("jdk.ClassDefine")) {
                return null;
            }
            if (camelCaseEventName.equals("jdk.ThreadDump")) {
                return "vm/runtime/thread_dump";
            }
            if (camelCaseEventName.equals("jdk.ObjectCount")) {
                return "vm/gc/detailed/object_count";
            }
            if (camelCaseEventName.startsWith("jdk.")) {
                // Strips "jdk." or "jdk.Java", then lower-cases each upper-case letter and puts an
                // underscore before every one but the first: jdk.ThreadSleep gives
                // java/thread_sleep, and jdk.JavaMonitorEnter gives java/monitor_enter.
                int startIndex = camelCaseEventName.startsWith("jdk.Java") ? 8 : 4;
                StringBuilder sb = new StringBuilder("java/");
                for (int i = startIndex; i < camelCaseEventName.length(); i++) {
                    char c = camelCaseEventName.charAt(i);
                    boolean upper = Character.isUpperCase(c);
                    if (upper) {
                        if (i > startIndex) {
                            sb.append("_");
                        }

                        c = Character.toLowerCase(c);
                    }
                    sb.append(c);
                }
                return sb.toString();
            }
            return null;
        }
        else if (jdkVersion < 11) {
            return "com.oracle." + camelCaseEventName;
        }
        else {
            return camelCaseEventName;
        }
    }

    @Override
    public String toString() {
        return "JfrSettings{" +
               "baseSettings=" + preset +
               ", override=" + overrideSettings +
               ", blockedThresholdMicros=" + blockedThresholdMicros +
               ", waitingThresholdMicros=" + waitingThresholdMicros +
               '}';
    }

    /**
     * A JFR preset.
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

        public String toString() {
            return name;
        }
    }

    /**
     * A label is emitted verbatim as the period setting. MILLIS has none, so its PeriodSetting
     * formats its millisecond value instead and carries that value in the encoded form.
     */
    public enum Period {
        OFF("999 d"), EVERY_CHUNK("everyChunk"), MILLIS(null);

        Period(String label) {
            this.label = label;
        }

        private final String label;
    }

    /**
     * Settings for an event period.
     */
    public static class PeriodSetting {
        private final Period mode;
        private final long millis;

        /**
         * Constructor for non-ms periods.
         * @param mode a period mode with a fixed label
         */
        public PeriodSetting(Period mode) {
            // Delegates with millis 0, then rejects MILLIS, because a millisecond period needs an
            // explicit value from the two-argument constructor.
            this(mode, 0L);
            if (mode.label == null) {
                throw new IllegalArgumentException(mode.toString());
            }
        }

        /**
         * Constructor.
         * @param mode a period mode
         * @param millis the time in milliseconds or 0 if a mode with a known {@link #toString()} value is used.
         */
        public PeriodSetting(Period mode, long millis) {
            this.mode = mode;
            this.millis = millis;
        }

        public String toString() {
            if (mode.label != null) {
                return mode.label;
            }
            else {
                return millis + " ms";
            }
        }

        /**
         * Writes the ordinal as one byte and appends a clamped int only for MILLIS, so OFF and
         * EVERY_CHUNK take one byte and MILLIS five; read must mirror this.
         */
        private void write(DataOutputStream stream) throws IOException {
            stream.writeByte(mode.ordinal());
            if (mode.label == null) {
                stream.writeInt(toIntClamped(millis));
            }
        }

        private static PeriodSetting read(DataInputStream stream) throws IOException {
            Period mode = Period.values()[stream.readByte()];
            long millis = 0L;
            if (mode.label == null) {
                // Only MILLIS carries a value. Other modes keep 0 and go through the two-argument
                // constructor, which does no label check.
                millis = stream.readInt();
            }

            return new PeriodSetting(mode, millis);
        }
    }
}
