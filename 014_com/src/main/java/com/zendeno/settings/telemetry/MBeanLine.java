/*
 * Describes a telemetry line identified by an MBean name and an attribute path; both are written
 * as XML attributes after the inherited settings and read back the same way. Setters report
 * changes through the inherited string notification, passing old and new values.
 */
package com.zendeno.settings.telemetry;

import org.jdom2.Element;

public class MBeanLine extends TelemetryDefinition {
    private String beanName = "";
    private String attributePath = "";
    
    public MBeanLine() {
    }
    
    @Override
    public String getLabel() {
        return "MBean line " + beanName + "#" + attributePath;
    }

    @Override
    public String getKey() {
        // The "M#" prefix keeps these keys apart from script-line keys, which start with "S#"; for
        // example bean "a" with path "b" gives "M#a#b", and the line's name plays no part in the
        // key.
        return "M#" + beanName + "#" + attributePath;
    }

    public MBeanLine(String beanName, String attributePath, String name) {
        super(name);
        
        this.beanName = beanName;
        this.attributePath = attributePath;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        // The old value is captured before assignment so the notification can carry both the
        // previous and the new bean name.
        String oldBeanName = this.beanName;
        this.beanName = beanName;
        
        notifyStringChange("beanName", oldBeanName, beanName);
    }

    public String getAttributePath() {
        return attributePath;
    }

    public void setAttributePath(String attributePath) {
        String oldAttributePath = this.attributePath;
        this.attributePath = attributePath;

        notifyStringChange("attributePath", oldAttributePath, attributePath);
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, "beanName", beanName);
        writeAttribute(element, "attributePath", attributePath);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // The current value is passed as the fallback argument, which for a line built with the
        // no-argument constructor is the empty string.
        beanName = readString(element, "beanName", beanName);
        attributePath = readString(element, "attributePath", attributePath);
    }
}
