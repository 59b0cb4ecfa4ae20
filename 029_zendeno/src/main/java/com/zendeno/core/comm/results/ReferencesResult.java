package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;
import com.zendeno.core.heap2.AnnotatedReference;

import java.util.Collection;
import java.util.Collections;

/**
 * One page of the incoming or outgoing references of a heap item; limitReached tells that more
 * references follow the page.
 */
public class ReferencesResult extends FailedData {
    private final Collection<AnnotatedReference> references;
    private final boolean outgoing;
    private boolean limitReached;

    public ReferencesResult(Collection<AnnotatedReference> references, boolean outgoing, boolean limitReached) {
        this.references = references;
        this.outgoing = outgoing;
        this.limitReached = limitReached;
    }

    public ReferencesResult(Throwable error, boolean outgoing) {
        super(error);
        this.references = Collections.emptyList();
        this.outgoing = outgoing;
    }

    public Collection<AnnotatedReference> getReferences() {
        return references;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isLimitReached() {
        return limitReached;
    }
}
