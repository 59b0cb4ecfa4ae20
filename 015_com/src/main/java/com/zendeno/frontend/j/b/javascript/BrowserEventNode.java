/*
 * Tree node for a browser event during which XHR calls were made. It labels itself with the
 * event's text form and exports the event name, the element name and each event attribute.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.protocol.events.BrowserEvent;
import com.zendeno.frontend.shared.view.tree.Icons;

import java.util.Map;

import javax.swing.Icon;

public class BrowserEventNode extends XhrNode {
    private BrowserEvent event;

    public BrowserEventNode(BrowserEvent event, MethodDescriptor2 request, boolean recorded, JavaScriptXhrView owner) {
        super(request, recorded, owner);
        this.event = event;
    }

    @Override
    public Icon getIcon() {
        return Icons.BROWSER_EVENT;
    }

    @Override
    protected void appendLabel(StringBuilder html) {
        StyledLabelUtil.appendText(event.toString(), html);
    }

    @Override
    public String getTypeName() {
        return "event";
    }

    @Override
    public void fillAttributes(Map<String, String> attributes) {
        // Keys are written in order and a later put replaces an earlier one. So an event attribute
        // named "event" overrides the event name, and the base call, coming last, lets "recorded"
        // and "request" win over any attribute of the same name.
        attributes.put("event", event.getEventName());
        attributes.put("elementName", event.getElementName());
        for (BrowserEvent.EventAttribute eventAttribute : event.getAttributes()) {
            attributes.put(eventAttribute.getName(), eventAttribute.getValue());
        }
        super.fillAttributes(attributes);
    }
}
