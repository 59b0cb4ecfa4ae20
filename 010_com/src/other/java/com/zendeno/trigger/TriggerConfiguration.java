/*
 * A named, lazily identified trigger list that can be persisted. copyInto can hand a rebuilt copy
 * of its triggers to a LogTriggerSet.
 */
package com.zendeno.trigger;

import com.zendeno.config.GlobalSettings;
import com.zendeno.config.Identifiable;

import org.jdom2.Element;

public class TriggerConfiguration extends TriggerContainer implements Identifiable<Trigger> {
	private static final String ID_KEY = "id";
	private static final String NAME_KEY = "name";

	private String id = null;
	private String name = "";

	@Override
	public String getId() {
		// The id is created from GlobalSettings on the first request, so writeTo, which calls
		// getId, also assigns an id to a new configuration.
		if (id == null) {
			id = GlobalSettings.getInstance().createId();
		}
		return id;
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
	public void writeTo(Element element) {
		super.writeTo(element);
		writeAttribute(element, ID_KEY, getId());
		writeAttribute(element, NAME_KEY, name);
	}

	@Override
	public void readFrom(Element element) {
		super.readFrom(element);
		id = readString(element, ID_KEY, id);
		name = readString(element, NAME_KEY, name);
	}

	@Override
	public String toString() {
		return name;
	}
	
	public void copyInto(LogTriggerSet logTriggerSet) {
		// Serializes this configuration and loads the XML into a separate instance. The target
		// receives that instance's trigger list, not this configuration's own list.
		String serialized = toXmlString();

		TriggerConfiguration tempElem = new TriggerConfiguration();
		tempElem.loadFromXml(serialized);
		
		logTriggerSet.setTriggers(tempElem.getTriggers());
	}
}
