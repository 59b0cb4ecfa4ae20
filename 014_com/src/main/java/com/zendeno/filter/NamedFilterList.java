/*
 * A filter list that adds a lazily assigned id and a display name, both stored as attributes
 * beside the inherited filter children.
 */
package com.zendeno.filter;

import com.welneria.framework.selection.Keyed;
import com.welneria.framework.selection.Named;
import com.zendeno.settings.ProfilerConfig;

import org.jdom2.Element;

/**
 * A filter list with an id and a name.
 */
public class NamedFilterList extends FilterListConfig implements Keyed, Named {

	private static final String ID_ATTR = "id";
	private static final String NAME_ATTR = "name";

	private String listId = null;
	private String name = "";

	/**
	 * The id comes from ProfilerConfig.nextSessionId on first request and is then kept for the
	 * life of the object.
	 */
	@Override
	public String getKey() {
		if (listId == null) {
			listId = ProfilerConfig.getInstance().nextSessionId();
		}
		return listId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void writeSettings(Element tag) {
		super.writeSettings(tag);
		// Goes through getKey rather than listId, so an id is assigned before it is written.
		writeAttribute(tag, ID_ATTR, getKey());
		writeAttribute(tag, NAME_ATTR, name);
	}

	@Override
	public void readSettings(Element tag) {
		super.readSettings(tag);
		// An absent id attribute leaves the current id, which stays null until getKey runs.
		listId = readStringAttribute(tag, ID_ATTR, listId);
		name = readStringAttribute(tag, NAME_ATTR, name);
	}

	public String toString() {
		return name;
	}

	public void copyInto(FilterRootConfig target) {
		String id = toXmlString();

		// Copy the filters through a serialized round trip
		NamedFilterList copy = new NamedFilterList();
		copy.fromXmlString(id);
		// The target receives the copy's list, not this list.
		target.setFilters(copy.getFilters());
	}
}
