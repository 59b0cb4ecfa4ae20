/*
 * Models a chart made of telemetry lines that share one unit, decimal scale and stacking flag.
 * Settings omit the three chart attributes when they hold their defaults, then add one child
 * element per line; on reading, the element name selects MBeanLine or ScriptLine. compile forwards
 * to each line in order. applyTo compares the chart attributes, then the lines pairwise by
 * position, sorting differences into UI-only and full telemetry changes.
 */
package com.zendeno.telemetry;

import com.welneria.codegen.CodegenException;
import com.zendeno.agent.config.ChangeKind;
import com.zendeno.classpath.CompileContext;
import com.zendeno.backend.MessageBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;

/**
 * A chart telemetry shows one or more telemetry lines in a single chart with a common unit, scale and stacking mode.
 */
public class ChartTelemetry extends TelemetryGroup {

    /**
     * Attribute values equal to these defaults are left out by writeSettings.
     */
    private static final ChartUnit DEFAULT_UNIT = ChartUnit.PLAIN;
    private static final int DEFAULT_SCALE = 0;
    private static final boolean DEFAULT_STACKED = false;


    private ChartUnit unit = DEFAULT_UNIT;
    private int scale = DEFAULT_SCALE;
    private boolean stacked = DEFAULT_STACKED;
    /**
     * Live list: getLines returns it directly and setLines replaces it without copying, so edits
     * through either reach this chart.
     */
    private List<TelemetryLine> lines = new ArrayList<>();

    public ChartTelemetry() {
    }

    public ChartTelemetry(String label, ChartUnit unit, int scale, boolean stacked) {
        super(label);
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
        ChartUnit old = this.unit;
        this.unit = unit;
        notifyChange("unit", old, unit);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        int old = this.scale;
        this.scale = scale;
        notifyIntChange("scale", old, scale);
    }

    public boolean isStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        boolean old = this.stacked;
        this.stacked = stacked;
        notifyBooleanChange("stacked", old, stacked);
    }

    @Override
    public List<TelemetryLine> getLines() {
        return lines;
    }

    @Override
    public String getTypeName() {
        return "telemetry";
    }

    public void setLines(List<TelemetryLine> lines) {
        this.lines = lines;
    }

    @Override
    public void compile(CompileContext context) throws IOException, CodegenException {
        // Lines compile in list order; the first exception stops the loop and propagates.
        for (TelemetryLine line : getLines()) {
            line.compile(context);
        }
    }

    // --- Settings persistence ---------------------------------------------------------------------------------------

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);

        // With the defaults passed in, a chart with plain unit, scale 0 and no stacking writes
        // none of these three attributes.
        writeEnumIfChanged(element, "unit", unit, DEFAULT_UNIT);
        writeIntIfChanged(element, "scale", scale, DEFAULT_SCALE);
        writeBooleanIfChanged(element, "stacked", stacked, DEFAULT_STACKED);

        writeLines(element);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);

        unit = readEnum(element, "unit", unit);
        scale = readInt(element, "scale", scale);
        stacked = readBoolean(element, "stacked", stacked);

        unwrapRoot(element);
    }

    private void unwrapRoot(Element root) {
        // Clearing first makes reading replace the lines rather than append to them; the same list
        // object is refilled.
        lines.clear();
        for (Element lineElement : root.getChildren()) {
            TelemetryLine line = createLine(lineElement);
            // Children whose element name is not a known line type yield null and are skipped, so
            // they drop out of the chart.
            if (line != null) {
                line.readSettings(lineElement);
                lines.add(line);
            }
        }
    }

    private void writeLines(Element root) {
        for (TelemetryLine line : lines) {
            Element lineElement = elementFor(line);
            // Lines of any type other than MBeanLine or ScriptLine get no element and are not
            // written.
            if (lineElement != null) {
                line.writeSettings(lineElement);
                root.addContent(lineElement);
            }
        }
    }

    private static TelemetryLine createLine(Element lineElement) {
        // These names must match those produced by elementFor so that a written chart reads back
        // with the same line types.
        switch (lineElement.getName()) {
            case "mbeanLine":
                return new MBeanLine();
            case "scriptLine":
                return new ScriptLine();
            default:
                return null;
        }
    }

    private static Element elementFor(TelemetryLine line) {
        if (line instanceof MBeanLine) {
            return new Element("mbeanLine");
        } else if (line instanceof ScriptLine) {
            return new Element("scriptLine");
        }
        return null;
    }

    public List<String> getLineNames() {
        List<String> names = new ArrayList<>();
        for (TelemetryLine line : lines) {
            names.add(line.getName());
        }

        return names;
    }

    // --- TelemetryItem ----------------------------------------------------------------------------------------------

    @Override
    public String getLabel() {
        StringBuilder label = new StringBuilder();
        label.append(unit);
        if (scale != 0) {
            // The exponent is the negated scale: scale 3 gives "10^-3" after the localized scale
            // label.
            label.append(", ").append(MessageBundle.getMessage("scale.label")).append(" 10^").append(-scale);
        }
        if (stacked) {
            label.append(", ").append(MessageBundle.getMessage("stacked.label"));
        }

        return label.toString();
    }

    @Override
    public String getSignature() {
        // Example: percent unit, scale 0, not stacked and one MBean line with bean "a" and
        // attribute "b" gives "percent0false1M#a#b".
        StringBuilder signature = new StringBuilder();
        signature.append(unit.getKey());
        signature.append(scale);
        signature.append(stacked);
        signature.append(lines.size());
        for (TelemetryLine line : lines) {
            signature.append(line.getSignature());
        }

        return signature.toString();
    }

    @Override
    public EnumSet<ChangeKind> applyTo(TelemetryItem other) {
        EnumSet<ChangeKind> changes = super.applyTo(other);

        if (other instanceof ChartTelemetry) {
            ChartTelemetry apply = (ChartTelemetry) other;
            // Unit, scale or stacking differences are reported as UI-only changes.
            if (!Objects.equals(this.getUnit(), apply.getUnit())
                    || !Objects.equals(this.getScale(), apply.getScale())
                    || this.isStacked() != apply.isStacked()) {
                changes.add(ChangeKind.CUSTOM_TELEMETRIES_UI_ONLY);
            }

            // With equal line counts, lines at the same index are compared and their change kinds
            // merged; a different count is a full telemetry change without comparing individual
            // lines.
            if (this.getLines().size() == apply.getLines().size()) {
                for (int i = 0; i < this.getLines().size(); ++i) {
                    TelemetryLine s = this.getLines().get(i);
                    TelemetryLine a = apply.getLines().get(i);
                    changes.addAll(s.applyTo(a));
                }
            } else {
                changes.add(ChangeKind.CUSTOM_TELEMETRIES);
            }
        } else {
            // Comparing against a non-chart item is always a full telemetry change.
            changes.add(ChangeKind.CUSTOM_TELEMETRIES);
        }

        return changes;
    }
}
