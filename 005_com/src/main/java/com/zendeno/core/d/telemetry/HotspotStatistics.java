/*
 * Tracks hotspot time for one root class, in microseconds, as a TOTAL series plus one series for
 * each of four thread states. The nested enum supplies each line's label, key, color and display
 * index, and the four state lines take their texts from call tree scopes. createSeries builds the
 * series only once a name is set. The two-argument constructor calls refresh right after the
 * superclass has stored the root class.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.model.ColorSource;

import java.awt.Color;

public class HotspotStatistics extends TrackerStatistics {
    public enum HotspotCategory implements Line {
        RUNNABLE(CallTreeScope.RUNNING, ColorSource.RUNNABLE_COLOR, 0),
        WAITING(CallTreeScope.SLEEPING, ColorSource.WAITING_COLOR, 1),
        BLOCKED(CallTreeScope.BLOCKING, ColorSource.BLOCKED_COLOR, 2),
        NET_IO(CallTreeScope.NET_IO, ColorSource.NET_IO_COLOR, 3),
        /**
         * TOTAL is the only category with its own message key and a fixed magenta color, and index
         * 4 places it after the four states.
         */
        TOTAL(CoreMessages.getString("probe.tracker.hotspots.total"), "total", new Color(255, 0, 255), 4);

        private final String label;
        private final String key;
        private final Color color;
        private final Integer order;

        HotspotCategory(String label, String key, Color color, Integer order) {
            this.label = label;
            this.key = key;
            this.color = color;
            this.order = order;
        }

        HotspotCategory(CallTreeScope scope, Color color, Integer order) {
            // The scope's getLabel5 text becomes the display label and its getLabel text becomes
            // the key, so state keys match the scope labels.
            this(scope.getLabel5(), scope.getLabel(), color, order);
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Integer getIndex() {
            return order;
        }
    }

    public HotspotStatistics(ModelListener metaProvider) {
        super(metaProvider);
    }

    public HotspotStatistics(ModelListener metaProvider, String rootClass) {
        super(metaProvider, rootClass);
        // Only this constructor calls refresh, and it does so after super has run, so the root
        // class name is already in place.
        refresh();
    }

    @Override
    public TrackerKind getKind() {
        return TrackerKind.HOTSPOTS;
    }

    @Override
    public Line defaultKey() {
        return HotspotCategory.RUNNABLE;
    }

    @Override
    public Unit getUnit() {
        return Unit.MICROSECONDS;
    }

    @Override
    public SessionSeries getTotalSeries() {
        return getEntry(HotspotCategory.TOTAL);
    }

    @Override
    protected void createSeries() {
        // Without a root class name no series are created, so getEntry(TOTAL) in getTotalSeries has
        // nothing to find until a name exists.
        if (getName() != null) {
            // TOTAL is registered through addTotalSeries, and the four state series go through
            // putEntry.
            addTotalSeries(new SessionSeries(this, HotspotCategory.TOTAL));
            putEntry(new SessionSeries(this, HotspotCategory.RUNNABLE));
            putEntry(new SessionSeries(this, HotspotCategory.WAITING));
            putEntry(new SessionSeries(this, HotspotCategory.BLOCKED));
            putEntry(new SessionSeries(this, HotspotCategory.NET_IO));
        }
    }
}
