/*
 * Holds one telemetry chart's settings: a unit, a scale exponent, a stacked flag and an ordered
 * list of lines. On write, each MBeanLine or ScriptLine becomes a child element named "mbeanLine"
 * or "scriptLine"; on read, those child names are turned back into lines, and any other kind is
 * dropped in both directions. getKey joins the chart settings with every line's key to compare
 * whole charts. applyScripts walks the lines and lets each script line write itself to the config
 * writer.
 */
package com.zendeno.settings.telemetry;

import com.app.ide.script.CompileException;
import com.welneria.framework.util.XmlEnum;
import com.zendeno.settings.PathListSupport;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class TelemetryConfig extends ChartItem implements Cloneable {
    private ChartUnit unit = ChartUnit.PLAIN;
    /**
     * An exponent, not a factor: getLabel prints it negated as a power of ten.
     */
    private int scale = 0;
    private boolean stacked = false;
    private List<TelemetryDefinition> lines = new ArrayList<TelemetryDefinition>();

    public TelemetryConfig() {
    }

    public TelemetryConfig(String name, ChartUnit unit, int scale, boolean stacked) {
        super(name);
        this.unit = unit;
        this.scale = scale;
        this.stacked = stacked;
    }

    @Override
    protected String defaultName() {
        return "";
    }

    public ChartUnit getUnit() {
        return unit;
    }

    public void setUnit(ChartUnit unit) {
        ChartUnit oldUnit = this.unit;
        this.unit = unit;
        
        notifyChange("unit", oldUnit, unit);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        int oldScale = this.scale;
        this.scale = scale;

        notifyChange("scale", oldScale, scale);
    }

    public boolean isStacked() {
        return stacked;
    }
    
    public void setStacked(boolean stacked) {
        boolean oldStacked = this.stacked;
        this.stacked = stacked;
        
        notifyChange("stacked", oldStacked, stacked);
    }

    public List<TelemetryDefinition> getLines() {
        return lines;
    }

    /**
     * The given list is stored as is, with no change notification, unlike the other setters.
     */
    public void setLines(List<TelemetryDefinition> lines) {
        this.lines = lines;
    }
    
    /**
     * Only ScriptLine entries contribute; MBean lines are skipped, and the first failing script
     * stops the loop with its exception.
     */
    public void applyScripts(ConfigWriter configWriter) throws IOException, CompileException {
        for (TelemetryDefinition line : getLines()) {
            if (line instanceof ScriptLine) {
                ((ScriptLine) line).execute(configWriter);
            }
        }
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        // The unit is written as its XML token, so PER_SECOND is stored as "perSecond" rather than
        // its display text.
        PathListSupport.writeAttribute(element, "unit", (XmlEnum) unit);
        writeInt(element, "scale", scale);
        writeBoolean(element, "stacked", stacked);
        writeLines(element);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        unit = (ChartUnit) PathListSupport.readEnum(element, "unit", (Enum) unit);
        scale = readInt(element, "scale", scale);
        stacked = readBoolean(element, "stacked", stacked);
        // Lines are read after the scalar attributes; readLines clears the list first, so reading
        // twice does not append duplicates.
        readLines(element);
    }

    private void readLines(Element element) {
        lines.clear();
        // Every child element is examined; names other than "mbeanLine" and "scriptLine" give null
        // and are skipped, and each recognised line reads its settings from its own child element.
        for (Element child : (List<Element>) element.getChildren()) {
            TelemetryDefinition chartLine = lineFromXml(child);
            if (chartLine != null) {
                chartLine.readSettings(child);
                lines.add(chartLine);
            }
        }
    }

    private void writeLines(Element element) {
        for (TelemetryDefinition chartLine : lines) {
            // Lines of any other subclass get no element and are left out of the written settings.
            Element child = elementFor(chartLine);
            if (child != null) {
                chartLine.writeSettings(child);
                element.addContent(child);
            }
        }
    }

    private static TelemetryDefinition lineFromXml(Element child) {
        switch (child.getName()) {
            case "mbeanLine":
                return new MBeanLine();
            case "scriptLine":
                return new ScriptLine();
            default:
                return null;
        }
    }

    private static Element elementFor(TelemetryDefinition chartLine) {
        if (chartLine instanceof MBeanLine) {
            return new Element("mbeanLine");
        } else if (chartLine instanceof ScriptLine) {
            return new Element("scriptLine");
        } else {
            return null;
        }
    }

    /**
     * Collects each line's name, not its getLabel text, in list order.
     */
    public List<String> getLineLabels() {
        List<String> labels = new ArrayList<String>();
        for (TelemetryDefinition chartLine : lines) {
            labels.add(chartLine.getName());
        }
        return labels;
    }

    @Override
    public String getLabel() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(unit);
        if (scale != 0) {
            // For example, PERCENT with scale 3 and stacked set gives the unit's text followed by
            // ", scale 10^-3, stacked"; a scale of 0 adds no scale part.
            buffer.append(", scale 10^").append((-scale));
        }
        if (stacked) {
            buffer.append(", stacked");
        }
        return buffer.toString();
    }

    @Override
    public String getKey() {
        StringBuilder buffer = new StringBuilder();
        // For example, unit PLAIN, scale 0, not stacked and one MBean line with bean "a" and path
        // "b" give "plain0false1M#a#b"; the line count is included before the line keys.
        buffer.append(unit.getXMLValue());
        buffer.append(scale);
        buffer.append(stacked);
        buffer.append(lines.size());
        for (TelemetryDefinition chartLine : lines) {
            buffer.append(chartLine.getKey());
        }
        return buffer.toString();
    }

    public TelemetryConfig copySettings() {
        try {
            // The copy comes from the inherited clone; CloneNotSupportedException is rethrown as
            // an unchecked RuntimeException.
            return (TelemetryConfig) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new RuntimeException(exception);
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copySettings();
    }
}
