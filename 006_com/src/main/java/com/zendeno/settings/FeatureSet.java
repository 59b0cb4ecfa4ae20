/*
 * Models a named feature set as a list of action key strings, stored next to whatever the
 * IdentifiedItem base writes. Each key is persisted as one actionKey child element that carries
 * the key in an id attribute. readFrom rebuilds the list from those children, and
 * containsActionKey answers membership with a linear scan.
 */
package com.zendeno.settings;

import com.google.common.collect.Lists;
import com.zendeno.session.IdentifiedItem;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * A feature set, described by its action keys.
 */
public class FeatureSet extends IdentifiedItem {

    public static final String CPU = "cpu";
    public static final String ALLOC = "alloc";
    public static final String MONITORS = "monitors";
    public static final String CALL_TRACER = "callTracer";
    public static final String METHOD_STATISTICS = "methodStatistics";

    private static final String ACTION_KEY = "actionKey";
    private static final String ID_ATTRIBUTE = "id";

    private String label = null;
    private String description = "";

    private List actionKeys = Lists.newArrayList();

    public List getActionKeys() {
        return actionKeys;
    }

    public void setActionKeys(List actionKeys) {
        // The change event fires before the field is replaced, with the previous list as the old
        // value and the given list as the new one; the given list object itself is kept.
        firePropertyChange(ACTION_KEY, this.actionKeys, actionKeys);
        this.actionKeys = actionKeys;
    }

    public boolean containsActionKey(String key) {
        for (Iterator iterator = actionKeys.iterator(); iterator.hasNext(); ) {
            String s = (String) iterator.next();
            // Calls equals on the stored key, so a null argument yields false rather than
            // matching.
            if (s.equals(key))
                return true;
        }
        return false;
    }

    @Override
    public void writeTo(Element element) {
        super.writeTo(element);
        for (Iterator iterator = actionKeys.iterator(); iterator.hasNext(); ) {
            String s = (String) iterator.next();
            Element e = new Element(ACTION_KEY);
            writeAttribute(e, ID_ATTRIBUTE, s);
            element.addContent(e);
        }
    }

    @Override
    public void readFrom(Element element) {
        super.readFrom(element);

        // Clears the existing list in place, so a list obtained earlier from getActionKeys sees
        // the reload; children without an id attribute are skipped.
        actionKeys.clear();
        for (Iterator iterator = element.getChildren(ACTION_KEY).iterator(); iterator.hasNext(); ) {
            Element e = (Element) iterator.next();
            String key = e.getAttributeValue(ID_ATTRIBUTE);
            if (key != null)
                actionKeys.add(key);
        }
    }

    @Override
    protected String getDefaultName() {
        return "";
    }

}
