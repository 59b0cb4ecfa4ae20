/*
 * Shared base for saved configurations. It resolves relative file names against a static base
 * directory, writes and reads lists of path strings as child elements, and converts a config to a
 * raw XML string and back through the writeTo and readFrom that subclasses override.
 */
package com.zendeno.session;

import com.welneria.framework.platform.Item;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public abstract class SessionConfigBase extends Item
{
	private static final String rootTag = "savedSessionConf";
	
	private static final String pathKey = "path";

	private static File baseDir;

	public static void setBaseDir(File bd) {
		baseDir = bd;
	}
	
	/**
	 * Absolute names come back unchanged, while relative ones are joined to baseDir and
	 * canonicalized, for example base /data with "a/../b.xml" gives /data/b.xml; with baseDir
	 * unset, canonicalizing resolves the name against the working directory.
	 */
	public static File resolveFile(String filename) {
		File file = new File(filename);
		if (!file.isAbsolute()) {
			file = new File(baseDir, file.getPath());
			try {
				file = file.getCanonicalFile();
			}
			catch (IOException ioe) {
				// keep the non-canonical path
			}
		}
		return file;
	}

	/**
	 * Appends one listTag element with an itemTag child per entry, each holding the string in its
	 * path attribute; every entry must be a String, and an empty list still adds an empty listTag
	 * element.
	 */
	public static void writePathList(List l, String listTag, String itemTag, Element parentE) {
		Element ret = new Element(listTag);
		List list = new ArrayList(l.size());
		Iterator it = l.iterator();
		while (it.hasNext()) {
			String path = (String) it.next();
			Element e = new Element(itemTag);
			writeAttribute(e, pathKey, path);
			list.add(e);
		}
		ret.setContent(list);
		parentE.addContent(ret);
	}

	/**
	 * Adds to l without clearing it and reads only the first listTag child; an item without a path
	 * attribute adds null.
	 */
	public static void readPathList(List l, String listTag, String itemTag, Element parentE) {
		Element e = parentE.getChild(listTag);
		if (e == null)
			return;
		List nodes = e.getChildren(itemTag);
		for (Iterator it = nodes.iterator(); it.hasNext(); ) {
			Element ie = (Element) it.next();
			String path = ie.getAttributeValue(pathKey);
			l.add(path);
		}
	}

	/** The base stores no fields of its own; subclasses write theirs (some call this first). */
	public void writeTo(Element e) {
	}

	public void readFrom(Element e) {
	}

	public String toXmlString() {
		Element e = new Element(rootTag);
		writeTo(e);
		XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
		StringWriter sw = new StringWriter();
		try {
			xmlOutputter.output(e, sw);
			return sw.toString();
		}
		catch (IOException ioe) {
			return "";
		}
	}

	/**
	 * Null or empty input is ignored, and a parse failure prints the stack trace and leaves every
	 * field as it was.
	 */
	public void loadFromXml(String s) {
		if (s == null || s.length() == 0)
			return;
		StringReader sr = new StringReader(s);
		SAXBuilder builder = new SAXBuilder();
		// no external entities or DTDs are loaded while parsing
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document;
		try {
			document = builder.build(sr);
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		readFrom(document.getRootElement());
	}
}
