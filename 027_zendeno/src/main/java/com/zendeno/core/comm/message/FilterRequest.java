/*
 * Write-only request that sends a mode and a list of filters, each a negatable set of IdAndFlags
 * conditions; readFrom throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.IdAndFlags;

import java.io.IOException;
import java.util.List;

public class FilterRequest extends Message {

    private static final int TYPE_ID = 4;

    /**
     * One filter group, written as its negated flag followed by its conditions. conditions must
     * not be null, because writeTo reads its size.
     */
    public static class Filter {
        private List<IdAndFlags> conditions;
        private boolean negated;

        public Filter(List<IdAndFlags> conditions, boolean negated) {
            this.conditions = conditions;
            this.negated = negated;
        }

        public void writeTo(DataWriter out) throws IOException {
            out.writeBoolean(negated);
            out.writeShort(conditions.size());
            for (IdAndFlags condition : conditions) {
                condition.writeTo(out);
            }
        }
    }

    private List<Filter> filters;
    private int mode;

    public FilterRequest(int type, List<Filter> filters, int mode) {
        super(type);
        this.filters = filters;
        this.mode = mode;
    }

    @Override
    public void readFrom(DataReader input) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
        // Layout after the base fields: type byte 4, mode, filter count, then each filter.
        // Example: one negated filter with two conditions writes 4, mode, 1, true, 2, first
        // condition, second condition.
        out.writeByte(TYPE_ID);
        out.writeInt(mode);
        if (filters == null) {
            out.writeShort(0);
        } else {
            out.writeShort(filters.size());
            for (Filter filter : filters) {
                filter.writeTo(out);
            }
        }
    }
}
