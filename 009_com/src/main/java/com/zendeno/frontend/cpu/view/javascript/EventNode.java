/*
 * Represents a browser event in the JavaScript call tree. Its label is the event's string form.
 * The event icon applies only while the node has children. Its attributes are the event name, the
 * element value and every manifest entry, followed by the base node's attributes.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.source.browser.HostManifest;
import com.zendeno.frontend.ui.common.stacktrace.Icons;

import java.util.Map;

import javax.swing.Icon;

public class EventNode extends JavascriptTreeNode
{
    private HostManifest browserEvent;

    public EventNode(HostManifest browserEvent, MethodDescriptor2 callInfo, boolean recorded, JavaScriptXhrView context)
    {
        super(callInfo, recorded, context);
        this.browserEvent = browserEvent;
    }

    @Override
    public Icon getBaseIcon()
    {
        return Icons.BROWSER_EVENT;
    }

    @Override
    protected void appendLabel(StringBuilder sb)
    {
        StyledLabelUtil.appendText(browserEvent.toString(), sb);
    }

    @Override
    public String getTagName()
    {
        return "event"; 
    }

    @Override
    public void addAttributes(Map<String,String> attributes)
    {
        attributes.put("event", browserEvent.getName()); 
        attributes.put("elementName", browserEvent.getBrowser()); 
        // Manifest entries are written after event and elementName, so an entry with either key
        // replaces them. The base call runs last and can replace recorded or request.
        for (HostManifest.ManifestEntry entry : browserEvent.getEntries())
            attributes.put(entry.getKey(), entry.getValue());
        super.addAttributes(attributes);
    }
}
