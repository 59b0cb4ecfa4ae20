package com.zendeno.trigger.action;

import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

/**
 * Base of the actions that apply to one probe, named by its target name (attribute "name").
 */
public abstract class ProbeTargetAction extends TriggerAction {
    private String targetName;

    protected ProbeTargetAction(String name) {
        this(name, "");
    }

    protected ProbeTargetAction(String name, String targetName) {
        super(name);
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        notifyStringChange("name", this.targetName, targetName);
        this.targetName = targetName;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        targetName = readString(eAction, "name", targetName);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        eAction.setAttribute("name", targetName);
    }
}
