/*
 * Stores a named filter as a list of action key strings, persisted as one actionKey child element
 * per entry with the key in its id attribute. getActionKeys hands out the live list, so edits made
 * through it bypass the change notification that setActionKeys raises.
 */
package com.zendeno.settings3;

import com.welneria.framework.listener.XmlSettings;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.settings.IdentifiedItem;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ProfileFilter extends IdentifiedItem {
    public static final String CPU = "cpu";
    public static final String ALLOC = "alloc";
    public static final String MONITORS = "monitors";
    public static final String CALL_TRACER = "callTracer";
    public static final String COMPLEXITY = "complexity";
    private static final String ACTION_KEY_ELEMENT = "actionKey";
    private static final String ID_ATTRIBUTE2 = "id";
    private List<String> actionKeys;
    public ProfileFilter() {
        this.actionKeys = new ArrayList<String>();
    }
    public List<String> getActionKeys() {
        return this.actionKeys;
    }
    public void setActionKeys(final List<String> actionKeys) {
        // The list is kept by reference, not copied, and readSettings later clears and refills
        // that same object.
        this.notifyChange(ACTION_KEY_ELEMENT, this.actionKeys, actionKeys);
        this.actionKeys = actionKeys;
    }
    public boolean containsActionKey(final String s) {
        // A linear scan using equals; a null argument returns false.
        for (final String s2 : this.actionKeys) {
            if (s2.equals(s)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void writeSettings(final Element element) {
        super.writeSettings(element);
        // Entries are written in list order, and duplicates are written as they stand.
        for (final String s : this.actionKeys) {
            final Element child = new Element(ACTION_KEY_ELEMENT);
            this.writeAttribute(child, ID_ATTRIBUTE2, s);
            element.addContent(child);
        }
    }
    @Override
    public void readSettings(final Element element) {
        super.readSettings(element);
        this.actionKeys.clear();
        final List children = element.getChildren(ACTION_KEY_ELEMENT);
        for (final Element element2 : (List<Element>)children) {
            final String attributeValue = element2.getAttributeValue(ID_ATTRIBUTE2);
            // Children lacking an id attribute are skipped, so reading can yield fewer keys than
            // there were elements.
            if (attributeValue != null) {
                this.actionKeys.add(attributeValue);
            }
        }
    }
    @Override
    protected String defaultName() {
        return "";
    }
    /**
     * self, duplicate and copy all return the result of the inherited self(), cast to
     * ProfileFilter.
     */
    public ProfileFilter self() {
        return (ProfileFilter)super.self();
    }
    public AbstractPathSettings duplicate() {
        return this.self();
    }
    @Override
    public XmlSettings copy() {
        return this.self();
    }
}
