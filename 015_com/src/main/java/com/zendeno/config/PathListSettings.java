/*
 * Base for XML settings that hold path lists: writePaths stores a list as entry elements with a
 * path attribute under a named list element, and readPaths appends them back, expanding a
 * test-resources placeholder.
 */
package com.zendeno.config;

import com.welneria.framework.xml.AbstractXmlSettings;
import com.zendeno.attach.ProfilerPaths;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class PathListSettings extends AbstractXmlSettings
{
	private static final String PATH_TAG = "path";
	private static final String ENTRY_TAG = "entry";

	public static void writePaths(List<String> paths, String listTag, Element parentElement)
	{
		// An empty list writes nothing, unless defaults are being written, in which case an empty
		// list element is still added.
		if (paths.isEmpty() && !isWritingDefaults())
		{
			return;
		}

		Element list = new Element(listTag);
		List entryElements = new ArrayList(paths.size());
		for (String path : paths)
		{
			Element entry = new Element(ENTRY_TAG);
			writeAttribute(entry, PATH_TAG, path);
			entryElements.add(entry);
		}
		list.setContent(entryElements);
		parentElement.addContent(list);
	}

	public static void readPaths(List<String> paths, String listTag, Element parentElement)
	{
		// A missing list element leaves paths untouched, and found entries are appended rather
		// than substituted, so a caller that wants a fresh load must clear paths first.
		Element list = parentElement.getChild(listTag);
		if (list == null)
		{
			return;
		}

		for (Object item : list.getChildren())
		{
			Element entry = (Element) item;
			String path = entry.getAttributeValue(PATH_TAG);
			if (path == null)
			{
				continue;
			}

			// translate placeholder to test resources directory
			if (path.startsWith("@TEST_RESOURCES_DIR@"))
			{
				// Only a leading placeholder triggers this, but replace then swaps every
				// occurrence in the string.
				path = path.replace("@TEST_RESOURCES_DIR@", ProfilerPaths.getTestDir().getPath());
			}

			paths.add(path);
		}
	}

	protected PathListSettings getSelf()
	{
		return (PathListSettings) super.self();
	}

	/**
	 * Routes the inherited self() through getSelf, which casts super.self() to PathListSettings,
	 * so a subclass that overrides getSelf changes what self() returns.
	 */
	@Override
	protected AbstractXmlSettings self()
	{
		return this.getSelf();
	}
}
