/*
 * Tree node for a browser event. Its label is the event's string form, and its export attributes
 * come from the event's name, element name and extra attributes.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.calltree.browser.BrowserEvent;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.util.Map;

import javax.swing.Icon;

public class EventTreeNode extends AbstractXhrTreeNode {

    private BrowserEvent event;

    public EventTreeNode(BrowserEvent event, MethodDescriptor2 request, boolean recorded, JavaScriptXhrView treeContext) {
        super(request, recorded, treeContext);
        this.event = event;
    }
    @Override
    public Icon getDefaultIcon() {
        return NodeIcons.javascriptEventIcon;
    }

    @Override
    protected void appendLabel(StringBuilder out) {
        StyledLabelUtil.appendText(event.toString(), out);
    }

    @Override
    public String getElementName() {
        return "event";
    }

    @Override
    public void addAttributes(Map<String, String> attributes) {
        // The order sets precedence: an event attribute named "event" or "elementName" replaces
        // the two values above, and the super call runs last, so its "recorded" and "request"
        // entries win over same-named event attributes.
        attributes.put("event", event.getEventName());
        attributes.put("elementName", event.getElementName());
        for (BrowserEvent.Attribute attribute: event.getAttributes()) {
            attributes.put(attribute.getName(), attribute.getValue());
        }
        super.addAttributes(attributes);
    }
}
