/*
 * Base of the column classes here, adapting ColumnBase to JMC items inside an EventsView. It holds
 * the view and a per-column accessor cache. Accessors are looked up per item through that cache,
 * and quantity values are read through the view. Position, enablement and scale settings come from
 * the view's settings under the column id. Editing, range aggregation and grouping throw
 * UnsupportedOperationException unless a subclass overrides them, and subclasses that must set
 * fields first can defer initialization.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.filter.AbstractPatternFilter;
import com.zendeno.frontend.filter.DoubleRange;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.views.jfr.AccessorCache;
import com.zendeno.view.settings.ScaleSettings;

import java.util.List;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IAttribute;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.item.IType;
import org.openjdk.jmc.common.unit.IQuantity;

public abstract class BaseColumn extends ColumnBase<IItem> {

    private EventsView context;
    /**
     * Each column has its own cache, so accessors are not shared between columns.
     */
    private final AccessorCache accessorCache = new AccessorCache();

    protected BaseColumn(String identifier, EventsView context) {
        // This constructor initializes at once; subclasses that must set fields first pass false
        // and call initialize themselves.
        this(identifier, context, true);
    }
    protected BaseColumn(String identifier, EventsView context, boolean initialize) {
        super(identifier);
        this.context = context;
        if (initialize) {
            // initialize runs inside this constructor, so an override executes before the
            // subclass's own fields are assigned.
            initialize();
        }
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    public abstract String getColumnId();

    @Override
    protected int getPreferredIndex() {
        return -1;
    }

    @Override
    public String getKey() {
        // The grid key is the column id, the same name used for the settings lookups below.
        return getColumnId();
    }

    @Override
    public AbstractPatternFilter<IItem> createEditor(String label, FilterOptions options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Filter<IItem> createAggregator(LongRange range) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Filter<IItem> createGrouper(DoubleRange range) {
        throw new UnsupportedOperationException();
    }

    protected static IType<IItem> getItemType(IItem item) {
        return item.getType();
    }

    protected <T> IMemberAccessor<T, IItem> getAccessor(IItem item, IAccessorKey<T> key) {
        return accessorCache.getAccessor(item, key);
    }
    protected <T> IMemberAccessor<T, IItem> getAccessor(IItem item, IAttribute<T> attribute) {
        return accessorCache.getAccessor(item, attribute);
    }

    public long getAccessorValue(IItem item, IMemberAccessor<IQuantity, IItem> accessor) {
        // The view turns the quantity into a long; no unit handling happens in this class.
        return context.getQuantityValue(accessor, item);
    }

    protected long getLongValue(IItem item, IAttribute<IQuantity> attribute) {
        return getAccessorValue(item, getAccessor(item, attribute));
    }

    protected FrontendContext getView() {
        // The cast requires the view's owner to be a FrontendContext.
        return (FrontendContext)context.getOwner();
    }

    @Override
    protected final int getPosition() {
        // getDefaultWidth is passed to the settings lookup as its fallback; unless it is
        // overridden, that fallback is ColumnBase's own position.
        return context.getSettings().getPosition(getColumnId(), getDefaultWidth());
    }

    public boolean isEnabled() {
        return context.getSettings().isEnabled(getColumnId());
    }

    protected int getDefaultWidth() {
        // Subclasses replace this with fixed values, such as 150 for the event type column and 200
        // for the start time column.
        return super.getPosition();
    }

    protected ScaleSettings getConfig() {
        return context.getSettings().getScaleSettings();
    }

    protected List<EventEntry> getRecords() {
        // The records are fetched from the view's host on each call, and the renderers' scale
        // computations use this list.
        return context.getHost().getEntries();
    }

    protected EventsView getContext() {
        return context;
    }
}
