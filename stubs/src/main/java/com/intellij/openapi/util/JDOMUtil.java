// Stand-in for the IDE's JDOM helpers, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.util;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class JDOMUtil {
    public static Document loadDocument(File file) throws JDOMException, IOException {
        return new SAXBuilder().build(file);
    }
}
