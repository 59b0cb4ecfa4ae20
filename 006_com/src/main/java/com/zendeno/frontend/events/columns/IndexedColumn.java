/*
 * Base for totaled columns that read one probe's statistics from a SampleCounter, picked by the
 * index given at construction.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.agent.probe.structures.EventStatistics;
import com.zendeno.core.model.SampleCounter;

public abstract class IndexedColumn extends BaseColumn {
    private int probeIndex;

    /**
     * The header joins the capitalized object name and the suffix with a space, then trims it.
     */
    protected IndexedColumn(int probeIndex, String name, String suffix) {
        super((StringUtils.capitalize(name) + " " + suffix).trim());
        this.probeIndex = probeIndex;
    }

    @Override
    public boolean isTotaled() {
        return true;
    }

    protected EventStatistics getStructure(SampleCounter c) {
        return c.getStatistics(probeIndex);
    }
}
