/*
 * Adds to the telemetry item an optional before type and the contract for exposing lines and a
 * type name. The before type is persisted only when set and is restored as null when the attribute
 * is absent or empty. copyGroup, copyItem and clone all funnel into the item's field-by-field
 * clone, so subclasses get a copy of their own concrete type.
 */
package com.zendeno.telemetry;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.core.d.telemetry.TelemetryType;

import java.util.List;

import org.jdom2.Element;

/**
 * Base class for telemetries that may contain telemetry lines.
 */
public abstract class TelemetryGroup extends TelemetryItem {


    private static final String BEFORE_TELEMETRY_TYPE_ATTRIBUTE = "beforeTelemetryType";
    private TelemetryType beforeType;

    public TelemetryGroup(String name) {
        super(name);
    }

    public TelemetryGroup() {
    }

    /**
     * @return the before telemetry type, or {@code null} if none is set.
     */
    public TelemetryType getBeforeType() {
        return beforeType;
    }

    public void setBeforeType(TelemetryType beforeType) {
        TelemetryType old = this.beforeType;
        this.beforeType = beforeType;
        notifyChange(BEFORE_TELEMETRY_TYPE_ATTRIBUTE, beforeType, old);
    }

    /**
     * @return the lines in this group.
     */
    public abstract List<TelemetryLine> getLines();

    /**
     * @return the type name of this group
     */
    public abstract String getTypeName();


    // --- Settings persistence ---------------------------------------------------------------------------------------

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        // Skipping null keeps the attribute absent, which readSettings turns back into null.
        if (beforeType != null) {
            writeEnum(element, BEFORE_TELEMETRY_TYPE_ATTRIBUTE, (NamedEnum) beforeType);
        }
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);

        // Reading the raw value first tells an absent or empty attribute apart from a stored type;
        // only a non-empty value reaches readEnum, with HEAP_STATISTICS as its fallback.
        final String string = element.getAttributeValue(BEFORE_TELEMETRY_TYPE_ATTRIBUTE, "");
        if (!string.isEmpty()) {
            beforeType = readEnum(element, BEFORE_TELEMETRY_TYPE_ATTRIBUTE, TelemetryType.HEAP_STATISTICS);
        } else {
            beforeType = null;
        }
    }

    public TelemetryGroup copyGroup() {
        // The cast holds because super.copyItem clones this object's own runtime class.
        return (TelemetryGroup) super.copyItem();
    }

    @Override
    public TelemetryItem copyItem() {
        return copyGroup();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyGroup();
    }
}
