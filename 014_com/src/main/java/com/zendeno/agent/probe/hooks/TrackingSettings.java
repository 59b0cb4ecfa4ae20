/*
 * Holds a list of integer ids and converts it to and from XML. writeTo emits one id element per
 * id, with the number in its value property. readFrom and readSettings rebuild the list from id
 * children of a node or an XMLElement, and skip any value that does not parse as an int. equals
 * and hashCode compare only the id list.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrackingSettings extends Probe2 {
    private static final String ID_KEY = "id";
    private static final String VALUE_KEY = "value";

    private List<Integer> ids = new ArrayList<Integer>();

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    @Override
    public void writeTo(Object context) {
        // A null list, which setIds allows, writes nothing rather than failing.
        if (ids != null) {
            for (Integer id : ids) {
                Object node = newElement(ID_KEY);
                setProperty(node, VALUE_KEY, String.valueOf(id));
                addContent(context, node);
            }
        }
    }

    @Override
    public void readFrom(Object context) {
        List<Object> ids0 = getChildrenByName(context, ID_KEY);
        // Each read replaces the list with a fresh one, so earlier ids are dropped and a node
        // without id children leaves an empty list.
        ids = new ArrayList<Integer>();
        for (Object node : ids0) {
            // A missing value falls back to an empty string, which fails to parse and is skipped;
            // for example, values "3", "x", "7" give [3, 7].
            String id0 = getProperty(node, VALUE_KEY, "");
            try {
                int id = Integer.parseInt(id0);
                ids.add(id);
            } catch (NumberFormatException e) {
                continue;
            }
        }
    }

    @Override
    public void readSettings(XMLElement xmlElement) throws IOException {
        // The superclass reads its own settings before the id children are read.
        super.readSettings(xmlElement);

        Vector children = xmlElement.getChildren();

        ids = new ArrayList<Integer>();
        for (int i = 0; i < children.size(); i++) {
            XMLElement element = (XMLElement) children.get(i);
            // Children named id in any letter case are read, and all other children are ignored.
            if (element.getName().equalsIgnoreCase(ID_KEY)) {
                String id0 = element.getStringAttribute(VALUE_KEY);
                try {
                    int id = Integer.parseInt(id0);
                    ids.add(id);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TrackingSettings m1 = (TrackingSettings) o;
        if (ids != null ? !ids.equals(m1.ids) : m1.ids != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return ids != null ? ids.hashCode() : 0;
    }
}
