/*
 * Maps each chart unit to the agent's probe Unit and to a short token used when the unit is stored
 * in XML, so a chart's unit can be saved by token and displayed through the Unit's own text.
 */
package com.zendeno.settings.telemetry;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.api.agent.probe.Unit;

public enum ChartUnit implements XmlEnum {
    PLAIN("plain", Unit.PLAIN),
    PER_SECOND("perSecond", Unit.PER_SECOND),
    PERCENT("percent", Unit.PERCENT),
    MILLISECONDS("milliseconds", Unit.MILLISECONDS),
    MICROSECONDS("microseconds", Unit.MICROSECONDS),
    NANOSECONDS("nanoseconds", Unit.NANOSECONDS),
    BYTES("bytes", Unit.BYTES);
    
    private String xmlValue;
    private Unit unit;

    private ChartUnit(String xmlValue, Unit unit) {
        this.xmlValue = xmlValue;
        this.unit = unit;
    }

    public Unit getUnit() {
        return unit;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public ChartUnit[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        // Display text comes from the mapped Unit, not from the XML token, so PER_SECOND is stored
        // as "perSecond" but shown as whatever Unit.PER_SECOND prints.
        return unit.toString();
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
