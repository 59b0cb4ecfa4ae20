package com.zendeno.core.data.stats;

import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.stats.TrackerFactory;

/**
 * Tracking result of control objects: with custom types, one column per type, otherwise one
 * column named by the tracker label. The value type decides the unit.
 */
public class ControlObjectResult extends TrackingResult {

    private final String[] typeNames;
    private final ProbeValueType valueType;

    public ControlObjectResult(SessionOwner owner, String label, String[] typeNames, ProbeValueType valueType) {
        super(owner, label);
        this.typeNames = typeNames;
        this.valueType = valueType;
    }

    @Override
    protected String[] getColumnNames() {
        if (typeNames != null && typeNames.length > 0) {
            return typeNames;
        }
        return new String[] {getLabel()};
    }

    @Override
    public TrackerFactory getFactory() {
        return new TrackerFactory(TrackerFactory.CONTROL_OBJECTS, getLabel(), typeNames, valueType);
    }

    public ProbeValueType getValueType() {
        return valueType;
    }

    @Override
    public Unit getUnit() {
        if (valueType == ProbeValueType.TIMES) {
            return Unit.MICROSECONDS;
        }
        if (valueType == ProbeValueType.THROUGHPUT) {
            return Unit.PER_SECOND;
        }
        return Unit.PLAIN;
    }
}
