/*
 * Defines a chart line backed by an MBean attribute, identified by bean name and attribute path,
 * both empty by default. Label and signature join the two with "#". Settings always write both
 * attributes. applyTo flags any difference in either as a full telemetry change, on top of the
 * name checks inherited from the item.
 */
package com.zendeno.telemetry;

import com.zendeno.agent.config.ChangeKind;
import com.zendeno.backend.MessageBundle;

import java.util.EnumSet;
import java.util.Objects;

import org.jdom2.Element;

/**
 * A telemetry line that takes the value of an MBean attribute.
 * {@code #beanName} contains the name of the MBean, {@code #attributePath} contains the attribute path.
 */
public class MBeanLine extends TelemetryLine {

    private String beanName = "";
    private String attributePath = "";


    public MBeanLine() {
    }

    public MBeanLine(String beanName, String attributePath, String name) {
        super(name);
        this.beanName = beanName;
        this.attributePath = attributePath;
    }

    @Override
    public String getLabel() {
        // The bundle message receives the combined "bean#path" text as its single argument.
        return MessageBundle.getMessage("mbean.line.0.label", new Object[]{beanName + "#" + attributePath});
    }

    @Override
    public String getSignature() {
        // The line name is not included; bean "b" with path "p" gives "M#b#p".
        return "M#" + beanName + "#" + attributePath;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        String old = this.beanName;
        this.beanName = beanName;
        notifyStringChange("beanName", old, beanName);
    }

    public String getAttributePath() {
        return attributePath;
    }

    public void setAttributePath(String attributePath) {
        String old = this.attributePath;
        this.attributePath = attributePath;
        notifyStringChange("attributePath", old, attributePath);
    }

    // --- Settings persistence ---------------------------------------------------------------------------------------

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, "beanName", beanName);
        writeAttribute(element, "attributePath", attributePath);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // Current field values are the fallbacks given to readString.
        beanName = readString(element, "beanName", beanName);
        attributePath = readString(element, "attributePath", attributePath);
    }

    @Override
    public EnumSet<ChangeKind> applyTo(TelemetryItem other) {
        EnumSet<ChangeKind> changes = super.applyTo(other);

        if (other instanceof MBeanLine) {
            MBeanLine apply = (MBeanLine) other;
            // Objects.equals tolerates null bean names or paths on either side.
            if (!Objects.equals(this.getBeanName(), apply.getBeanName())
                    || !Objects.equals(this.getAttributePath(), apply.getAttributePath())) {
                changes.add(ChangeKind.CUSTOM_TELEMETRIES);
            }

        } else {
            // A line of another type always differs in configuration, so the whole telemetry
            // counts as changed.
            changes.add(ChangeKind.CUSTOM_TELEMETRIES);
        }

        return changes;
    }
}
