/*
 * Call tree node for the browser event during which a call was made. Its label is the escaped text
 * of the event. Its properties list the event name, the element name and each event attribute,
 * followed by the base entries.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.config.javascript.BrowserEvent;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.display.base.tree.TreeIcons;

import java.util.Map;

import javax.swing.Icon;

public class BrowserEventFrameNode extends AbstractStackNode {

    private BrowserEvent sourceEvent;

    public BrowserEventFrameNode(BrowserEvent sourceEvent, FrameRef requestInfo, boolean recorded, ScopeTree scope) {
        super(requestInfo, recorded, scope);
        this.sourceEvent = sourceEvent;
    }

    @Override
    public Icon getIcon() {
        return TreeIcons.browserEventIcon;
    }

    @Override
    protected void appendLabel(StringBuilder builder) {
        // Escaping the event text keeps characters in it from being read as styling markup when
        // the label is parsed.
        StyledLabelUtil.appendEscaped(sourceEvent.toString(), builder);
    }

    @Override
    public String getTypeName() {
        return "event";
    }

    @Override
    public void fillProperties(Map<String, String> map) {
        map.put("event", sourceEvent.getEventName());
        map.put("elementName", sourceEvent.getElementName());
        // Attributes are written after event and elementName, so an attribute with either name
        // overwrites that entry. The base entries written last overwrite any attribute named
        // recorded or request in the same way.
        for (BrowserEvent.Attribute attribute : sourceEvent.getAttributes()) {
            map.put(attribute.getName(), attribute.getValue());
        }
        super.fillProperties(map);
    }
}
