/*
 * Holds a request id, a value summary, and one of the three ReferenceType kinds. All three are
 * fixed at construction and returned by getters.
 */
package com.zendeno.core.messages;

import com.zendeno.core.util.collections2.ValueSummary;

public class ReferenceRequest extends BaseRequest {
    private final ValueSummary identifier;
    private final ReferenceType type;

    public ReferenceRequest(int id, ValueSummary identifier, ReferenceType type) {
        super(id);
        this.identifier = identifier;
        this.type = type;
    }

    public ValueSummary getIdentifier() {
        return identifier;
    }

    public ReferenceType getType() {
        return type;
    }

    public enum ReferenceType {
        ITEM_ID,
        CLASS_ID,
        TAG
    }
}
