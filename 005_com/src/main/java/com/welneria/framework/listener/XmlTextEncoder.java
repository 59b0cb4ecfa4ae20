/*
 * Escapes a string as XML character data by serializing it as a JDOM Text node, using a pretty
 * format that trims whitespace-only text to empty.
 */
package com.welneria.framework.listener;

import org.jdom2.Text;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlTextEncoder {

    private static XMLOutputter outputter;
    private static boolean initialized = false;

    private static void initOutputter() {
        if (!initialized) {
            Format format = Format.getPrettyFormat();
            format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
            outputter = new XMLOutputter(format);
        }
    }

    /**
     * Synchronized on the class because escapeText and initOutputter share the static outputter
     * field.
     */
    public static synchronized String escapeText(String text) {
        initOutputter();
        return outputter.outputString(new Text(text));
    }

    private XmlTextEncoder() {}
}
