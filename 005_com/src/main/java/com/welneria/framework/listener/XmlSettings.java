/*
 * Base for settings objects that save themselves as XML attributes and child elements and load
 * back from them. Subclasses fill writeSettings and readSettings using the static write and read
 * helpers. The IfChanged writers and addElementIfPresent consult a per-thread output mode: in the
 * default compact mode only values differing from a given old value are written, while toXmlString
 * switches the thread to expanded mode so every value is written. Readers fall back to the
 * supplied default on a missing, blank or unparseable attribute, and subclass setters report
 * changes through the notify methods to listeners held in a PropertyChangeSupport.
 */
package com.welneria.framework.listener;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public abstract class XmlSettings implements Serializable, Cloneable
{
    /**
     * Name of the element handed to writeSettings by toXmlString; unwrapRoot may leave it out of
     * the output.
     */
    private static final String ROOT_ELEMENT_NAME = "savedConf";

    /**
     * Each thread starts in COMPACT and only runExpanded changes it, so an expanded write on one
     * thread leaves other threads' output untouched.
     */
    private static final ThreadLocal<XmlOutputMode> outputModeHolder = ThreadLocal.withInitial(() -> XmlOutputMode.COMPACT);

    public static XmlOutputMode currentOutputMode() {
        return outputModeHolder.get();
    }

    public static void addElementIfPresent(Element el, Element parent) {
        // getText returns an empty string for an element with no text, so an element with no
        // attributes, children or text is dropped unless the mode is expanded.
        if (!el.getAttributes().isEmpty() || !el.getChildren().isEmpty() || !el.getText().isEmpty() || isExpandedMode()) {
            parent.addContent(el);
        }
    }

    public static void writeAttribute(Element e, String key, String value) {
        e.setAttribute(key, value);
    }

    public static void writeAttributeIfChanged(Element e, String key, String value, String oldValue) {
        // Objects.equals makes two nulls count as unchanged, so nothing is written for them in
        // compact mode.
        if (isExpandedMode() || !Objects.equals(value, oldValue)) {
            writeAttribute(e, key, value);
        }
    }

    public static void writeBooleanArrayIfChanged(Element element, String key, boolean[] value, boolean[] oldValue) {
        // Compared by content and written only when contents differ, in either output mode; an
        // empty or null new array then writes nothing at all.
        if (!Arrays.equals(value, oldValue)) {
            writeBooleanArray(element, key, value);
        }
    }

    public static void writeBooleanArray(Element e, String key, boolean[] value) {
        // Values are comma-joined with no spaces, e.g. {true, false} becomes "true,false".
        if (value != null && value.length > 0) {
            StringBuilder writer = new StringBuilder();
            for (int i = 0; i < value.length; i++) {
                writer.append(value[i]);
                if (i < value.length - 1) {
                    writer.append(",");
                }
            }
            e.setAttribute(key, writer.toString());
        }
    }

    public static void writeInt(Element e, String key, int value) {
        String valueString = String.valueOf(value);

        writeAttribute(e, key, valueString);
    }

    public static void writeIntIfChanged(Element e, String key, int value, int old) {
        if (isExpandedMode() || value != old) {
            writeInt(e, key, value);
        }
    }

    public static void writeFloat(Element e, String key, float value) {
        String valueString = String.valueOf(value);

        writeAttribute(e, key, valueString);
    }

    public static void writeFloatIfChanged(Element e, String key, float value, float old) {
        // Uses primitive !=, so 0.0f and -0.0f count as equal and are not rewritten, while NaN
        // always differs from itself and is always written.
        if (isExpandedMode() || value != old) {
            String valueString = String.valueOf(value);
            writeAttribute(e, key, valueString);
        }
    }

    public static void writeBoolean(Element e, String key, boolean value) {
        String valueString = String.valueOf(value);

        writeAttribute(e, key, valueString);
    }

    public static void writeBooleanIfChanged(Element e, String key, boolean value, boolean oldValueBoolean) {
        if (isExpandedMode() || value != oldValueBoolean) {
            writeBoolean(e, key, value);
        }
    }

    public static void writeLong(Element e, String key, long value) {
        String valueString = String.valueOf(value);

        writeAttribute(e, key, valueString);
    }

    public static void writeLongIfChanged(Element e, String key, long value, long oldValueLong) {
        if (isExpandedMode() || value != oldValueLong) {
            writeLong(e, key, value);
        }
    }

    public static void writeDouble(Element e, String key, double value) {
        String valueString = String.valueOf(value);

        writeAttribute(e, key, valueString);
    }

    public static void writeBytes(Element e, String key, byte[] b) {
        StringBuilder out = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking with 255 turns the signed byte into 0..255, so -1 becomes "ff" rather than a
            // negative value; the hex digits are lowercase.
            String t = Integer.toHexString(255 & b[i]);
            out.append(ListUtil.padLeft(t, '0', 2));
        }
        writeAttribute(e, key, out.toString());
    }

    public static void writeEnum(Element e, String key, NamedEnum value) {
        writeAttribute(e, key, value.getKey());
    }

    public static void writeEnumIfChanged(Element e, String key, NamedEnum value, NamedEnum oldValue) {
        // For enum constants, reference comparison matches equality.
        if (isExpandedMode() || value != oldValue) {
            writeEnum(e, key, value);
        }
    }

    public static void writeColor(Element element, String key, Color value) {
        // A null colour is written as an empty attribute, which readColor reads back as its
        // default.
        writeAttribute(element, key, value == null ? "" : toHexString(value));
    }

    public static void writeColorIfChanged(Element element, String key, Color value, Color oldValue) {
        if (isExpandedMode() || !Objects.equals(value, oldValue)) {
            writeColor(element, key, value);
        }
    }

    public static void writeStringList(Element e, String key, List<String> strs) {
        // The list element is always added, even when the list is empty, and each string becomes
        // its own entry child in list order.
        Element element = new Element(key);
        for (String s : strs) {
            addTextChild(element, "entry", s);
        }
        e.addContent(element);
    }

    public static void addTextChild(Element parent, String name, String text) {
        Element child = new Element(name);
        child.setText(text);
        parent.addContent(child);
    }

    public static String readText(Element element, String key) {
        Element child = element.getChild(key);
        return child != null ? child.getText() : null;
    }

    /**
     * Transient because listeners are not serialized; readObject builds a fresh instance after
     * deserialization.
     */
    private transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /** Fires when any property in the settings changes */
    public void addChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    /** Fires when a defined property in the settings changes */
    public void addPropertyListener(String name, PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(name, l);
    }

    public void removePropertyListener(String name, PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(name, l);
    }

    public void removeChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    public void removeAllChangeListeners() {
        // Works on a snapshot array; named listeners appear in it as PropertyChangeListenerProxy
        // entries, and removing such an entry removes it from its named list, so every listener is
        // cleared.
        PropertyChangeListener[] l = propertyChangeSupport.getPropertyChangeListeners();
        for (PropertyChangeListener li : l) {
            removeChangeListener(li);
        }
    }

    /**
     * Default returns the shared EMPTY identifier, which is resolved with a null label and
     * description.
     */
    public Identifier getDefaultInfo() {
        return Identifier.EMPTY;
    }

    /**
     * Hook called by toXmlString with the root element; it does nothing here, so a subclass that
     * does not override it serializes as an empty root.
     */
    public void writeSettings(Element e) {
    }

    /**
     * Hook called by fromXmlString with the parsed document's root element; it does nothing by
     * default.
     */
    public void readSettings(Element e) {
    }

    protected void writePath(Element e, String key, String value) {
        writeAttribute(e, key, normalizePath(value));
    }

    protected void writePathIfChanged(Element e, String key, String value, String oldValue) {
        // Both sides are normalized before comparing, so while isAbsolutePath is false "a\b" and
        // "a/b" count as unchanged in compact mode.
        writeAttributeIfChanged(e, key, normalizePath(value), normalizePath(oldValue));
    }

    public static String readString(Element e, String key, String defaultValue) {
        String attr = e.getAttributeValue(key);

        return (attr == null) ? defaultValue : attr;
    }

    public static void readBooleanArray(Element element, String key, boolean[] value) {
        String attrString = element.getAttributeValue(key);
        // Fills the caller's array in place: values beyond the array length are dropped and
        // unlisted positions keep their prior contents, e.g. "true,false" read into a length-3
        // array sets only the first two entries. Any entry other than a case-insensitive true
        // parses as false.
        if (value != null && attrString != null && !attrString.trim().isEmpty()) {
            String[] attrs = attrString.split(",");
            for (int i = 0; i < Math.min(attrs.length, value.length); i++) {
                value[i] = Boolean.parseBoolean(attrs[i]);
            }
        }
    }

    public static int readInt(Element e, String key, int defaultValue) {
        String valueString = e.getAttributeValue(key);

        if (valueString != null) {
            // An empty or unparseable attribute yields the default, e.g. "12x" returns
            // defaultValue rather than throwing.
            if (valueString.isEmpty()) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(valueString);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static float readFloat(Element e, String key, float defaultValue) {
        String valueString = e.getAttributeValue(key);

        if (valueString != null) {
            if (valueString.isEmpty()) {
                return defaultValue;
            }
            try {
                return Float.parseFloat(valueString);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long readLong(Element e, String key, long defaultValue) {
        String valueString = e.getAttributeValue(key);

        if (valueString != null) {
            if (valueString.isEmpty()) {
                return defaultValue;
            }
            // Values outside the long range fail parsing and also return the default.
            try {
                return Long.parseLong(valueString);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static double readDouble(Element e, String key, double defaultValue) {
        String valueString = e.getAttributeValue(key);

        if (valueString != null) {
            if (valueString.isEmpty()) {
                return defaultValue;
            }
            try {
                return Double.parseDouble(valueString);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean readBoolean(Element e, String key, boolean defaultValue) {
        String valueString = e.getAttributeValue(key);

        if (valueString != null) {
            // Only the exact lowercase strings count; "TRUE" or "1" fall back to defaultValue.
            if (valueString.equals("true") || valueString.equals("false")) {
                return valueString.equals("true");
            }
        }
        return defaultValue;
    }

    protected String readPath(Element e, String key, String defaultValue) {
        String attr = e.getAttributeValue(key);

        // Blank means default; otherwise paths not marked absolute have both slash kinds turned
        // into the platform separator, e.g. "a/b\c" becomes "a\b\c" on Windows.
        return (attr == null || attr.trim().isEmpty()) ? defaultValue
                : (isAbsolutePath(attr) ? attr : attr.replace('\\', File.separatorChar).replace('/', File.separatorChar));
    }

    /** Assumes you constructed enum with a proper enum constant array */
    public static <E extends Enum & NamedEnum<E>> E readEnum(Element e, String key, E defaultValue) {
        String stringValue = e.getAttributeValue(key);

        if (stringValue == null || stringValue.trim().isEmpty()) {
            return defaultValue;
        }

        // The default doubles as the source of the constant array, so defaultValue must not be
        // null here.
        Enum eval = findEnumByKey(stringValue, defaultValue);

        return eval != null ? (E)eval : defaultValue;
    }

    public static <E extends Enum & NamedEnum<E>> E findEnumByKey(String key, E reference) {
        // Constants are tried in getValues order, checking for each one the key, then the alias,
        // then the code as text, so the first constant matching in any way wins; no match returns
        // null.
        for (Enum e : reference.getValues()) {
            if (((NamedEnum)e).getKey().equals(key)) {
                return (E)e;
            }
            if (e instanceof AliasedEnum && ((AliasedEnum)e).matchesAlias(key)) {
                return (E)e;
            }
            if (e instanceof CodedEnum && String.valueOf(((CodedEnum)e).getCode()).equals(key)) {
                return (E) e;
            }
        }
        return null;
    }

    public static Color readColor(Element e, String key, Color defaultValue) {
        String raw = e.getAttributeValue(key);

        if (raw == null || raw.trim().isEmpty()) {
            return defaultValue;
        }
        // A value beginning with "#" goes to Color.decode, and any format error there propagates;
        // otherwise the text is read as a decimal packed RGB integer, e.g. "16711680" gives pure
        // red.
        if (raw.startsWith("#")) {
            return Color.decode(raw);
        }

        try {
            return new Color(Integer.parseInt(raw));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Converts backslashes to forward slashes, unless {@link #isAbsolutePath(String)}
     * reports that the path must be kept as it is.
     * @param p Initial Path
     * @return Conformed path
     */
    private String normalizePath(String p) {
        // By default isAbsolutePath returns false, so every path is converted and "dir\file" is
        // written as "dir/file".
        if (isAbsolutePath(p)) {
            return p;
        }
        return p.replace('\\', '/');
    }

    protected boolean isAbsolutePath(String path) {
        return false;
    }

    protected void notifyChange(String property, Object oldValue, Object newValue) {
        // Identical references, including two nulls, fire nothing; equal but distinct non-null
        // values are then filtered by PropertyChangeSupport itself.
        if (oldValue == newValue) {
            return;
        }
        propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
    }

    protected void notifyStringChange(String property, String oldValue, String newValue) {
        // The first clause catches exactly one side being null; the second then runs with both
        // non-null or both null, and its != check keeps equals from being reached when both are
        // null.
        if ((oldValue != null) != (newValue != null) || (oldValue != newValue && !oldValue.equals(newValue))) {
            propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
        }
    }

    protected void notifyBooleanChange(String property, boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
        }
    }

    protected void notifyIntChange(String property, int oldValue, int newValue) {
        if (oldValue != newValue) {
            propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Deserialization leaves the transient support object null, so it is rebuilt here;
        // listeners registered before serialization are not carried over.
        in.defaultReadObject();
        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public String toXmlString() {
        // Writing inside runExpanded makes every IfChanged helper and addElementIfPresent emit, so
        // the string holds all values, not just changed ones; the raw format adds no indentation.
        return runExpanded(() -> {
            Element root = new Element(ROOT_ELEMENT_NAME);
            writeSettings(root);
            XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
            StringWriter writer = new StringWriter();
            try {
                outputter.output(unwrapRoot(root), writer);
                return writer.toString();
            } catch (IOException e) {
                return "";
            }
        });
    }

    /**
     * Returns the element to serialize. When {@link #isWrappedRoot()} returns true,
     * the first child of the root is written instead of the root itself.
     */
    private Element unwrapRoot(Element root) {
        // Without children the root itself is returned, so an empty wrapped settings object still
        // serializes as the root element.
        if (isWrappedRoot()) {
            List children = root.getChildren();
            if (!children.isEmpty()) {
                return (Element)children.get(0);
            }
        }
        return root;
    }

    /**
     * Override to return {@code true} when {@link #writeSettings} writes a single child
     * element that should be serialized without the root element around it.
     * Returns {@code false} by default.
     */
    protected boolean isWrappedRoot() {
        return false;
    }

    /**
     * Raw XML Populator, especially for putting in a block of settings
     * @param str Valid XML String
     */
    public void fromXmlString(String str) {
        if (str == null || str.isEmpty()) {
            return;
        }
        StringReader r = new StringReader(str);
        Document d;
        SAXBuilder builder = new SAXBuilder();
        // Documents containing a DOCTYPE declaration are rejected by the parser, which lands in
        // the catch below with no settings read.
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        try {
            d = builder.build(r);
        } catch (Exception e) {
            // Parse errors are printed and swallowed, leaving the current settings unchanged.
            e.printStackTrace();
            return;
        }

        // With a wrapped root this is the former first child, matching what toXmlString wrote.
        readSettings(d.getRootElement());
    }

    /*
      Copies the settings through a clone followed by an XML round trip
      */
    protected XmlSettings copy() {
        try {
            // The clone then re-reads its own full XML, so readSettings runs on it with every
            // value explicitly present.
            XmlSettings _copy = (XmlSettings)clone();
            _copy.fromXmlString(_copy.toXmlString());
            return _copy;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Runs a {@link Callable} with {@link XmlOutputMode#EXPANDED} set on the calling thread,
     * restoring the previous mode afterward.
     */
    protected <T> T runExpanded(Callable<T> callable) {
        // Saving the previous mode and restoring it in finally lets nested calls and exceptions
        // leave the thread as they found it; any exception from the callable, checked or not, is
        // rethrown wrapped in RuntimeException.
        XmlOutputMode prev = outputModeHolder.get();
        outputModeHolder.set(XmlOutputMode.EXPANDED);
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            outputModeHolder.set(prev);
        }
    }

    public static boolean isExpandedMode() {
        return currentOutputMode() == XmlOutputMode.EXPANDED;
    }

    private static String toHexString(Color value) {
        // Alpha is dropped and the digits are uppercase, e.g. Color(255, 128, 0) becomes
        // "#FF8000".
        return String.format("#%02X%02X%02X", value.getRed(), value.getGreen(), value.getBlue());
    }
}
