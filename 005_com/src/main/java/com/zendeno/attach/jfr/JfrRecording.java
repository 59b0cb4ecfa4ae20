/*
 * Models one Java Flight Recorder recording, with its id, name, status, options and settings,
 * built either from the text printed by the JFR.check command or from the XML element that toXml
 * writes. parseRecordings walks that text line by line as a small state machine. A recording line
 * opens a new JfrRecording through parseRecordingLine, an indented line with a parenthesized
 * suffix becomes a pending setting key, and the next bracketed line supplies its value through
 * addSetting. Options come from the key=value pairs on the recording line, and settings come from
 * the lines below it. toXml and the XML constructor mirror each other, so a recording can be
 * carried as XML and rebuilt.
 */
package com.zendeno.attach.jfr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class JfrRecording implements Serializable {

    private static final String TAG_RECORDING = "recording";

    private static final String TAG_SETTING = "setting";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";

    private static final String ATTR_STATUS = "status";

    /**
     * Child tag that marks an option; the XML constructor sorts every other child into settings.
     */
    private static final String TAG_OPTION = "option";

    /**
     * These are the prefixes of the two recording-line layouts parseRecordings accepts: "Recording
     * 1: ..." with the id before the colon, and "Recording: recording=1 ..." with the id before
     * the first blank.
     */
    private static final String RECORDING_PREFIX = "Recording ";
    private static final String RECORDING_HEADER_PREFIX = "Recording: recording=";

    public static final String ATTR_ID = "id";

    /**
     * Starts empty and is filled afterwards, by addSetting while parsing text or by the XML
     * constructor.
     */
    private final List<JfrSetting> settings = new ArrayList<JfrSetting>();

    private final int id;
    private final String name;
    private final String status;
    /**
     * Key=value pairs taken from the recording line itself (or option children in XML), kept apart
     * from the settings.
     */
    private final List<JfrSetting> options;

    /**
     * Used only by parseRecordingLine; settings are added afterwards through addSetting.
     */
    private JfrRecording(int id, String name, String status, List<JfrSetting> options) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.options = options;
    }

    /**
     * Rebuilds a recording from the element toXml produces. A missing id becomes -1, a missing
     * name falls back to the id as text (so -1 gives "-1"), and a missing status becomes an empty
     * string rather than null.
     */
    public JfrRecording(IXMLElement xmlElement) {
        options = new ArrayList<JfrSetting>();
        id = xmlElement.getAttribute(ATTR_ID, -1);
        name = xmlElement.getAttribute(ATTR_NAME, String.valueOf(id));
        status = xmlElement.getAttribute(ATTR_STATUS, "");
        for (int i = 0; i < xmlElement.getChildrenCount(); i++) {
            IXMLElement child = xmlElement.getChildAtIndex(i);
            JfrSetting setting = new JfrSetting(child);
            // Each child is read as a JfrSetting from its name and value attributes; only its tag
            // decides which list it joins.
            if (child.getName().equals(TAG_OPTION)) {
                options.add(setting);
            } else {
                settings.add(setting);
            }
        }
    }

    /**
     * When commaSeparated is set, each blank becomes a comma and a blank is inserted wherever a
     * non-digit follows a digit. Example: "10ms 20ms" becomes "10 ms,20 ms", because the blank
     * after "10ms" turns into a comma and counts as a non-digit, so "2" gets no extra blank.
     */
    private void addSetting(String name, String value, boolean commaSeparated) {
        if (commaSeparated) {
            StringBuilder builder = new StringBuilder();

            boolean digitBefore = false;
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                boolean digit = Character.isDigit(ch);
                // The blank test runs before the digit rule, so "5 s" becomes "5,s" without
                // gaining a space.
                if (ch == ' ') {
                    ch = ',';
                } else if (digitBefore && !digit) {
                    builder.append(' ');
                }
                builder.append(ch);
                digitBefore = digit;
            }

            value = builder.toString();
        }
        settings.add(new JfrSetting(name, value));
    }

    /**
     * Returns the text between the last " (" and a closing parenthesis that ends the string, e.g.
     * "name=x (running)" gives "running". Returns null if the string does not end with ")" or
     * holds no " (".
     */
    private static String extractParenthesizedText(String str) {
        if (str.endsWith(")")) {
            int lastOpenParen = str.lastIndexOf(" (");
            if (lastOpenParen > -1) {
                return str.substring(lastOpenParen + 2, str.length() - 1);
            }
        }
        return null;
    }

    /**
     * Parses the part of the line after offset into name and options, with the trailing
     * parenthesized text as status, and appends the new recording to recordings as well as
     * returning it. A line without that trailing status yields null and adds nothing. Example:
     * "Recording 1: name=my rec maxsize=250MB (running)" with offset 13 gives name "my rec",
     * option maxsize=250MB and status running.
     */
    private static JfrRecording parseRecordingLine(String line, int offset, int id, List<JfrRecording> recordings) {
        String status = extractParenthesizedText(line);
        if (status != null) {
            String optionsString = line.substring(offset, line.lastIndexOf(" ("));
            // Tokens are split on single blanks; a token without "=" is glued onto the name.
            String[] tokens = optionsString.trim().split(" ");
            String name = "";
            List<JfrSetting> options = new ArrayList<JfrSetting>();
            for (String token : tokens) {
                if (token.startsWith("name=")) {
                    name = token.substring(5);
                    // Quotes are stripped only when both sit inside this single token.
                    if (name.startsWith("\"") && name.endsWith("\"")) {
                        name = name.substring(1, name.length() - 1);
                    }
                } else {
                    int eq = token.indexOf("=");
                    if (eq == -1) {
                        // continuation of a name containing a blank
                        name += " " + token;
                    } else {
                        options.add(new JfrSetting(token.substring(0, eq), token.substring(eq + 1)));
                    }
                }
            }
            JfrRecording recording = new JfrRecording(id, name, status, options);
            recordings.add(recording);
            return recording;
        }
        return null;
    }

    /**
     * Any exception while handling one line, such as a non-numeric id, is swallowed, so that line
     * is skipped and parsing goes on. Only an IOException from the reader is rethrown, wrapped.
     * Text with no recording lines gives an empty list.
     */
    public static List<JfrRecording> parseRecordings(String text) {
        List<JfrRecording> recordings = new ArrayList<JfrRecording>();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        try {
            String line;
            JfrRecording currentRecording = null;
            // Holds the label line of a setting whose value is expected on the very next line.
            String pendingSettingKey = null;
            // Switched on by the first "Recording: recording=" header and never switched off, so
            // it shapes every later setting value in the text.
            boolean settingCommaSeparated = false;
            while ((line = reader.readLine()) != null) {
                try {
                    // The line after a label is consumed here whether or not it is a bracketed
                    // value, and the key is dropped either way, so a label without a value adds
                    // nothing.
                    if (pendingSettingKey != null) {
                        if (line.startsWith("   [") && line.endsWith("]")) {
                            // Drops the three blanks, the opening bracket and the closing bracket:
                            // "   [20 ms]" gives "20 ms".
                            String settingValue = line.substring(4, line.length() - 1);
                            currentRecording.addSetting(pendingSettingKey, settingValue, settingCommaSeparated);
                        }
                        pendingSettingKey = null;
                    } else if (line.startsWith(RECORDING_PREFIX)) {
                        int colon = line.indexOf(": ");
                        if (colon > -1) {
                            // Example: "Recording 7: name=x (stopped)" yields id 7, the text
                            // between the prefix and ": ".
                            int id = Integer.parseInt(line.substring(RECORDING_PREFIX.length(), colon));
                            // If the line has no trailing status, currentRecording becomes null
                            // and the setting lines below it are ignored until the next recording
                            // line.
                            currentRecording = parseRecordingLine(line, colon + 2, id, recordings);
                        }
                    } else if (line.startsWith(RECORDING_HEADER_PREFIX)) {
                        settingCommaSeparated = true;
                        // Here the id ends at the first blank after the header, e.g. "Recording:
                        // recording=3 name=x (running)" gives 3.
                        int blank = line.indexOf(" ", RECORDING_HEADER_PREFIX.length());
                        if (blank > -1) {
                            int id = Integer.parseInt(line.substring(RECORDING_HEADER_PREFIX.length(), blank));
                            currentRecording = parseRecordingLine(line, blank + 1, id, recordings);
                        }
                    } else if (currentRecording != null) {
                        // A setting label is an indented line ending in a parenthesized part; the
                        // whole line minus its first blank becomes the key.
                        if (line.startsWith(" ") && line.endsWith(")") && line.contains(" (")) {
                            pendingSettingKey = line.substring(1);
                        }
                    }
                } catch (Exception ignored) {
                }

            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return recordings;
    }

    /**
     * Compares the status exactly, so only lowercase "running" counts.
     */
    public boolean isRunning() {
        return "running".equals(status);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public List<JfrSetting> getOptions() {
        return options;
    }

    /**
     * Returns the live list, so changes made through it alter this recording.
     */
    public List<JfrSetting> getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return "JfrRecording{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", status='" + status + '\'' +
                ", options=" + options +
                ", settings=" + settings +
                '}';
    }

    /**
     * Writes the id always, and name and status only when non-null. Options are written as
     * "option" children before settings as "setting" children, and the XML constructor sorts them
     * back into the same two lists.
     */
    public XMLElement toXml() {
        XMLElement element = new XMLElement(TAG_RECORDING);
        element.setAttribute(ATTR_ID, String.valueOf(id));
        if (name != null) {
            element.setAttribute(ATTR_NAME, name);
        }
        if (status != null) {
            element.setAttribute(ATTR_STATUS, status);
        }
        for (JfrSetting option : options) {
            element.addChild(option.toXml(TAG_OPTION));
        }
        for (JfrSetting setting : settings) {
            element.addChild(setting.toXml(TAG_SETTING));
        }
        return element;
    }

    /**
     * A name/value pair used for both options and settings; the XML tag, not the object, tells
     * them apart.
     */
    public static class JfrSetting implements Serializable {

        private final String name;
        private final String value;

        private JfrSetting(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Missing name or value attributes become empty strings.
         */
        public JfrSetting(IXMLElement element) {
            name = element.getAttribute(ATTR_NAME, "");
            value = element.getAttribute(ATTR_VALUE, "");
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Setting{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }

        public XMLElement toXml(String tag) {
            XMLElement element = new XMLElement(tag);
            element.setAttribute(ATTR_NAME, name);
            element.setAttribute(ATTR_VALUE, value);
            return element;
        }
    }
}
