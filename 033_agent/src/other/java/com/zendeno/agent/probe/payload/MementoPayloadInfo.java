/*
 * Payload that keeps a caller-supplied memento object and a fixed type code, replacing the base
 * class's null memento, no-op setter and type 0. The descriptor comes either as text, resolved
 * through setDescription, or as a descriptor object.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.api.agent.probe.PayloadInfo;

public class MementoPayloadInfo extends BasePayloadInfo implements PayloadInfo {
    private Object memento;
    private int type;

    public MementoPayloadInfo(String description, Object memento, int type) {
        super(description);
        this.memento = memento;
        this.type = type;
    }

    public MementoPayloadInfo(Descriptor descriptor, Object memento, int type) {
        super(descriptor);
        this.memento = memento;
        this.type = type;
    }

    public Object getMemento() {
        return memento;
    }

    public void setMemento(Object memento) {
        this.memento = memento;
    }

    public int getType() {
        return type;
    }
}
