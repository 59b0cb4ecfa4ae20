/*
 * Base for actions that read which recording kinds to act on. Each child element whose enabled
 * attribute is true switches on the flag that matches its name, and unknown names are ignored.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.Vector;

public abstract class RecordingAction extends TriggerAction {
    protected boolean telemetry = false;
    protected boolean thread = false;
    protected boolean allocation = false;
    protected boolean cpu = false;
    protected boolean methodStats = false;
    protected boolean complexity = false;
    /**
     * The reset flags are set only together with their kind, so a disabled allocation or cpu child
     * never sets them.
     */
    protected boolean allocationReset = false;
    protected boolean cpuReset = false;

    protected RecordingAction(XMLElement action)
    {
        Vector children = action.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement) children.get(i);
            // Children without enabled, or with it false, are skipped, so their flags stay false.
            if (child.getBooleanAttribute("enabled", false)) {
                String name = child.getName();
                if (name.equals("telemetry")) {
                    telemetry = true;
                } else if (name.equals("thread")) {
                    thread = true;
                } else if (name.equals("methodStats")) {
                    methodStats = true;
                } else if (name.equals("complexity")) {
                    complexity = true;
                } else if (name.equals("allocation")) {
                    allocation = true;
                    // Only allocation and cpu read a resetData attribute, and it defaults to
                    // false.
                    allocationReset = child.getBooleanAttribute("resetData", false);
                } else if (name.equals("cpu")) {
                    cpu = true;
                    cpuReset = child.getBooleanAttribute("resetData", false);
                }
            }
        }
    }
}
