/*
 * Table model whose value and total columns swap between instance count and size. Subclasses
 * supply getCountValue and getSizeValue for a row. Each header, tree metric, unit scale and value
 * getter then asks isCountMode which of the two is primary and which is secondary. isCountMode and
 * the scale lookups read the controller's session and active node on every call, so the mode
 * follows that state as it changes.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.view.settings.SizeScalable;
import com.zendeno.view.settings.PointList;
import com.zendeno.chart.options.SizeMetric;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.TableMonitorPanel;

public abstract class CountOrSizeModel extends AbstractMetricTableModel {

    public CountOrSizeModel(TableMonitorPanel owner, boolean hasTotalValues) {
        super(owner, hasTotalValues);
    }

    protected abstract long getCountValue(Object obj);
    protected abstract long getSizeValue(Object obj);

    @Override
    protected UnitFamily getSelfNode() {
        // Only size has a unit scale. In count mode the value column gets none and the total
        // column gets the size scale; in size mode it is the reverse.
        return isCountMode() ? null : getCountStat().getSizeScale();
    }

    @Override
    public UnitFamily getTotalNode() {
        return isCountMode() ? getCountStat().getSizeScale() : null;
    }

    @Override
    protected String getNameHeader() {
        return "Name";
    }

    @Override
    protected final String getValueHeader() {
        return isCountMode() ? getCountLabel() : getSizeLabel();
    }

    @Override
    protected final String getTotalHeader() {
        return isCountMode() ? getSizeLabel() : getCountLabel();
    }

    @Override
    protected CallTree getSelfTree() {
        return isCountMode() ? CallTree.COUNT : CallTree.SIZE;
    }

    @Override
    protected CallTree getTotalTree() {
        return isCountMode() ? CallTree.SIZE : CallTree.COUNT;
    }

    protected String getCountLabel() {
        return "Instance count";
    }

    protected String getSizeLabel() {
        return "Size";
    }

    @Override
    public long getSelfValue(Object elem) {
        // For example, in size mode the value column shows getSizeValue and the total column shows
        // getCountValue for the same row.
        return isCountMode() ? getCountValue(elem) : getSizeValue(elem);
    }

    @Override
    protected long getTotalValue(Object elem) {
        return isCountMode() ? getSizeValue(elem) : getCountValue(elem);
    }

    protected boolean isCountMode() {
        // count mode if no session is active
        if (!(getController().getSession() instanceof FrontendFrame)
                || !((FrontendFrame) getController().getSession()).getSessionControl().isSessionAlive()) {
            // Without a FrontendFrame session, or when the session is no longer alive, count mode
            // is chosen without reading the active node.
            return true;
        }
        // With a live session, the active node's primary measure decides, and any measure other
        // than COUNT selects size mode.
        return getSizeStat().getPrimaryMeasure() == SizeMetric.COUNT;
    }

    private SizeScalable getCountStat() {
        // Both lookups cast the same active node. A cast throws ClassCastException if the node
        // doesn't implement SizeScalable or PointList.
        return (SizeScalable) getController().getActiveNode();
    }

    private PointList getSizeStat() {
        return (PointList) getController().getActiveNode();
    }
}
