/*
 * Writes lists of path strings to XML and reads them back, and routes copy() through self().
 * writePathList and readPathList are static and use the same entry element and path attribute, so
 * a list survives a round trip only when both calls use the same container tag.
 */
package com.zendeno.settings;

import com.welneria.framework.listener.XmlSettings;
import com.zendeno.attach.ProfilerPaths;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class AbstractPathSettings extends XmlSettings {

	private static final String PATH_ATTRIBUTE = "path";
	private static final String ENTRY_ELEMENT = "entry";

	/**
	 * Nothing is written for an empty list unless expanded mode is on, so an empty list and a
	 * missing container read back the same way.
	 */
	public static void writePathList(List<String> list, String containerTag, Element parent) {
		if (!list.isEmpty() || isExpandedMode()) {
			Element container = new Element(containerTag);
			List<Element> children = new ArrayList<>(list.size());
			for (String path : list) {
				Element child = new Element(ENTRY_ELEMENT);
				AbstractPathSettings.writeAttribute(child, PATH_ATTRIBUTE, path);
				children.add(child);
			}
			container.setContent(children);
			parent.addContent(container);
		}
	}

	/**
	 * Adds to the given list without clearing it. A missing container leaves the list unchanged,
	 * every child is read whatever its element name, and children with no path attribute are
	 * skipped.
	 */
	public static void readPathList(List<String> list, String containerTag, Element parent) {
		Element container = parent.getChild(containerTag);
		if (container == null) {
			return;
		}
		for (Element child : container.getChildren()) {
			String path = child.getAttributeValue(PATH_ATTRIBUTE);
			if (path != null) {
				// Only a path that begins with the placeholder is rewritten, and then every
				// occurrence of it is replaced: "@TEST_RESOURCES_DIR@/lib/a.jar" becomes the test
				// directory path followed by "/lib/a.jar".
				if (path.startsWith("@TEST_RESOURCES_DIR@")) {
					path = path.replace("@TEST_RESOURCES_DIR@", ProfilerPaths.getTestDir().getPath());
				}
				list.add(path);
			}
		}
	}

	/**
	 * Casts the XmlSettings copy to this class; copy() below returns whatever this method returns.
	 */
	protected AbstractPathSettings self() {
		return (AbstractPathSettings)super.copy();
	}

	@Override
	protected XmlSettings copy() {
		return self();
	}
}
