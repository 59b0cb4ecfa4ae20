/*
 * Bundles a list of object locations with a limit and a scope and writes them as limit, scope,
 * then a count-prefixed list. A limit of 0 is stored as DEFAULT_LIMIT and reported back as -1 by
 * getLimit. The static writeFilters is also used by the request classes, and orEmptyPayloads swaps
 * an empty list for a shared one-element list.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PayloadList implements ObjectReadable {
    private final List<ObjectLocation> filters;
    private final int limit;
    private final int scope;

    private static final int DEFAULT_LIMIT = 12345;

    public PayloadList(List<ObjectLocation> filters, int scope, int limit) {
        this.filters = filters;
        // Zero means no limit was given. For example, new PayloadList(list, 2, 0) stores and
        // writes DEFAULT_LIMIT, and getLimit then returns -1.
        this.limit = (limit == 0 ? DEFAULT_LIMIT : limit);
        this.scope = scope;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        h1.writeInt(limit);
        h1.writeInt(scope);

        writeFilters(filters, h1, version);
    }

    public List<ObjectLocation> getFilters() {
        // A null list is reported as empty, but writeTo still passes the raw field, and
        // writeFilters writes a zero count for null.
        return (filters == null ? Collections.emptyList() : filters);
    }

    public int getLimit() {
        // This maps back any stored DEFAULT_LIMIT, so a caller that passed that exact number also
        // gets -1.
        return (limit == DEFAULT_LIMIT) ? -1 : limit;
    }

    public int getScope() {
        return scope;
    }

    /**
     * Writes a short count and then each location. A null list and an empty list both produce a
     * count of 0 with nothing after it.
     */
    public static void writeFilters(List<ObjectLocation> filters, DataCursor h1, int version) throws IOException {
        if (filters == null) {
            h1.writeShort(0);
        } else {
            h1.writeShort(filters.size());
            for (ObjectLocation objectLocation : filters) {
                objectLocation.write(h1, version);
            }
        }
    }

    /**
     * One shared immutable list, built from zero values, stands in for every empty payload list.
     */
    private static final List<ObjectLocation> EMPTY_PAYLOADS = Collections.singletonList(new ObjectLocation(0L, (short) 0));

    public static List<ObjectLocation> orEmptyPayloads(List<ObjectLocation> payloads) {
        // Only a non-null empty list is replaced; null is returned unchanged, and so is a
        // non-empty list.
        return (payloads != null && payloads.isEmpty() ? EMPTY_PAYLOADS : payloads);
    }
}
