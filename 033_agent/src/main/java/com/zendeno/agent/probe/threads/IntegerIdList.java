/*
 * Keeps a list of integer ids and converts it to and from config. onEnter writes one "id" child
 * with a "value" attribute per entry onto an XML Element. onExit and loadConfig rebuild the list
 * from "id" children, matching the name in any letter case and skipping values that don't parse as
 * integers. equals and hashCode depend only on the list.
 */
package com.zendeno.agent.probe.threads;

import com.zendeno.agent.probe.ScriptedProbeBase;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class IntegerIdList extends ScriptedProbeBase {
	private static final String ID_ELEMENT = "id"; 
	private static final String VALUE_ATTRIBUTE = "value"; 
	
	/**
	 * setIds stores the list it is given and getIds returns this same list, so later changes to
	 * that list are seen by this object.
	 */
	private List ids = new ArrayList();
	
	public List getIds() {
		return ids;
	}
	
	public void setIds(List list) {
		ids = list;
	}
	
	public void onEnter(Object object) {
		Element translatedConfig = (Element)object;
		// A null list writes no children.
		if (ids != null) {
			for (int n = 0; n < ids.size(); ++n) {
				Element child = new Element(ID_ELEMENT);
				// String.valueOf turns any element into text, but only integer text is kept when
				// it is read back.
				child.setAttribute(VALUE_ATTRIBUTE, String.valueOf(ids.get(n)));
				translatedConfig.addContent(child);
			}
		}
	}

	public void onExit(Object object) {
		Element translatedConfig = (Element) object;
		List children = translatedConfig.getChildren();
		// The list is replaced, not appended to, so repeated reads don't duplicate ids. For
		// example, children id value="5", id value="x" and ID value="7" yield [5, 7]; a missing
		// value attribute passes null to parseInt, which also throws NumberFormatException and is
		// skipped.
		ids = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			Element element = (Element) children.get(i);
			if (element.getName().equalsIgnoreCase(ID_ELEMENT)) {
				try {
					ids.add(new Integer(Integer.parseInt(element.getAttributeValue(VALUE_ATTRIBUTE))));
				} catch (NumberFormatException e) {
					//ignore
				}
			}
		}
	}

	public void loadConfig(ConfigElement configElement) throws IOException {
		super.loadConfig(configElement);
		
		Vector children = configElement.getChildren();
		// Same rebuild as onExit, but read from a ConfigElement, with any existing list discarded
		// first.
		ids = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			ConfigElement element = (ConfigElement) children.get(i);
			if (element.getName().equalsIgnoreCase(ID_ELEMENT)) {
				try {
					ids.add(new Integer(Integer.parseInt(element.getAttribute(VALUE_ATTRIBUTE))));
				} catch (NumberFormatException e) {
					//ignore
				}
			}
		}
	}


	public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (this.getClass() != o.getClass())) {
            return false;
        }

        IntegerIdList that = (IntegerIdList) o;
        // Two null lists count as equal, and hashCode uses 0 for null to stay consistent with
        // this.
        if (ids != null ? !ids.equals(that.ids) : that.ids != null) {
        	return false;
        }
        return true;
    }

    public int hashCode() {
        return (ids != null ? ids.hashCode() : 0);
    }
}
