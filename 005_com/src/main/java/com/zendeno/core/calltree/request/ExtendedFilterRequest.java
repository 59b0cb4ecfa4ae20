/*
 * Adds two settings taken from a HotSpotRequest to the filter request it extends, and writes them
 * as two booleans after everything FilterRequest writes. The unprofiled-handling value goes onto
 * the wire as a single yes/no, so only ADD_TO_CALLING_CLASS can be told apart from the other
 * values.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;

public class ExtendedFilterRequest extends FilterRequest {
    private final boolean flagA;
    private final UnprofiledHandling kind2;

    /**
     * The same HotSpotRequest feeds both the base fields, through super, and the two fields read
     * here.
     */
    public ExtendedFilterRequest(final List<ObjectLocation> payloads, final HotSpotRequest i1) {
        super(payloads, i1);
        this.flagA = i1.isFlagA();
        this.kind2 = i1.getUnprofiledHandling();
    }

    public boolean isFlagA() {
        return flagA;
    }

    public UnprofiledHandling getKind2() {
        return kind2;
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        super.writeTo(h1, version);

        h1.writeBoolean(flagA);
        // Any handling value other than ADD_TO_CALLING_CLASS, null included, is written as false.
        h1.writeBoolean(kind2 == UnprofiledHandling.ADD_TO_CALLING_CLASS);
    }
}
