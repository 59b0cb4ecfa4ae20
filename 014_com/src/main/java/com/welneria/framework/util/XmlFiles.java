package com.welneria.framework.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Reads and writes whole XML files as JDOM documents.
 */
public class XmlFiles {

    private XmlFiles() {
    }

    public static Document read(File file) throws IOException, JDOMException {
        return new SAXBuilder().build(file);
    }

    /**
     * Writes the document indented, in UTF-8; missing parent directories are created.
     */
    public static void write(Document document, File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(Format.getPrettyFormat()).output(document, out);
        }
    }
}
