/*
 * Carries hot-spot query options on top of the base request fields handled by AbstractRequest2 and
 * appends them to its serialized form. The constructor fixes context, threads, selected method,
 * scope, path, unprofiled handling and recursion, and passes null for the base paths list. The
 * with methods then set sort order, limit, depth and selector; each returns this, so calls can be
 * chained before writeTo.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ViewFilter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class HotSpotRequest extends AbstractRequest2<HotSpotRequest> {
    /**
     * Same number as the initial maxHotSpots, which is set with the literal rather than with this
     * constant.
     */
    public static final int DEFAULT_LIMIT = 100;
    private boolean sortAscending = false;
    private UnprofiledHandling unprofiledMode;
    private int maxHotSpots = 100;
    private boolean recursive = false;
    private int depth = 0;
    private ViewFilter selector;

    public HotSpotRequest(AggregationLevel context, Set<ThreadRecord> threads, CallTreeNode2 selectedMethod, CallTreeScope scope, UnprofiledHandling unprofiledMode, boolean recursive, List<ObjectLocation> path) {
        super(context, threads, selectedMethod, null, scope, path);
        this.unprofiledMode = unprofiledMode;
        this.recursive = recursive;
    }

    public HotSpotRequest withSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
        return this;
    }

    public HotSpotRequest withLimit(int limit) {
        this.maxHotSpots = limit;
        return this;
    }

    public HotSpotRequest withDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public HotSpotRequest withSelector(ViewFilter selector) {
        this.selector = selector;
        return this;
    }

    /**
     * Field order must match the reading side: base fields, sort flag, unprofiled flag, limit,
     * recursive flag, depth, then the selector.
     */
    @Override
    public void writeTo(DataCursor cursor, int version) throws IOException {
        super.writeTo(cursor, version);
        cursor.writeBoolean(this.sortAscending);
        // Only a boolean goes on the wire: true for ADD_TO_CALLING_CLASS, false for SEPARATE and
        // also for a null mode.
        cursor.writeBoolean((this.unprofiledMode == UnprofiledHandling.ADD_TO_CALLING_CLASS));
        cursor.writeInt(this.maxHotSpots);
        cursor.writeBoolean(this.recursive);
        cursor.writeInt(this.depth);
        // ViewFilter.write is static and receives the selector even when withSelector was never
        // called and the field is still null.
        ViewFilter.write(this.selector, cursor);
    }

    /**
     * Returns the hot-spot limit, which is 100 unless withLimit changed it.
     */
    public int getSource() {
        return this.maxHotSpots;
    }

    public boolean getLocation() {
        return this.sortAscending;
    }

    /**
     * Returns the unprofiled-class handling passed to the constructor.
     */
    public UnprofiledHandling getLocationId() {
        return this.unprofiledMode;
    }

    /**
     * Returns the depth, which is 0 unless withDepth changed it.
     */
    public int getSecondaryHotspots() {
        return this.depth;
    }

    /**
     * Returns the selector, which is null unless withSelector set it.
     */
    public ViewFilter getTotalValue() {
        return this.selector;
    }
}
